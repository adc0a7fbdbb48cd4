/*
 * Lets MVEL rule expressions read and write fields of AuditedEntity objects by the reference names
 * of their business entity items. For both directions, the entity's descriptor is fetched from
 * BusinessEntityManager by descriptor id or class. The item with the matching reference name is
 * then looked up, relation items are checked, and a resolver built by FieldVariableResolverFactory
 * does the actual read or write. Writing is allowed only when the handler was enabled for it or
 * the object is a HumanTaskInstance or DocumentEntity. The BusinessEntityManager bean is looked up
 * once per handler and reused.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.validation.ValidationException;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.List;
import java.util.Set;

import org.mvel2.integration.PropertyHandler;
import org.mvel2.integration.VariableResolverFactory;

public class AuditedEntityPropertyHandler implements PropertyHandler {

  /**
   * Instances of these types, and of their subclasses, may always be written, whatever
   * enabledSetProperty says.
   */
  private static final List<Class> FORCE_ENABLED_PROPETY_SETTER_TYPES = Lists.newArrayList(HumanTaskInstance.class, DocumentEntity.class);
  
  /**
   * Filled lazily by lookupBusinessEntityManager and then kept for the handler's lifetime.
   */
  private BusinessEntityManager businessEntityManager;

  /**
   * Off by default, so the no-argument constructor gives a handler that can only write the types
   * listed above.
   */
  private boolean enabledSetProperty = false;

  public AuditedEntityPropertyHandler() {
  }

  public AuditedEntityPropertyHandler(boolean enabledSetProperty) {
    this.enabledSetProperty = enabledSetProperty;
  }

  public boolean isEnabledSetProperty() {
    return enabledSetProperty;
  }

  public void setEnabledSetProperty(boolean enabledSetProperty) {
    this.enabledSetProperty = enabledSetProperty;
  }

  /**
   * @param name reference name of the business entity item
   * @param contextObj instance of AuditedEntity (or 'b')
   * @param variableFactory variable resolver factory
   * @return value of the item
   */

  @Override
  public Object getProperty(String name, Object contextObj, VariableResolverFactory variableFactory) {

    // Any other context object fails here, before any bean lookup.
    Assert.isTrue(contextObj instanceof AuditedEntity, "auditedEntity instance expected as context object!");

    BusinessEntityManager businessEntityManager = lookupBusinessEntityManager();
    AuditedEntity<?> auditedEntity = (AuditedEntity<?>) contextObj;

    BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityDescriptor(businessEntityManager, auditedEntity);
    BusinessEntityDescriptorItem businessEntityItem = getBusinessEntityItem(businessEntityManager, businessEntityDescriptor, name);
    // An unknown reference name is an error reporting the descriptor id, not a null value.
    if (businessEntityItem == null) {
      throw new BaseException("Cannot find entity item (" + AuditedEntity.class.getSimpleName() + ": '" + businessEntityDescriptor.getId() + "', item name: '" + name + "')!");
    }
    if (FieldType.RelationField.name().equals(businessEntityItem.getFieldType())) { //Külső objektum hivatkozása estén ellenőrizzük hogy az elérhető-e
      validateRelation(businessEntityDescriptor, name, (RelationFieldDescriptor) businessEntityItem.getDescriptor());
    }
    // lookupBusinessEntityManager returns the same cached bean as above, while the
    // FieldTypeProviderManager is fetched anew on each call.
    EntityDescriptorItemValueResolver fieldVariableResolver = FieldVariableResolverFactory.createFieldVariableResolver(auditedEntity, businessEntityItem, null, null, lookupBusinessEntityManager(), lookupFieldTypeProviderManager());
    if (fieldVariableResolver == null) {
      throw new BaseException("Cannot find VariableResolver for item (" + AuditedEntity.class.getSimpleName() + ": '" + businessEntityDescriptor.getId() + "', item name: '" + name + "')!");
    }
    return fieldVariableResolver.getValue();

  }
  
  /**
   * Uses isAssignableFrom, so subclasses and implementations of the listed types count too.
   */
  private boolean isEnabledPropertySetterType(Class clazz) {
    for (Class forceEnabledPropetySetterType : FORCE_ENABLED_PROPETY_SETTER_TYPES) {
      if (forceEnabledPropetySetterType.isAssignableFrom(clazz)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Object setProperty(String name, Object contextObj, VariableResolverFactory variableFactory, Object value) {

    Assert.isTrue(contextObj instanceof AuditedEntity, "AuditedEntity instance expected as context object!");

    // Raised before any lookup, so a handler that is not enabled for writing never touches the
    // entity's descriptor.
    if (!isEnabledSetProperty() && !isEnabledPropertySetterType(contextObj.getClass())) { //Ellenőrizzük, hogy engedélyezve van-e a property setter
      throw new ValidationException("wdp/relatedEntityFieldCalculationError", false);
    }

    BusinessEntityManager businessEntityManager = lookupBusinessEntityManager();
    AuditedEntity<?> auditedEntity = (AuditedEntity<?>) contextObj;

    BusinessEntityDescriptor businessEntityDescriptor = getBusinessEntityDescriptor(businessEntityManager, auditedEntity);
    BusinessEntityDescriptorItem businessEntityItem = getBusinessEntityItem(businessEntityManager, businessEntityDescriptor, name);
    if (businessEntityItem == null) {
      throw new BaseException("Cannot find entity item (" + AuditedEntity.class.getSimpleName() + ": '" + businessEntityDescriptor.getId() + "', item name: '" + name + "')!");
    }
    if (FieldType.RelationField.name().equals(businessEntityItem.getFieldType())) { //Külső objektum hivatkozása estén ellenőrizzük hogy az elérhető-e
      // Writes through a relation follow the same rules as reads: the relation must have a
      // descriptor and be to-one.
      validateRelation(businessEntityDescriptor, name, (RelationFieldDescriptor) businessEntityItem.getDescriptor());
    }
    EntityDescriptorItemValueResolver fieldVariableResolver = FieldVariableResolverFactory.createFieldVariableResolver(auditedEntity, businessEntityItem, null, null, lookupBusinessEntityManager(), lookupFieldTypeProviderManager());
    if (fieldVariableResolver == null) {
      throw new BaseException("Cannot find VariableResolver for item (" + AuditedEntity.class.getSimpleName() + ": '" + businessEntityDescriptor.getId() + "', item name: '" + name + "')!");
    }
    // Returns the value read back through the resolver after the write, not the argument passed
    // in.
    fieldVariableResolver.setValue(value);
    return fieldVariableResolver.getValue();

  }

  private BusinessEntityDescriptor getBusinessEntityDescriptor(BusinessEntityManager businessEntityManager, final BusinessEntityHolder<?> businessEntity) {
    // Passes the entity's runtime class along with its descriptor id; the Assert turns a failed
    // lookup into an error naming the entity.
    BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntityByIdOrClass(businessEntity.getBusinessEntityDescriptorId(), businessEntity.getClass());
    Assert.notNull(businessEntityDescriptor, "Cannot find business entity " + businessEntity);
    return businessEntityDescriptor;
  }

  private BusinessEntityDescriptorItem getBusinessEntityItem(BusinessEntityManager businessEntityManager, BusinessEntityDescriptor businessEntityDescriptor, String name) {
    // A null item set is treated as empty; the first item whose reference name equals the name
    // wins, and a null result makes both callers throw.
    Set<BusinessEntityDescriptorItem> items = businessEntityManager.getBusinessEntityItems(businessEntityDescriptor.getId());
    if (items != null) {
      for (BusinessEntityDescriptorItem businessEntityItem : items) {
        if (name.equals(businessEntityItem.getReferenceName())) {
          return businessEntityItem;
        }
      }
    }
    return null;
  }

  /**
   * Ha a vizsgált elem kapcsolat, ezt ellenőrizzük ebben a metódusban.
   *
   * @param businessEntityDescriptor descriptor of the owner business entity
   * @param relationName name of the relation
   * @param relationFieldDescriptor descriptor of the relation field
   */
  private void validateRelation(BusinessEntityDescriptor businessEntityDescriptor, String relationName, RelationFieldDescriptor relationFieldDescriptor) {
    // A relation item without a descriptor cannot be checked and is rejected.
    if (relationFieldDescriptor == null) {
      throw new BaseException("RelationFieldDescriptor does not exist (" + AuditedEntity.class.getSimpleName() + ": '" + businessEntityDescriptor.getId() + "', relation: '" + relationName + "')!");
    }
    // Only to-one relations are allowed; a to-many relation type stops both reading and writing of
    // that item.
    if (RelationFieldDescriptor.BusinessEntityRelationType.isToManyRelationType(relationFieldDescriptor.getRelationType())) {
      throw new BaseException(relationFieldDescriptor.getRelationType() + " relation isn't supported (" + AuditedEntity.class.getSimpleName() + ": '" + businessEntityDescriptor.getId() + "', relation: '" + relationName + "')!");
    }
  }

  /**
   * The bean is fetched through EJBHelper on first need and kept in the field for later calls.
   */
  public BusinessEntityManager lookupBusinessEntityManager() {
    if (businessEntityManager == null) {
      businessEntityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
    }
    return businessEntityManager;
  }

  /**
   * Unlike the manager above, fetched through EJBHelper on every call and not stored.
   */
  public FieldTypeProviderManager lookupFieldTypeProviderManager() {
    return EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
  }

}
