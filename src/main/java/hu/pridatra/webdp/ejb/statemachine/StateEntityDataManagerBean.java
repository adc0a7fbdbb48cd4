/*
 * Resolves the states that apply to a business entity. States are kept per root descriptor: the
 * given descriptor is walked up to its root with BusinessEntityManager. The code base whose id is
 * the root id plus "States" then supplies the ordered state code elements. getLegacyStateEntities
 * instead queries StateEntity rows bound to that root, and getState looks up one state from a
 * combined code-base/code id.
 */
package hu.pridatra.webdp.ejb.statemachine;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.codelist.CodeListManager;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManager;
import hu.pridatra.webdp.api.statemachine.StateEntityDataManagerRemote;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.statemachine.StateEntity;
import hu.pridatra.webdp.util.Assert;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

@Stateless
@Local (StateEntityDataManager.class)
@Remote (StateEntityDataManagerRemote.class)
public class StateEntityDataManagerBean extends AbstractManager implements StateEntityDataManager {

    @EJB
    private WebdpCacheManager cacheManager;

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private CodeListManager codeListManager;


    public Set<CodeElement> getStateEntities(String businessEntityDescriptorId) {
        Assert.hasText(businessEntityDescriptorId, "businessEntityDescriptorId is null or has zero length!");
        return getStateEntities(businessEntityManager.getBusinessEntityById(businessEntityDescriptorId));
    }

    @Override
    public Set<StateEntity> getLegacyStateEntities(BusinessEntityDescriptor businessEntityDescriptor) {

        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");

        // Child descriptors use their root's states, so every lookup goes through the root
        // descriptor.
        BusinessEntityDescriptor rootDescriptor = businessEntityManager.getRootParent(businessEntityDescriptor);
        Assert.notNull(rootDescriptor, "root business entity descriptor must be not null!");
        List<StateEntity> stateList = runJPQLQuery("select s from StateEntity s where businessEntityDescriptor = ?", StateEntity.class, rootDescriptor);
        // A HashSet drops the query's order and any duplicates, and a null result becomes an empty
        // set.
        return stateList == null ? new HashSet<StateEntity>() : new HashSet<>(stateList);
    }

    @Override
    public Set<CodeElement> getStateEntities(BusinessEntityDescriptor businessEntityDescriptor) {

        Assert.notNull(businessEntityDescriptor, "businessEntityDescriptor must be not null!");

        BusinessEntityDescriptor rootBusinessEntityDescriptor = businessEntityManager.getRootParent(businessEntityDescriptor);
        Assert.notNull(rootBusinessEntityDescriptor, "root business entity descriptor must be not null!");
        // The code base id is derived from the root id; for example, root "Order" gives
        // "OrderStates".
        CodeBase stateCodeBase = codeListManager.getCodeBaseById(rootBusinessEntityDescriptor.getId() + "States");

        // A root with no such code base has no states, so an empty set is returned instead of
        // null.
        if(stateCodeBase == null) {
            return new LinkedHashSet<>();
        }
        else {
            // LinkedHashSet keeps the order from getOrderedCodeElements.
            return new LinkedHashSet<>(stateCodeBase.getOrderedCodeElements());
        }
    }

    @Override
    public CodeElement getState(String id) {
        Assert.notNull(id, "id must be not null!");
        // The id is split at its last slash: "a/b/c" gives code base "a/b" and code "c". An id
        // without a slash gives -1 here, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        int i = id.lastIndexOf("/");
        String codeBaseId = id.substring(0, i);
        if (codeBaseId != null) {
            String codeElementId = id.substring(i + 1);
            if (codeElementId != null) {
                return codeListManager.getCodeElementByCodeBaseIdAndCodeElementCode(codeBaseId, codeElementId);
            }
        }

        return null;
    }

    public CodeBase getStateCodeBase(String entityDescriptorId) {

        Assert.notNull(entityDescriptorId, "entityDescriptorId must be not null!");
        BusinessEntityDescriptor entityDescriptor = businessEntityManager.getBusinessEntityById(entityDescriptorId);
        Assert.notNull(entityDescriptor, "entityDescriptor must be not null!");
        // Unlike the other lookups, a null root yields null here rather than an assertion failure.
        entityDescriptor = businessEntityManager.getRootParent(entityDescriptor);

        return entityDescriptor != null ? codeListManager.getCodeBaseById(entityDescriptor.getId() + "States") : null;
    }
}
