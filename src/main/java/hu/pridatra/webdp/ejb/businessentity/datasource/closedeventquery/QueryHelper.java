/*
 * Turns property ids into Hibernate Envers audit properties and decides which ids a query may use,
 * looking up relation metadata in business-entity descriptors. Descriptors act as a cache: the
 * constructor preloads the selected ids in one manager call, and getItem loads any other id on
 * first request. The association checks and validateFieldName depend on getItem, so they may
 * trigger a manager lookup. The manager is obtained lazily, so a helper whose field was left
 * unset, as after deserialization of the transient field, fetches it again when first needed.
 */
package hu.pridatra.webdp.ejb.businessentity.datasource.closedeventquery;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentity.Descriptors;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Arrays;
import java.util.Collection;

import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.criteria.AuditProperty;

public class QueryHelper {

  public static final String PRIVATE_KEY_PROPERTY_ID_POSTFIX = ".id";

  private transient BusinessEntityManager businessEntityManager;
  private final String businessEntityDescriptorId;
  private final Descriptors descriptors = new Descriptors();

  public QueryHelper(String businessEntityDescriptorId, Collection<String> selectedPropertyIds) {
    Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null!");
    this.businessEntityDescriptorId = businessEntityDescriptorId;
    if (CollectionUtils.isNotEmpty(selectedPropertyIds)) {
      descriptors.addAll(getBusinessEntityManager().collectDescriptors(businessEntityDescriptorId, selectedPropertyIds));
    }
  }

  public AuditProperty<?> getAuditProperty(String propertyId) {
    AuditProperty<?> auditProperty;
    // The plain "id" maps to the audited entity identifier; a key reference such as "owner.id"
    // becomes the flat property "owner_id".
    if ("id".equals(propertyId)) {
      auditProperty = AuditEntity.id();
    } else {
      if (isPrivateKeyField(propertyId)) {
        propertyId = transformPrivateKeyFieldName(propertyId);
      }
      auditProperty = AuditEntity.property(propertyId);
    }
    return auditProperty;
  }

  public static boolean isNestedpropertyId(String fieldName) {
    // Any dot makes an id nested, so "owner.id" is nested as well as a key field.
    return fieldName.indexOf(".") != -1;
  }

  public static boolean isPrivateKeyField(String fieldName) {
    int idx = fieldName.indexOf(".");
    // Compares everything from the first dot, so only a single-level reference qualifies:
    // "owner.id" is true, "owner.x.id" and "id" are false.
    return idx != -1 && fieldName.substring(idx).equals(PRIVATE_KEY_PROPERTY_ID_POSTFIX);
  }

  public String transformPrivateKeyFieldName(String fieldName) {
    // The dot is escaped because replaceAll takes a regex; every dot is replaced, so "a.b.id"
    // becomes "a_b_id".
    return fieldName.replaceAll("\\.", "_");
  }

  public boolean isToOneAssociationField(String fieldName) {
    // Nested ids are never treated as associations here, so no descriptor lookup happens for them.
    if (!isNestedpropertyId(fieldName)) {
      BusinessEntityDescriptorItem item = getItem(fieldName);
      return item != null && FieldType.RelationField.name().equals(item.getFieldType()) && item.getDescriptor() instanceof RelationFieldDescriptor &&
        RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(((RelationFieldDescriptor)item.getDescriptor()).getRelationType());
    }
    return false;
  }

  public boolean isToManyAssociationField(String fieldName) {
    if (!isNestedpropertyId(fieldName)) {
      BusinessEntityDescriptorItem item = getItem(fieldName);
      return item != null && FieldType.RelationField.name().equals(item.getFieldType()) && item.getDescriptor() instanceof RelationFieldDescriptor &&
        RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(((RelationFieldDescriptor)item.getDescriptor()).getRelationType());
    }
    return false;
  }

  public void validateFieldName(String fieldName) {
    if (isNestedpropertyId(fieldName)) {
      //nested property not supported (only supported for private key fields)
      if (!isPrivateKeyField(fieldName)) {
        throw new BaseException("Nested property id is not supported: " + fieldName);
      }
    } else if (!"dynamicFieldMap".equals(fieldName) && isToManyAssociationField(fieldName)) {
      throw new BaseException("ToMany association property id is not supported: " + fieldName);
    }
  }

  public BusinessEntityDescriptorItem getItem(String propertyId) {
    BusinessEntityDescriptorItem item = descriptors.getItemDescriptors().get(propertyId);
    if (item == null) {
      // On a miss the manager is asked for just this id and the result is merged into the cache;
      // if it is still absent null is returned, and a later call for the same id queries again.
      descriptors.addAll(getBusinessEntityManager().collectDescriptors(businessEntityDescriptorId, Arrays.asList(propertyId)));
      item = descriptors.getItemDescriptors().get(propertyId);
    }
    return item;
  }

  /**
   * Returns the cache instance itself, so changes by callers affect later getItem lookups.
   */
  public Descriptors getDescriptors() {
    return descriptors;
  }

  public String getBusinessEntityDescriptorId() {
    return businessEntityDescriptorId;
  }

  protected BusinessEntityManager getBusinessEntityManager() {
    if (businessEntityManager == null) {
      businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }
    return businessEntityManager;
  }
}
