/*
 * Checks that elements of a code base can be mapped to external values through mapped code bases.
 * Each test builds a code base with CodeListManagerTest.codeBase and saves a MappedCodeBase that
 * points at it through the remote bean. It then attaches MappedCodeElement objects to a code
 * element and persists them by saving that code element, and finally reads them back through the
 * local MappedCodeBaseManager view. The first test also turns on system properties that make a
 * missing mapping throw, and it clears them in a finally block so that later tests see the default
 * null result.
 */
package hu.pridatra.webdp.ejb.codelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.pridatra.webdp.WebdpContainer;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManager;
import hu.pridatra.webdp.api.codelist.MappedCodeBaseManagerRemote;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.MappedCodeBase;
import hu.pridatra.webdp.model.MappedCodeElement;

import java.util.HashSet;
import javax.ejb.EJBException;

import org.junit.Test;

public class MappedCodeBaseManagerTest {

    @Test
    public void codeElementIsMappedToTheExternalValue() throws Exception {
        CodeBase status = CodeListManagerTest.codeBase("status" + System.nanoTime(), "OPEN", "CLOSED");
        MappedCodeBase ext = new MappedCodeBase();
        ext.setReferenceName("ext_status");
        ext.setDisplayNameUniv("wdp/x");
        ext.setCodeBase(status);
        // The saved copy returned by the bean is kept because the mapped elements below must
        // reference it.
        ext = WebdpContainer.<MappedCodeBaseManagerRemote> remote("MappedCodeBaseManagerBean").saveMappedCodeBase(ext, CodeListManagerTest.ctx());

        CodeElement open = CodeListManagerTest.codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(status.getId(), "OPEN");
        MappedCodeElement one = new MappedCodeElement();
        one.setReferenceName("1");
        one.setDisplayNameUniv("wdp/x");
        one.setMappedCodeBase(ext);
        one.setCodeElement(open);
        one.setPrimaryIn(true);
        one.setPrimaryOut(true);
        // The mapping set is replaced by a new one holding only this mapping. The mapping is
        // persisted through saveCodeElement, not through the mapped code base manager.
        open.setMappedCodeElements(new HashSet<MappedCodeElement>());
        open.getMappedCodeElements().add(one);
        CodeListManagerTest.codeLists().saveCodeElement(open, CodeListManagerTest.ctx());

        // The local view is obtained by bean name and interface class. It is used for the lookups
        // that take entity objects.
        MappedCodeBaseManager mapped = WebdpContainer.local("MappedCodeBaseManagerBean", MappedCodeBaseManager.class);
        // The code base is read again so that the lookups below see its stored state after the
        // mapping was saved.
        status = CodeListManagerTest.codeLists().getCodeBaseById(status.getId());
        assertEquals(1, mapped.getMappedCodeBasesByCodeBase(status.getId()).size());
        // OPEN is mapped to "1". CLOSED has no mapping, so by default the lookup for it returns
        // null rather than failing.
        assertEquals("1", mapped.getMappedCodeElementByCodeElementReferenceName(status, "OPEN", ext).getReferenceName());
        assertNull(mapped.getMappedCodeElementByCodeElementReferenceName(status, "CLOSED", ext));

        // Both the module-level property and the code-base-level property are set to "true". With
        // them set, the missing CLOSED mapping is expected to raise an IllegalArgumentException,
        // which reaches the caller wrapped in an EJBException.
        System.setProperty("application_wdp.MappedCodeBase.throwException", "true");
        System.setProperty("application_" + status.getId() + ".MappedCodeBase.throwException", "true");
        try {
            mapped.getMappedCodeElementByCodeElementReferenceName(status, "CLOSED", ext);
            fail();
        } catch (EJBException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        } finally {
            // Clearing the properties in finally keeps the switch from staying on for later tests
            // in the same JVM when an assertion fails.
            System.clearProperty("application_wdp.MappedCodeBase.throwException");
            System.clearProperty("application_" + status.getId() + ".MappedCodeBase.throwException");
        }
    }

    @Test
    public void codeElementMappedInTwoMappedCodeBasesGivesTheValueOfTheOneAsked() throws Exception {
        CodeBase status = CodeListManagerTest.codeBase("status" + System.nanoTime(), "OPEN");
        MappedCodeBaseManagerRemote remote = WebdpContainer.remote("MappedCodeBaseManagerBean");
        MappedCodeBase first = mappedCodeBase(remote, status, "ext_first");
        MappedCodeBase second = mappedCodeBase(remote, status, "ext_second");

        CodeElement open = CodeListManagerTest.codeLists().getCodeElementByCodeBaseIdAndCodeElementCode(status.getId(), "OPEN");
        open.setMappedCodeElements(new HashSet<MappedCodeElement>());
        // The same code element is mapped in two mapped code bases, to "1" in the first and to "A"
        // in the second. The lookup must return the mapping that belongs to the mapped code base
        // passed in.
        open.getMappedCodeElements().add(mappedCodeElement(open, first, "1"));
        open.getMappedCodeElements().add(mappedCodeElement(open, second, "A"));
        CodeListManagerTest.codeLists().saveCodeElement(open, CodeListManagerTest.ctx());

        MappedCodeBaseManager mapped = WebdpContainer.local("MappedCodeBaseManagerBean", MappedCodeBaseManager.class);
        status = CodeListManagerTest.codeLists().getCodeBaseById(status.getId());
        assertEquals("1", mapped.getMappedCodeElementByCodeElementReferenceName(status, "OPEN", first).getReferenceName());
        assertEquals("A", mapped.getMappedCodeElementByCodeElementReferenceName(status, "OPEN", second).getReferenceName());
    }

    /**
     * Saves a mapped code base for the given code base and returns the persisted copy, which
     * callers must use when attaching elements to it.
     */
    static MappedCodeBase mappedCodeBase(MappedCodeBaseManagerRemote remote, CodeBase codeBase, String referenceName) throws Exception {
        MappedCodeBase mappedCodeBase = new MappedCodeBase();
        mappedCodeBase.setReferenceName(referenceName);
        mappedCodeBase.setDisplayNameUniv("wdp/x");
        mappedCodeBase.setCodeBase(codeBase);
        return remote.saveMappedCodeBase(mappedCodeBase, CodeListManagerTest.ctx());
    }

    /**
     * Builds a mapping that is not yet saved. It is stored only when added to the code element's
     * set and the code element is then saved. Both primary flags are set on every mapping built
     * here.
     */
    static MappedCodeElement mappedCodeElement(CodeElement codeElement, MappedCodeBase mappedCodeBase, String referenceName) {
        MappedCodeElement mappedCodeElement = new MappedCodeElement();
        mappedCodeElement.setReferenceName(referenceName);
        mappedCodeElement.setDisplayNameUniv("wdp/x");
        mappedCodeElement.setMappedCodeBase(mappedCodeBase);
        mappedCodeElement.setCodeElement(codeElement);
        mappedCodeElement.setPrimaryIn(true);
        mappedCodeElement.setPrimaryOut(true);
        return mappedCodeElement;
    }
}
