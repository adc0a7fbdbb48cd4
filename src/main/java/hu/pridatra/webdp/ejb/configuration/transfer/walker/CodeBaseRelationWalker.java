/*
 * Lists a code base's own code elements as its related entities, except in rule searches, and
 * checks the CodeBase and CodeElement tables for changes.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.walker;

import hu.pridatra.webdp.api.repository.Repository;
import hu.pridatra.webdp.ejb.configuration.transfer.CallType;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class CodeBaseRelationWalker extends EntityRelationWalker<CodeBase> {

    public CodeBaseRelationWalker(Repository r) {
        super(r);
    }

    public CodeBaseRelationWalker(Repository r, CallType callType) {
        super(r, callType);
    }

    @Override
    public Collection<Object> getRelatedEntities(CodeBase e) {
        Collection<Object> result = super.getRelatedEntities(e);
        if (!isRuleSearch()) {
            // The elements come straight from the entity's own collection rather than from a
            // repository query.
            result.addAll(e.getCodeElements());
        }
        return result;
    }

    @Override
    protected Set<Class<?>> searchForModifiedEntity(Date activationTime, Long configVersionRevNumber)
            throws EntityModifiedException {
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(CodeBase.class, activationTime, configVersionRevNumber);
        ConfigModifiedSearchHelper.moduleSpecificEntityModified(CodeElement.class, activationTime, configVersionRevNumber);
        // Returning null means there are no further classes to inspect. The base class skips its
        // loop and, unless a check above threw, reports no change.
        return null;
    }
}
