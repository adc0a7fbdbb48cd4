/*
 * A stateless bean that persists mapped code bases and mapped code elements and looks them up by
 * reference name through the code bases held by CodeListManager. Saving or deleting a mapped code
 * base is followed by a refresh of the owning code base in that manager's cache. This keeps the
 * lookups, which read mapped code bases from the code base, in step with what is stored. A lookup
 * that finds nothing either returns null or throws, as decided by handleCodeNotExist from two
 * application properties.
 */
package hu.pridatra.webdp.ejb.codelist;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManager;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManagerRemote;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;

import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local(MappedCodeBaseManager.class)
@Remote(MappedCodeBaseManagerRemote.class)
public class MappedCodeBaseManagerBean extends AbstractManager implements MappedCodeBaseManager {

    /**
     * MAPPED_CODE_BASE and THROW_EXCEPTION are the fixed middle and last parts of the property
     * keys read in handleCodeNotExist.
     */
    private static final String MAPPED_CODE_BASE = "MappedCodeBase";

    private static final String THROW_EXCEPTION = "throwException";

    private static final Boolean DEFAULT_THROW_EXCEPTION = Boolean.FALSE;

    @EJB
    protected SystemPropertyManager systemPropertyManager;

    @EJB
    private CodeListManager codeListManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    /**
     * Throws only when both the module-level and the code-base-level flags parse as true; an
     * absent key falls back to false. For module m1 and code base cb, the keys are
     * m1.MappedCodeBase.throwException and cb.MappedCodeBase.throwException. Boolean.parseBoolean
     * treats any value other than a case-insensitive true as false.
     */
    private void handleCodeNotExist(String moduleId, String codeBaseId, String errorMsg) {
        Boolean throwException = Boolean.parseBoolean(ApplicationProperties.getProperty(
                moduleId
                        + "." + MAPPED_CODE_BASE
                        + "." + THROW_EXCEPTION,
                DEFAULT_THROW_EXCEPTION.toString()));

        Boolean codeBaseThrowException = Boolean.parseBoolean(ApplicationProperties.getProperty(
                codeBaseId
                        + "." + MAPPED_CODE_BASE
                        + "." + THROW_EXCEPTION,
                DEFAULT_THROW_EXCEPTION.toString()));


        // Setting only one of the two flags is not enough: the method then returns silently and
        // the caller returns null.
        if (throwException && codeBaseThrowException) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    private void handleMappedCodeElementNotExist(String moduleId, String mappedCodeBaseReferenceName, String codeBaseId, String mappedCodeElementReferenceName) {
        String errorMsg = "Codebase value not found for mappedCodeBaseReferenceName: " + mappedCodeBaseReferenceName +
                " codeBaseId: " + codeBaseId + " mappedCodeElementReferenceName: " + mappedCodeElementReferenceName;

        handleCodeNotExist(moduleId, codeBaseId, errorMsg);
    }

    private void handleCodeElementNotExist(String moduleId, String mappedCodeBaseReferenceName, String codeBaseId, String codeBaseElementReferenceName) {
        String errorMsg = "Codebase element not found for mappedCodeBaseReferenceName: " + mappedCodeBaseReferenceName +
                " codeBaseId: " + codeBaseId + " codeBaseElementReferenceName: " + codeBaseElementReferenceName;

        handleCodeNotExist(moduleId, codeBaseId, errorMsg);
    }


    /**
     * Returns the first mapped code base whose reference name matches exactly, or null when the
     * code base or its mapped code bases are missing. Unlike the lookups below, it never consults
     * the throwException flags.
     */
    public MappedCodeBase getMappedCodeBaseByReferenceName(String moduleId, String codeBaseReferenceName, String mappedCodeBaseReferenceName) {
        Assert.notNull(moduleId, "moduleId cannot be null!");
        Assert.notNull(codeBaseReferenceName, "codeBaseReferenceName cannot be null!");
        Assert.notNull(mappedCodeBaseReferenceName, "mappedCodeBaseReferenceName cannot be null!");

        // The arguments go in code-then-module order, the reverse of this method's parameters.
        CodeBase codeBase = codeListManager.getCodeBaseByCode(codeBaseReferenceName, moduleId);
        if (codeBase != null && codeBase.getMappedCodeBases() != null) {
            for (MappedCodeBase mappedCodeBase : codeBase.getMappedCodeBases()) {
                if (mappedCodeBase.getReferenceName().equals(mappedCodeBaseReferenceName)) {
                    return mappedCodeBase;
                }
            }
        }
        return null;
    }

    public MappedCodeElement getMappedCodeElementByReferenceName(MappedCodeBase mappedCodeBase, String mappedCodeElementReferenceName) {
        //handle if the mappedCodeBase is null
        Assert.notNull(mappedCodeBase, "mappedCodeBase cannot be null!");
        Assert.notNull(mappedCodeElementReferenceName, "mappedCodeElementReferenceName cannot be null!");

        // The mapped code base must reference a code base that has a module. These ids are read
        // without null checks and feed the error message and the property keys.
        String moduleId = mappedCodeBase.getCodeBase().getModule().getId();
        String mappedCodeBaseReferenceName = mappedCodeBase.getReferenceName();
        String codeBaseId = mappedCodeBase.getCodeBase().getId();

        if (mappedCodeBase.getMappedCodeElements() == null) {
            handleMappedCodeElementNotExist(moduleId, mappedCodeBaseReferenceName, codeBaseId, mappedCodeElementReferenceName);
            return null;
        }

        for (MappedCodeElement mappedCodeElement : mappedCodeBase.getMappedCodeElements()) {
            // Both the reference name and the primaryOut flag must match. An element with the
            // right name but primaryOut false is passed over, and the first qualifying element
            // wins.
            if (mappedCodeElement.getReferenceName().equals(mappedCodeElementReferenceName) && mappedCodeElement.getPrimaryOut()) {
                return mappedCodeElement;
            }
        }

        handleMappedCodeElementNotExist(moduleId, mappedCodeBaseReferenceName, codeBaseId, mappedCodeElementReferenceName);
        return null;
    }

    public MappedCodeElement getMappedCodeElementByCodeElementReferenceName(CodeBase codeBase, String codeElementReferenceName, MappedCodeBase mappedCodeBase) {
        Assert.notNull(codeBase, "codeBase cannot be null!");
        Assert.notNull(codeElementReferenceName, "codeElementReferenceName cannot be null!");

        // Resolves the code element first, then searches its mapped code elements for one that
        // belongs to a mapped code base with the same reference name and is flagged primaryIn.
        CodeElement codeElement = codeListManager.getCodeElementByReferenceName(codeBase, codeElementReferenceName);

        String moduleId = codeBase.getModule().getId();
        // mappedCodeBase is not asserted but is read here, so it must be non-null as well. The
        // matching below compares reference names, not instances.
        String mappedCodeBaseReferenceName = mappedCodeBase.getReferenceName();
        String codeBaseId = codeBase.getId();

        if (codeElement != null) {
            if (codeElement.getMappedCodeElements() == null) {
                handleCodeElementNotExist(moduleId, mappedCodeBaseReferenceName, codeBaseId, codeElementReferenceName);
            } else {
                for (MappedCodeElement mappedCodeElement : codeElement.getMappedCodeElements()) {
                    if (mappedCodeElement.getMappedCodeBase() != null
                            && mappedCodeBaseReferenceName.equals(mappedCodeElement.getMappedCodeBase().getReferenceName())
                            && mappedCodeElement.getPrimaryIn()) {
                        return mappedCodeElement;
                    }
                }
                handleCodeElementNotExist(moduleId, mappedCodeBaseReferenceName, codeBaseId, codeElementReferenceName);
            }
        } else {
            // All three not-found paths (no element, null mappings, no primaryIn match) go through
            // handleCodeElementNotExist and end in null unless it throws.
            handleCodeElementNotExist(moduleId, mappedCodeBaseReferenceName, codeBaseId, codeElementReferenceName);
        }
        return null;
    }

    @Override
    public MappedCodeBase saveMappedCodeBase(MappedCodeBase mappedCodeBase, MethodExecutionContext executionContext) {
        // The cache refresh runs after save so it can see the persisted state. A mapped code base
        // without a code base is saved but triggers no refresh.
        final MappedCodeBase persisted = save(mappedCodeBase, executionContext);
        if (mappedCodeBase.getCodeBase() != null) {
            codeListManager.refreshInCache(mappedCodeBase.getCodeBase().getId(), null, false);
        }
        return persisted;
    }

    @Override
    public void deleteMappedCodeBase(MappedCodeBase mappedCodeBase, MethodExecutionContext executionContext) {
        delete(mappedCodeBase, executionContext);
        if (mappedCodeBase.getCodeBase() != null) {
            codeListManager.refreshInCache(mappedCodeBase.getCodeBase().getId(), null, false);
        }
    }

    @Override
    public void deleteMappedCodeElement(MappedCodeElement mappedCodeElement, MethodExecutionContext executionContext) {
        Assert.notNull(mappedCodeElement);
        MappedCodeBase mappedCodeBase = mappedCodeElement.getMappedCodeBase();
        if (mappedCodeBase != null) {
            // Detaching the element from both parents' collections before deleting it keeps those
            // loaded collections from still holding it. Each parent that is present must have a
            // non-null collection.
            mappedCodeBase.getMappedCodeElements().remove(mappedCodeElement);
        }

        CodeElement codeElement = mappedCodeElement.getCodeElement();
        if (codeElement != null) {
            codeElement.getMappedCodeElements().remove(mappedCodeElement);
        }

        delete(mappedCodeElement, executionContext);
    }


    @Override
    public Set<MappedCodeBase> getMappedCodeBasesByCodeBase(String codeBaseId) {
        Assert.hasText(codeBaseId);

        CodeBase codeBase = codeListManager.getCodeBaseById(codeBaseId);
        // The code base must exist for the given non-blank id, since it is dereferenced directly.
        return codeBase.getMappedCodeBases();
    }
}
