/*
 * Wraps one query result row, held as an Object array, as an audited entity, mapping property ids
 * to array positions through a shared QueryRowContext. getValue and setValue look up the position;
 * a position listed as dynamic holds a map, and the part of the id after the last dot selects the
 * key in it. The id, state, audit and transition accessors all delegate to getValue/setValue with
 * fixed property ids, so those ids must be mapped in the context or the accessors throw. Id
 * generation and state machine access throw, and equality and hashing depend on id and temporary
 * id.
 */
package hu.pridatra.webdp.model.queryrow;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineBuilder;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryRow<ID extends Serializable> extends AuditedEntity<ID> {

    private static final long serialVersionUID = 1L;

    /**
     * Row values indexed by query position; the constructor keeps the caller's array by reference,
     * so setValue writes into that same array.
     */
    private final Object[] data;
    /**
     * Lazily built cache from dynamic position to its field map; once a position is cached, later
     * reads and writes go through that map.
     */
    private Map<Integer, Map<String, Object>> dynamicFieldMaps;
    private final QueryRowContext context;

    /**
     * Created on first need for flagged entity classes and used in place of a descriptor id
     * column.
     */
    private BusinessEntityHolder dummyModuleSpecEntity;


    public QueryRow(Object[] data, QueryRowContext context) {
        Assert.notNull(data, "data must be not null!");
        Assert.notNull(context, "context must be not null!");
        this.data = data;
        this.context = context;
    }

    /**
     * Two checks precede the write: the id must be a key of the position map, and its mapped
     * position must be non-null. For a dynamic position, e.g. "extra.color" mapped to 3, the value
     * is put under key "color" in the map for position 3 instead of into data[3].
     */
    public void setValue(String propertyId, Object value) {
        if(!hasPropertyId(propertyId)) {
            throw new IllegalArgumentException("Invalid propertyId '" + propertyId + "'!");
        }
        Integer position = context.getQueryPositionsOfPropertyIds().get(propertyId);
        if (position == null) {
            throw new IllegalArgumentException("Cannot find propertyId '" + propertyId + "'!");
        }
        if (!context.getDynamicXmlPositions().contains(position)) {
            data[position] = value;
        } else {
            int index = propertyId.lastIndexOf('.');
            String fieldName = (index == -1) ? propertyId : propertyId.substring(index + 1);
            getDynamicFieldMap(position).put(fieldName, value);
        }
    }

    /**
     * "temporaryId" is answered from the inherited temporary id before any lookup, so it works
     * without a column. Other ids resolve as in setValue; a dynamic position returns the map
     * entry, or null when the key is absent.
     */
    public Object getValue(String propertyId) throws IllegalArgumentException{
        if ("temporaryId".equals(propertyId)) {
            return getTemporaryId();
        }
        if(!hasPropertyId(propertyId)) {
            throw new IllegalArgumentException("Invalid propertyId '" + propertyId + "'!");
        }
        Integer position = context.getQueryPositionsOfPropertyIds().get(propertyId);
        if (position == null) {
            throw new IllegalArgumentException("Cannot find propertyId '" + propertyId + "'!");
        }
        if (!context.getDynamicXmlPositions().contains(position)) {
            return data[position];
        } else {
            int index = propertyId.lastIndexOf('.');
            String fieldName = (index == -1) ? propertyId : propertyId.substring(index + 1);
            return getDynamicFieldMap(position).get(fieldName);
        }
    }

    /**
     * On first access for a position, it reuses data[position] as the map when non-null, or
     * creates an empty map, and caches either one. A newly created map is only cached, not stored
     * into data. The outer map is sized by the number of dynamic positions.
     */
    private Map<String, Object> getDynamicFieldMap(int position) {
        if (dynamicFieldMaps != null && dynamicFieldMaps.containsKey(position)) {
            return dynamicFieldMaps.get(position);
        } else {
            if (dynamicFieldMaps == null) {
                dynamicFieldMaps = new HashMap<Integer, Map<String, Object>>(context.getDynamicXmlPositions().size());
            }
            Map<String, Object> dynMap = data[position] != null ? (Map<String, Object>) data[position] : new HashMap<String, Object>();
            dynamicFieldMaps.put(position, dynMap);
            return dynMap;
        }
    }

    /**
     * Describes the query layout shared by rows built from it; the constructor rejects null
     * arguments and keeps the given collections by reference.
     */
    public static class QueryRowContext implements Serializable {
        private final Class<?> entityClass;
        private final List<String> querySelectParameters;
        private final Map<String, Integer> queryPositionsOfPropertyIds;
        private final Set<Integer> dynamicXmlPositions;

        public QueryRowContext(Class<?> entityClass, List<String> querySelectParameters, Map<String, Integer> queryPositionsOfPropertyIds, Set<Integer> dynamicXmlPositions) {
            Assert.notNull(entityClass, "entityClass must be not null!");
            Assert.notNull(querySelectParameters, "querySelectParameters must be not null!");
            Assert.notNull(queryPositionsOfPropertyIds, "queryPositionsOfPropertyIds must be not null!");
            Assert.notNull(dynamicXmlPositions, "dynamicXmlPositions must be not null!");

            this.entityClass = entityClass;
            this.querySelectParameters = querySelectParameters;
            this.queryPositionsOfPropertyIds = queryPositionsOfPropertyIds;
            this.dynamicXmlPositions = dynamicXmlPositions;
        }

        public Class<?> getEntityClass() {
            return entityClass;
        }

        public List<String> getQuerySelectParameters() {
            return querySelectParameters;
        }

        public Map<String, Integer> getQueryPositionsOfPropertyIds() {
            return queryPositionsOfPropertyIds;
        }

        public Set<Integer> getDynamicXmlPositions() {
            return dynamicXmlPositions;
        }
    }

    /**
     * Read-only view over the context's key set, so it reflects later changes to that map.
     */
    public Set<String> getPropertyIds() {
        return Collections.unmodifiableSet(context.getQueryPositionsOfPropertyIds().keySet());
    }

    public boolean hasPropertyId(String propertyId) {
        return context.getQueryPositionsOfPropertyIds().containsKey(propertyId);
    }

    public Class<?> getEntityClass() {
        return context.getEntityClass();
    }

    /**
     * Unlike getValue, an unknown id yields false instead of throwing; a null id is rejected.
     */
    public boolean isDynamicProperty(String propertyId) {
        Assert.notNull(propertyId, "propertyId must be not null!");
        Integer position = context.getQueryPositionsOfPropertyIds().get(propertyId);
        return position == null? false : context.getDynamicXmlPositions().contains(position);
    }

    /**
     * Instantiates the entity class once if BusinessEntityDataSourceUtil flags it; for other
     * classes the field stays null and the check repeats on each call.
     */
    private BusinessEntityHolder getDummyModuleSpecEntity() {
        if (this.dummyModuleSpecEntity == null &&
                BusinessEntityDataSourceUtil.dontHaveBusinessEntityDescrIdField((Class) context.getEntityClass())) {
            this.dummyModuleSpecEntity = (BusinessEntityHolder) BeanUtils.instantiate(context.getEntityClass());
        }
        return this.dummyModuleSpecEntity;
    }


    /**
     * Flagged classes answer from the dummy instance; others read the "businessEntityDescriptorId"
     * column.
     */
    @Override
    public String getBusinessEntityDescriptorId() {
        BusinessEntityHolder dummyEntity = getDummyModuleSpecEntity();
        if (dummyEntity == null) {
            return (String) getValue("businessEntityDescriptorId");
        } else {
            return dummyEntity.getBusinessEntityDescriptorId();
        }
    }

    /**
     * For flagged classes the value goes to the dummy instance and the row data is left unchanged.
     */
    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptorId) {
        BusinessEntityHolder dummyEntity = getDummyModuleSpecEntity();
        if (dummyEntity == null) {
            setValue("businessEntityDescriptorId", businessEntityDescriptorId);
        } else {
            dummyEntity.setBusinessEntityDescriptorId(businessEntityDescriptorId);
        }
    }


    @Override
    public ID getId() {
        return (ID) getValue("id");
    }

    /**
     * beforeSetId runs first, so if "id" is not mapped, setValue throws only after that hook has
     * run.
     */
    @Override
    public void setId(ID id) {
        beforeSetId(id);
        setValue("id", id);
    }

    /**
     * Always throws; ids reach a row only through the data array or setId.
     */
    @Override
    public ID generateId() {
        throw new UnsupportedOperationException("QueryRow class do not support id generation!");
    }


    @Override
    public String getState() {
        return (String) getValue("state");
    }

    @Override
    public void setState(String state) {
        setValue("state", state);
    }

    @Override
    public Date getLastTime() {
        return (Date) getValue("lastTime");
    }

    @Override
    public void setLastTime(Date lastTime) {
        setValue("lastTime", lastTime);
    }

    @Override
    public String getLastUser() {
        return (String) getValue("lastUser");
    }

    @Override
    public void setLastUser(String lastUser) {
        setValue("lastUser", lastUser);
    }

    @Override
    public Date getCreateTime() {
        return (Date) getValue("createTime");
    }

    @Override
    public void setCreateTime(Date createTime) {
        setValue("createTime", createTime);
    }

    @Override
    public String getCreateUser() {
        return (String) getValue("createUser");
    }

    @Override
    public void setCreateUser(String createUser) {
        setValue("createUser", createUser);
    }

    /**
     * isDeleted and getDeleted read the same "deleted" column.
     */
    @Override
    public Boolean isDeleted() {
        return (Boolean) getValue("deleted");
    }

    @Override
    public Boolean getDeleted() {
        return (Boolean) getValue("deleted");
    }

    @Override
    public void setDeleted(Boolean isDeleted) {
        setValue("deleted", isDeleted);
    }

    /**
     * Both state machine accessors always throw; only the last transition name is kept, as a
     * column.
     */
    @Override
    public StateMachine getStateMachine() {
        throw new UnsupportedOperationException("QueryRow do not support state machine handling!");
    }

    @Override
    public StateMachineBuilder getStateMachineBuilder() {
        throw new UnsupportedOperationException("QueryRow do not support state machine handling!");
    }

    @Override
    public String getLastTransition() {
        return (String) getValue("lastTransition");
    }

    @Override
    public void setLastTransition(String lastTransition) {
        setValue("lastTransition", lastTransition);
    }


    /**
     * Rows of different classes or entity classes are never equal. Two distinct rows that both
     * lack id and temporary id are unequal. Otherwise id and temporary id must both match: id 5
     * with no temporary id equals another such row, but not one with id 5 and temporary id "x".
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())){
            return false;
        }

        final QueryRow<?> other = (QueryRow<?>) obj;
        if (!getEntityClass().equals((other.getEntityClass()))) {
            return false;
        }
        if (getId() == null && other.getId() == null &&
                getTemporaryId() == null && other.getTemporaryId() == null) {
            return false;
        }

        return (Objects.equal(getId(), other.getId()) && Objects.equal(getTemporaryId(), other.getTemporaryId()));
    }

    /**
     * Hashes the same two values that equals compares, so equal rows hash alike; the hash changes
     * when the id or temporary id changes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[] {getId(), getTemporaryId()});
    }

    /**
     * Shows the id only, not the temporary id or entity class.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + getId() + "]";
    }

}
