/*
 * Builds in-memory BusinessEntityDescriptor objects and their static items by reflecting over
 * annotated entity classes. Bean properties become plain items, and properties typed as entities
 * that carry a JPA relation annotation become relation items. build() runs buildEntityDescriptor,
 * which caches each descriptor by class before generating its items, so recursive calls for
 * parents and relation targets find it instead of rebuilding it. It then pairs the result's
 * relation items with their inverse items on the target entities. Two instance maps hold the
 * shared state: descriptors keyed by class, and item lists keyed by descriptor id. Targets in
 * another module are fetched through the entity manager, and display-name univ records are created
 * or updated during scanning when application properties enable it.
 */
package hu.pridatra.webdp.ejb.businessentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.univ.languageconfiguration.LanguagesUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.annotation.AssociatedEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.NotEntityItem;
import hu.pridatra.webdp.model.annotation.RelationConfig;
import hu.pridatra.webdp.model.annotation.RelationSelectionFilter;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor.BusinessEntityType;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem.BusinessEntityItemType;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.BooleanFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.ItemDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationKind;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor.BusinessEntityRelationType;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.EntityUtils;
import hu.pridatra.webdp.util.Pair;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hibernate.LazyInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps its own caches, so descriptors built by one builder are not visible to
 * another; relation targets resolved during a scan are reused only when the same instance builds
 * them.
 */
public class BusinessEntityBuilder {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityBuilder.class);

    /**
     * Names of application properties that switch univ record writing on during scanning; they are
     * read once in the constructor, so a changed value only takes effect in a new builder.
     */
    private static final String ENABLE_UNIV_MODIFICATION_AT_ENTITY_SCANNING = "enableUnivModificationAtEntityScanning";
    private static final String ENABLE_UNIV_MODIFICATION_AT_ENTITY_FIELD_SCANNING = "enableUnivModificationAtEntityFieldScanning";
    private static final boolean VALIDATE_TABLE_NAMES = false;
    private static final int TABLE_NAME_MAX_LENGTH = 26;

    private UniversalLanguageManager universalLanguageManager;
    private BusinessModuleManager businessModuleManager;
    private BusinessEntityManager businessEntityManager;
    private CrudManager crudManager;
    private FieldTypeProviderManager fieldTypeProviderManager;

    /**
     * Cache of every descriptor this instance has built or is building, keyed by entity class.
     * Entries are added before their items exist, so a lookup in the middle of a build can return
     * a descriptor whose items are not generated yet.
     */
    private Map<Class<?>, BusinessEntityDescriptor> businessEntityDescriptors = new HashMap<>();
    /**
     * Static items per descriptor id (the value of generateId()), stored only once
     * generateStaticItems has returned for that descriptor.
     */
    private Map<String, List<BusinessEntityDescriptorItem>> businessEntityDescriptorItems = new HashMap<>();

    /**
     * Module being scanned; getBusinessEntity builds classes of this module locally, and a null
     * module makes every annotated class count as internal.
     */
    private BusinessModuleEntity businessModule;

    /**
     * Switches set in the constructor: the first lets buildEntityDescriptor create or update the
     * entity's univ record, the second lets getUniv do the same for each field.
     */
    private boolean isEntityUnivModificationEnabled;
    private boolean isEntityFieldUnivModificationEnabled;

    /**
     * Every dependency is null, so all managers are looked up through EJBHelper and no module is
     * set.
     */
    public BusinessEntityBuilder() {
        this(null, null, null, null, null);
    }

    /**
     * Only the module and the univ manager are given; the remaining managers come from EJBHelper.
     */
    public BusinessEntityBuilder(BusinessModuleEntity businessModule, UniversalLanguageManager univManager) {
        this(businessModule, univManager, null, null, null);
    }

    public BusinessEntityBuilder(BusinessModuleEntity businessModule,
                                 UniversalLanguageManager univManager,
                                 BusinessModuleManager businessModuleManager,
                                 BusinessEntityManager businessEntityManager,
                                 FieldTypeProviderManager fieldTypeProviderManager) {
        // Boolean.valueOf returns true only for "true" in any letter case, so any other value, and
        // a missing property, leaves the feature off.
        this.isEntityUnivModificationEnabled = Boolean.valueOf(ApplicationProperties.getProperty(ENABLE_UNIV_MODIFICATION_AT_ENTITY_SCANNING, "false"));
        this.isEntityFieldUnivModificationEnabled = Boolean.valueOf(ApplicationProperties.getProperty(ENABLE_UNIV_MODIFICATION_AT_ENTITY_FIELD_SCANNING, "false"));
        this.businessModule = businessModule;
        // A non-null argument is used as given and a null one is replaced by the EJB from
        // EJBHelper; crudManager is always looked up.
        this.universalLanguageManager = univManager != null ? univManager : (UniversalLanguageManager) EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
        this.businessModuleManager = businessModuleManager != null ? businessModuleManager : (BusinessModuleManager) EJBHelper.getInstance().getEjb(BusinessModuleManager.class);
        this.businessEntityManager = businessEntityManager != null ? businessEntityManager : (BusinessEntityManager) EJBHelper.getInstance().getEjb(BusinessEntityManager.class);
        this.fieldTypeProviderManager = fieldTypeProviderManager != null ? fieldTypeProviderManager : (FieldTypeProviderManager) EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
        this.crudManager = (CrudManager) EJBHelper.getInstance().getEjb(CrudManager.class);
    }

    /**
     * Returns the builder's own map rather than a copy, so changes made by callers alter the cache
     * that later builds read.
     */
    public Map<Class<?>, BusinessEntityDescriptor> getBusinessEntitiesMap() {
        return businessEntityDescriptors;
    }

    /**
     * values() is a live view of the same map, so descriptors built later also appear in it.
     */
    public Collection<BusinessEntityDescriptor> getBusinessEntities() {
        return businessEntityDescriptors.values();
    }

    /**
     * Only descriptors built by this instance are found; any other class yields null without a
     * database lookup.
     */
    public BusinessEntityDescriptor getBusinessEntityForClass(Class<?> businessEntityClass) {
        return businessEntityDescriptors.get(businessEntityClass);
    }

    /**
     * Resolves a descriptor by its generated id, first by a linear scan of the local cache, then
     * through the entity manager for descriptors this builder never built. A null id returns null
     * without any query.
     */
    private BusinessEntityDescriptor getBusinessEntityFromMap(final String businessEntityDescriptorId) {
        if (businessEntityDescriptorId != null) {
            for (BusinessEntityDescriptor entityDescriptor : businessEntityDescriptors.values()) {
                if (businessEntityDescriptorId.equals(entityDescriptor.generateId())) {
                    return entityDescriptor;
                }
            }
            // External descriptor. Get from db
            return businessEntityManager.getBusinessEntityById(businessEntityDescriptorId, false);
        }
        return null;
    }

    /**
     * Builds or reuses the descriptor for the class, then resolves inverse relations for that
     * descriptor's own items only; descriptors built recursively along the way do not go through
     * this inverse pass here.
     */
    public BusinessEntityDescriptor build(final Class<?> businessEntityClass) {
        final BusinessEntityDescriptor result = buildEntityDescriptor(businessEntityClass);
        setInverseRelationsToRelationItems(Sets.newHashSet(getBusinessEntityItems(result.generateId())));
        return result;
    }

    /**
     * The lookup inside the condition makes a repeated call for the same class return the cached
     * descriptor untouched.
     */
    private BusinessEntityDescriptor buildEntityDescriptor(final Class<?> businessEntityClass) {

        BusinessEntityDescriptor businessEntityDescriptor;
        if ((businessEntityDescriptor = businessEntityDescriptors.get(businessEntityClass)) == null) {
            businessEntityDescriptor = new BusinessEntityDescriptor();
            businessEntityDescriptor.setReferenceName(businessEntityClass.getSimpleName());

            // getModule throws IllegalStateException when the class has no WebdpModule annotation
            // or its module is unknown, so the WebdpModule branch below is always taken once
            // reached.
            BusinessModuleEntity module = getModule(businessEntityClass);
            businessEntityDescriptor.setBusinessModuleEntity(module);
            if (businessEntityClass.isAnnotationPresent(AssociatedEntity.class)) {
                // The owner is taken from the cache only; if this instance has not built the owner
                // class yet, setOwner receives null.
                businessEntityDescriptor.setOwner(businessEntityDescriptors.get(businessEntityClass.getAnnotation(AssociatedEntity.class).ownerBusinessEntity()));
            }

            if (businessEntityClass.isAnnotationPresent(WebdpModule.class)) {
                WebdpModule webdpModuleAnnotation = businessEntityClass.getAnnotation(WebdpModule.class);
                String defaultLabel = webdpModuleAnnotation.defaultLabel();

                String moduleName = webdpModuleAnnotation.value();
                // For example, module "crm" and class Customer give the univ id "crm/Customer",
                // which is also stored below as the descriptor's display-name univ.
                String entityUnivId = moduleName + "/" + businessEntityClass.getSimpleName();

                businessEntityDescriptor.setFromCommonCodebase(webdpModuleAnnotation.commonCodebase());

                // With the switch on, a missing univ record is created in the entity's module; an
                // existing one is rewritten only when its value in the system default language
                // differs from the annotation's defaultLabel.
                if (isEntityUnivModificationEnabled) {
                    String systemDefaultLanguage = universalLanguageManager.getSystemDefaultLanguage();
                    UniversalLanguage univFromDB = universalLanguageManager.getUniversalLanguageById(entityUnivId);
                    if (univFromDB == null) {
                        UniversalLanguage entityUniv = new UniversalLanguage();
                        entityUniv.setId(entityUnivId);
                        entityUniv.setModule(businessModuleManager.getByName(module.getReferenceName()));
                        // Without a defaultLabel, the new record copies the values and type of the
                        // "wdp/displayName_missing" record, so the entity still shows a
                        // placeholder name.
                        if (StringUtils.isEmpty(defaultLabel)) {
                            logger.warn("The display name univ of entity descriptor '{}' is not specified!", businessEntityDescriptor.generateId());
                            UniversalLanguage proxyUniv = universalLanguageManager.getUniversalLanguageById("wdp/displayName_missing");
                            LanguagesUtil.copyLanguageValues(proxyUniv, entityUniv);
                            entityUniv.setType(proxyUniv.getType());
                        } else {
                            universalLanguageManager.setValueByLang(entityUniv, systemDefaultLanguage, defaultLabel);
                        }
                        entityUniv.setState(DefaultStateMachine.Status.CREATED.name());
                        universalLanguageManager.save(entityUniv, null);
                    } else {
                        if (univChanged(univFromDB, defaultLabel, systemDefaultLanguage)) {
                            universalLanguageManager.setValueByLang(univFromDB, systemDefaultLanguage, defaultLabel);
                            universalLanguageManager.save(univFromDB, null);
                        }
                    }
                }

                // The display-name univ id is set whether or not a record was written above.
                businessEntityDescriptor.setDisplayNameUniv(entityUnivId);
            }

            // Stored before the parent lookup and item generation. Parents and relation targets
            // may recurse into buildEntityDescriptor, and a relation pointing back to this class
            // must find this entry rather than start an endless rebuild.
            businessEntityDescriptors.put(businessEntityClass, businessEntityDescriptor);
            businessEntityDescriptor.setJavaType(businessEntityClass.getName());
            businessEntityDescriptor.setSystemEntity(false);
            businessEntityDescriptor.setDynamicFieldCapable(isBusinessEntityDynamicFieldCapable(businessEntityClass));
            businessEntityDescriptor.setState(DefaultStateMachine.Status.CREATED.toString());
            // The parent is the nearest entity superclass, after skipping at most one abstract or
            // MappedSuperclass level; getBusinessEntity may build it locally or load it from the
            // database.
            if (getParentBusinessEntityClass(businessEntityClass) != null) {
                businessEntityDescriptor.setParent(getBusinessEntity(getParentBusinessEntityClass(businessEntityClass)));
                try {
                    // A parent loaded from the database may have an uninitialised lazy child
                    // collection outside its session; the link is then set only on the child side.
                    businessEntityDescriptor.getParent().getChildBusinessEntities().add(businessEntityDescriptor);
                } catch (LazyInitializationException ignore) {
                    // parent is detached, cannot add to child list
                }
            }


            // Item generation can recurse into other entities through relation targets, which is
            // why the descriptor is cached before this call.
            List<BusinessEntityDescriptorItem> staticItems = generateStaticItems(businessEntityClass, businessEntityDescriptor);

            businessEntityDescriptorItems.put(businessEntityDescriptor.generateId(), staticItems);
            // The type is decided only after the items exist; a class with neither scanner
            // annotation throws here, although its descriptor and items are already stored in both
            // maps.
            if (businessEntityClass.isAnnotationPresent(BusinessEntityScanner.BUSINESS_ENTITY_ANNOTATION)) {
                businessEntityDescriptor.setType(BusinessEntityType.DB_ENTITY);
            } else if (businessEntityClass.isAnnotationPresent(BusinessEntityScanner.CUSTOM_BUSINESS_ENTITY_ANNOTATION)) {
                businessEntityDescriptor.setType(BusinessEntityType.CUSTOM_ENTITY);
            } else {
                throw new BaseException("Invalid business entity type:" + businessEntityDescriptor.getJavaType());
            }
        }
        return businessEntityDescriptor;
    }

    /**
     * Concatenates plain items and relation items, then gives each its generated id and marks it
     * as defined only in code. Ids are computed here, after the reference name and owning
     * descriptor have been set on every item.
     */
    public List<BusinessEntityDescriptorItem> generateStaticItems(Class<?> businessEntityClass, BusinessEntityDescriptor businessEntityDescriptor) {
        List<BusinessEntityDescriptorItem> items = Lists.newArrayList();
        items.addAll(generateBusinessEntityItems(businessEntityClass, businessEntityDescriptor));
        items.addAll(generateBusinessEntityRelationsItems(businessEntityClass, businessEntityDescriptor));

        // generate ID
        for (BusinessEntityDescriptorItem item : items) {
            item.setId(item.generateId());
            item.setOnlyInCode(true);
        }
        return items;
    }

    /**
     * Resolves the module named by WebdpModule through the module manager; when the annotation is
     * missing, the exception reports an empty module name.
     */
    private BusinessModuleEntity getModule(Class<?> businessEntityClass) {
        String moduleName = "";
        if (businessEntityClass.isAnnotationPresent(WebdpModule.class)) {
            moduleName = businessEntityClass.getAnnotation(WebdpModule.class).value();
            BusinessModuleEntity module = businessModuleManager.getByName(moduleName);
            if (module != null) {
                return module;
            }
        }
        throw new IllegalStateException("Module '" + moduleName + "' not exists for " + businessEntityClass);

    }

    /**
     * Dynamic field capability follows only from implementing DynamicItemHolder, directly or
     * through a superclass.
     */
    private boolean isBusinessEntityDynamicFieldCapable(Class<?> businessEntityClass) {
        return DynamicItemHolder.class.isAssignableFrom(businessEntityClass);
    }

    /**
     * Walks every bean property Introspector finds, inherited ones included, and keeps those
     * backed by a field that is not Transient, not NotEntityItem and not a JPA relation; relations
     * are handled by generateBusinessEntityRelationsItems. Properties with no matching field are
     * skipped.
     */
    private Collection<BusinessEntityDescriptorItem> generateBusinessEntityItems(Class<?> businessEntityClass, BusinessEntityDescriptor businessEntityDescriptor) {
        Set<BusinessEntityDescriptorItem> items = new HashSet<>();
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(businessEntityClass);
            for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                Pair<Field, Class<?>> fieldClassPair = BusinessEntityBuilderUtil.getField(businessEntityClass, propertyDescriptor.getName());
                Field field = (fieldClassPair == null ? null : fieldClassPair.getFirst());

                if (field != null && !field.isAnnotationPresent(Transient.class) && !field.isAnnotationPresent(NotEntityItem.class) && !isRelation(field)) {
                    BusinessEntityDescriptorItem item = new BusinessEntityDescriptorItem();
                    item.setReferenceName(propertyDescriptor.getName());
                    item.setBusinessEntityDescriptor(businessEntityDescriptor);
                    item.setType(BusinessEntityItemType.STATIC);
                    item.setFieldType(BusinessEntityBuilderUtil.getFieldType(field));
                    // getUniv builds its id from the item's reference name, so setReferenceName
                    // has to run before it.
                    item.setConfigurable(getConfigurable(field));
                    item.setDisplayNameUniv(getUniv(item, field));
                    // getUniv returns null only when field univ writing is on and the field lacks
                    // EntityFieldType; the placeholder univ keeps the item displayable.
                    if (item.getDisplayNameUniv() == null) {
                        item.setDisplayNameUniv("wdp/displayName_missing");
                        logger.warn("The display name univ of entity descriptor item '{}' is missing!", item.generateId());
                    }
                    item.setDbMandatory(getDbMandatory(field));
                    item.setMandatory(getMandatory(field));
                    item.setEditable(getEditable(field));
                    item.setState(DefaultStateMachine.Status.CREATED.toString());
                    // True when the class paired with the field is BaseEntity or one of its
                    // supertypes, so such fields are marked as system fields.
                    item.setSystemField(fieldClassPair.getSecond().isAssignableFrom(BaseEntity.class));
                    item.setFromCommonCodebase(getFromCommonCodebase(field, businessEntityDescriptor.getFromCommonCodebase()));

                    // The provider manager may return null, in which case the item gets neither a
                    // descriptor nor a default value.
                    ItemDescriptor itemDescriptor = fieldTypeProviderManager.createItemDescriptor(businessEntityDescriptor, item);
                    if (itemDescriptor != null) {
                        // For example, a BooleanField whose descriptor has isUseComboBox() false
                        // gets the default "false"; with a combo box no default is set.
                        if (FieldType.BooleanField.name().equals(item.getFieldType())
                                && itemDescriptor instanceof BooleanFieldDescriptor
                                && !((BooleanFieldDescriptor) itemDescriptor).isUseComboBox()) {
                            // boolean field without combo box defaults to false
                            item.setDefaultValue(Boolean.FALSE.toString());
                        }
                        item.setDescriptor(itemDescriptor);
                    }

                    // Items are collected in a HashSet, so items equal by
                    // BusinessEntityDescriptorItem.equals are kept once and their order is not
                    // preserved.
                    items.add(item);
                }
            }

            return items;
        } catch (IntrospectionException e) {
            // Introspection failures are wrapped in the unchecked BaseException.
            throw new BaseException(e);
        }
    }

    /**
     * Column is checked first, so a Column annotation, even a nullable one, means JoinColumn is
     * never examined. Both default to nullable=true in JPA, so only an explicit nullable=false
     * makes the field mandatory at database level.
     */
    private Boolean getDbMandatory(Field field) {
        if (field.isAnnotationPresent(Column.class)) {
            Column column = field.getAnnotation(Column.class);
            if (!column.nullable()) {
                return true;
            }
        } else if (field.isAnnotationPresent(JoinColumn.class)) {
            JoinColumn column = field.getAnnotation(JoinColumn.class);
            if (!column.nullable()) {
                return true;
            }
        }
        return false;
    }


    /**
     * A database NOT NULL always wins; otherwise EntityFieldType.mandatory decides, and a field
     * without that annotation is optional.
     */
    private Boolean getMandatory(Field field) {
        if (getDbMandatory(field)) {
            return true;
        } else if (field.isAnnotationPresent(EntityFieldType.class)) {
            EntityFieldType entityFieldType = field.getAnnotation(EntityFieldType.class);
            return entityFieldType.mandatory();
        }
        return false;
    }

    /**
     * A LinkField is never editable, whatever its editable flag says; fields without
     * EntityFieldType are editable.
     */
    private Boolean getEditable(Field field) {
        if (field.isAnnotationPresent(EntityFieldType.class)) {
            EntityFieldType entityFieldType = field.getAnnotation(EntityFieldType.class);
            if (FieldType.LinkField.name().equals(entityFieldType.fieldType())) {
                return false;
            }
            return entityFieldType.editable();
        }
        return true;
    }

    /**
     * An entity from the common codebase marks all its items the same way; otherwise each field's
     * own EntityFieldType flag decides, with false as the default.
     */
    private Boolean getFromCommonCodebase(Field field, boolean isEntityFromCommonCodebase) {
        if (isEntityFromCommonCodebase) {
            return true;
        } else if (field.isAnnotationPresent(EntityFieldType.class)) {
            EntityFieldType entityFieldType = field.getAnnotation(EntityFieldType.class);
            return entityFieldType.commonCodebase();
        }
        return false;
    }

    /**
     * The id uses the class that declares the field, so an inherited field is keyed by its
     * superclass. A field name declared in a Person class of module "crm" gives "crm/Person/name",
     * and a declaring class without WebdpModule falls back to module "wdp".
     */
    private String getUniv(BusinessEntityDescriptorItem item, Field field) {
        WebdpModule module = field.getDeclaringClass().getAnnotation(WebdpModule.class);
        String moduleName = "wdp";
        if (module != null) {
            moduleName = module.value();
        }
        String id = moduleName + "/" + field.getDeclaringClass().getSimpleName() + "/" + item.getReferenceName();

        // With field univ writing off, the computed id is returned as is and is never null. With
        // it on, a field without EntityFieldType yields null so the caller applies its fallback,
        // and a field with an empty defaultLabel gets the id with no database access.
        if (isEntityFieldUnivModificationEnabled) {
            if (!field.isAnnotationPresent(EntityFieldType.class)) {
                return null;
            }

            EntityFieldType entityFieldType = field.getAnnotation(EntityFieldType.class);

            if (StringUtils.isNotEmpty(entityFieldType.defaultLabel())) {
                String systemDefaultLanguage = universalLanguageManager.getSystemDefaultLanguage();

                UniversalLanguage univFromDB = universalLanguageManager.getUniversalLanguageById(id);
                if (univFromDB == null) {
                    UniversalLanguage itemUniv = new UniversalLanguage();
                    itemUniv.setId(id);
                    itemUniv.setModule(businessModuleManager.getByName(moduleName));
                    itemUniv.setState(DefaultStateMachine.Status.CREATED.toString());
                    universalLanguageManager.setValueByLang(itemUniv, systemDefaultLanguage, entityFieldType.defaultLabel());
                    // The id returned is the one on the record given back by save.
                    itemUniv = universalLanguageManager.save(itemUniv, null);
                    return itemUniv.getId();
                } else {
                    // An existing record is rewritten only when the default-language value
                    // differs, so an unchanged label causes no save on later scans.
                    if (univChanged(univFromDB, entityFieldType.defaultLabel(), systemDefaultLanguage)) {
                        universalLanguageManager.setValueByLang(univFromDB, systemDefaultLanguage, entityFieldType.defaultLabel());
                        universalLanguageManager.save(univFromDB, null);
                    }
                    return univFromDB.getId();
                }
            }
        }
        return id;
    }

    /**
     * Objects.equals treats two nulls as equal, so a missing stored value matches a null label and
     * differs from any non-null one.
     */
    private boolean univChanged(UniversalLanguage univ, String newVal, String lang) {
        return !Objects.equals(universalLanguageManager.getValueByLang(univ, lang), newVal);
    }

    /**
     * Plain fields without EntityFieldType default to configurable, unlike relation items, which
     * default to not configurable.
     */
    private boolean getConfigurable(Field field) {
        if (field.isAnnotationPresent(EntityFieldType.class)) {
            return field.getAnnotation(EntityFieldType.class).configurable();
        } else {
            return true;
        }
    }


    /**
     * Considers only properties whose resolved type, the element type for collections, carries the
     * business entity annotation and whose field has a JPA relation annotation, and turns each
     * into a RelationField item with a RelationFieldDescriptor.
     */
    private Set<BusinessEntityDescriptorItem> generateBusinessEntityRelationsItems(Class<?> businessEntityClass, BusinessEntityDescriptor businessEntityDescriptor) {
        Set<BusinessEntityDescriptorItem> relationItems = new HashSet<>();

        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(businessEntityClass);
            for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                // For collections this yields the element type, so a List<Order> property is
                // tested as Order.
                Class<?> propertyType = getPropertyType(businessEntityClass, propertyDescriptor);

                // Classes that carry only the custom business entity annotation are not taken as
                // relation targets here.
                if (propertyType != null && propertyType.isAnnotationPresent(BusinessEntityScanner.BUSINESS_ENTITY_ANNOTATION)) {

                    Pair<Field, Class<?>> fieldClassPair = BusinessEntityBuilderUtil.getField(businessEntityClass, propertyDescriptor.getName());
                    Field field = (fieldClassPair == null ? null : fieldClassPair.getFirst());

                    if (field != null && !field.isAnnotationPresent(Transient.class) && !field.isAnnotationPresent(NotEntityItem.class) && isRelation(field)) {
                        BusinessEntityDescriptorItem relation = new BusinessEntityDescriptorItem();

                        RelationFieldDescriptor descriptor = new RelationFieldDescriptor();
                        relation.setDescriptor(descriptor);
                        relation.setReferenceName(propertyDescriptor.getName());
                        relation.setBusinessEntityDescriptor(businessEntityDescriptor);

                        // Resolving the target may build it recursively or load the descriptor
                        // stored for another module.
                        BusinessEntityDescriptor targetEntityDescriptor = getBusinessEntity(propertyType);
                        descriptor.setTargetBusinessEntityId(targetEntityDescriptor.generateId());

                        BusinessEntityRelationType relationType = getBusinessEntityRelationType(businessEntityClass, propertyDescriptor, propertyType, field);
                        BusinessEntityRelationKind relationKind = getBusinessEntityRelationKind(field);
                        int relationMinMultiplicity = getRelationMinMultiplicity(field);
                        int relationMaxMultiplicity = getRelationMaxMultiplicity(field);

                        descriptor.setRelationType(relationType);
                        descriptor.setRelationKind(relationKind);
                        // A minimum below 1 becomes 0 and a maximum below 1 becomes null, meaning
                        // no upper bound; without RelationConfig both read 0, giving min 0 and max
                        // null.
                        descriptor.setMinMultiplicity(relationMinMultiplicity < 1 ? 0 : relationMinMultiplicity);
                        descriptor.setMaxMultiplicity(relationMaxMultiplicity < 1 ? null : relationMaxMultiplicity);
                        descriptor.setHasJoinColumn(field.isAnnotationPresent(JoinColumn.class));
                        // Single-valued relations are capped at 1 whatever RelationConfig says; a
                        // ManyToOne with maxMultiplicity 5 ends with 1.
                        if (!BusinessEntityRelationType.isToManyRelationType(relationType)) {
                            descriptor.setMaxMultiplicity(1);
                        }
                        // ManyToOne has no mappedBy attribute, so that type leaves targetMappedBy
                        // unset here and setInverseRelationsToRelationItems may fill it later;
                        // owning sides of OneToOne and ManyToMany get the annotation's empty
                        // default.
                        if (BusinessEntityRelationType.ONE_TO_MANY.equals(relationType)) {
                            descriptor.setTargetMappedBy(field.getAnnotation(OneToMany.class).mappedBy());
                        } else if (BusinessEntityRelationType.MANY_TO_MANY.equals(relationType)) {
                            descriptor.setTargetMappedBy(field.getAnnotation(ManyToMany.class).mappedBy());
                        } else if (BusinessEntityRelationType.ONE_TO_ONE.equals(relationType)) {
                            descriptor.setTargetMappedBy(field.getAnnotation(OneToOne.class).mappedBy());
                        }

                        // Without RelationSelectionFilter, no custom filter is set and the target
                        // is matched through its "id" item.
                        String stringFilter = null;
                        String targetDescriptorItemId = "id";
                        if (field.isAnnotationPresent(RelationSelectionFilter.class)) {
                            stringFilter = field.getAnnotation(RelationSelectionFilter.class).value();
                            targetDescriptorItemId = field.getAnnotation(RelationSelectionFilter.class).targetDescriptorItemId();
                        }

                        descriptor.setTargetDescriptorItemIds(targetDescriptorItemId);
                        descriptor.setCustomFilterString(stringFilter);

                        // The create button is withheld only for one-to-many compositions; every
                        // other combination of kind and type allows it.
                        descriptor.setAllowCreateButton(!BusinessEntityRelationKind.COMPOSITION.equals(descriptor.getRelationKind()) || !BusinessEntityRelationType.ONE_TO_MANY.equals(descriptor.getRelationType()));

                        relation.setDescriptor(relation.getDescriptor());
                        // Relations without EntityFieldType are not configurable, unlike plain
                        // items.
                        relation.setConfigurable(field.isAnnotationPresent(EntityFieldType.class) ? field.getAnnotation(EntityFieldType.class).configurable() : false);
                        relation.setFieldType(FieldType.RelationField.name());
                        relation.setDbMandatory(getDbMandatory(field));
                        relation.setType(BusinessEntityItemType.STATIC);
                        // When getUniv returns null, the target entity's display-name univ is
                        // used, then the placeholder.
                        relation.setDisplayNameUniv(getUniv(relation, field));
                        if (relation.getDisplayNameUniv() == null) {
                            relation.setDisplayNameUniv(getBusinessEntity(propertyType).getDisplayNameUniv());
                            if (relation.getDisplayNameUniv() == null) {
                                relation.setDisplayNameUniv("wdp/displayName_missing");
                                logger.warn("The display name univ of entity descriptor item '{}' is missing!", relation.generateId());
                            }
                        }
                        relation.setMandatory(getMandatory(field));
                        relation.setEditable(getEditable(field));
                        relation.setState(DefaultStateMachine.Status.CREATED.toString());
                        relation.setDescriptor(descriptor);
                        relation.setFromCommonCodebase(getFromCommonCodebase(field, businessEntityDescriptor.getFromCommonCodebase()));

                        relationItems.add(relation);
                    }
                }
            }
        } catch (IntrospectionException e) {
            throw new BaseException(e);
        }
        return relationItems;
    }

    /**
     * Looks up the field named by the item's reference name on the owning descriptor's Java class
     * and reports whether it carries JoinTable.
     */
    private boolean hasJoinTable(final BusinessEntityDescriptorItem relation) {
        return ReflectionUtils.getField(relation.getBusinessEntityDescriptor().getJavaClass(), relation.getReferenceName()).isAnnotationPresent(JoinTable.class);
    }

    /**
     * @param relationItems relációt leíró "tételek"
     */
    private void setInverseRelationsToRelationItems(final Set<BusinessEntityDescriptorItem> relationItems) {
        // For each relation item, finds the matching inverse item on its target entity.
        // Association handling is allowed only when that inverse side is a plain REFERENCE, and it
        // is left as it was when no inverse item is found.
        for (BusinessEntityDescriptorItem item : relationItems) {
            if (!FieldType.RelationField.name().equals(item.getFieldType())) continue;

            RelationFieldDescriptor fieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();
            BusinessEntityDescriptor targetEntityDescriptor = getBusinessEntityFromMap(fieldDescriptor.getTargetBusinessEntityId());
            BusinessEntityDescriptorItem targetItemDescriptor = getTargetMappedByItemDescriptor(item, targetEntityDescriptor);
            if (targetItemDescriptor != null) {
                final RelationFieldDescriptor inverseRelationDescriptor = ((RelationFieldDescriptor) targetItemDescriptor.getDescriptor());
                // association handling is allowed only if the inverse side is a simple reference
                fieldDescriptor.setAllowAssociationHandling(BusinessEntityRelationKind.REFERENCE.equals(inverseRelationDescriptor.getRelationKind()));

                // Fills a missing mappedBy from the inverse item's reference name for every type
                // except ONE_TO_MANY; a many-to-one "order" on a line entity whose inverse is a
                // one-to-many "lines" ends with targetMappedBy "lines".
                if (StringUtils.isEmpty(fieldDescriptor.getTargetMappedBy()) && !BusinessEntityRelationType.ONE_TO_MANY.equals(fieldDescriptor.getRelationType())) {
                    fieldDescriptor.setTargetMappedBy(targetItemDescriptor.getReferenceName());
                    // This is logged only when the inverse item's own reference name was empty.
                    if (StringUtils.isEmpty(fieldDescriptor.getTargetMappedBy()) && logger.isTraceEnabled()) {
                        logger.trace("Cannot find inverse relation for relationField '" + item.generateId() + "'!");
                    }
                }
            }
            item.setDescriptor(fieldDescriptor);
        }
    }

    /**
     * @param relation              relációt szemléltető: {@link BusinessEntityDescriptorItem}
     * @param targetEntityDescriptor relációcélt szemléltető business entitás leíró
     * @return az entitás leírójás reláció a másik leíróban
     */
    private BusinessEntityDescriptorItem getTargetMappedByItemDescriptor(BusinessEntityDescriptorItem relation, BusinessEntityDescriptor targetEntityDescriptor) {
        // ONE_TO_MANY and MANY_TO_ONE are swapped so the search looks for the opposite
        // cardinality; ONE_TO_ONE and MANY_TO_MANY are searched unchanged.
        BusinessEntityRelationType targetRelationType = ((RelationFieldDescriptor) relation.getDescriptor()).getRelationType();
        if (BusinessEntityRelationType.ONE_TO_MANY.equals(targetRelationType)) {
            targetRelationType = BusinessEntityRelationType.MANY_TO_ONE;
        } else if (BusinessEntityRelationType.MANY_TO_ONE.equals(targetRelationType)) {
            targetRelationType = BusinessEntityRelationType.ONE_TO_MANY;
        }

        // Reading the target's items may build the target first. A candidate matches when it has
        // the swapped type, points at this relation's owning class or a subclass of it, and names
        // this relation in its mappedBy; the first match is returned. For a many-to-one "order",
        // the one-to-many with mappedBy "order" is found.
        for (BusinessEntityDescriptorItem item : getBusinessEntityItems(targetEntityDescriptor.generateId())) {
            if (FieldType.RelationField.name().equals(item.getFieldType()) && item.getDescriptor() instanceof RelationFieldDescriptor) {
                RelationFieldDescriptor relDescr = (RelationFieldDescriptor) item.getDescriptor();
                BusinessEntityDescriptor inverseTargetEntityDescriptor = getBusinessEntityFromMap(relDescr.getTargetBusinessEntityId());
                if (targetRelationType.equals(relDescr.getRelationType()) &&
                        inverseTargetEntityDescriptor != null &&
                        relation.getBusinessEntityDescriptor().getJavaClass().isAssignableFrom(inverseTargetEntityDescriptor.getJavaClass()) &&
                        relation.getReferenceName().equals(relDescr.getTargetMappedBy())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Ha nincs még a business entity tételeinek leírója a memóriában, akkor hozzuk létre
     *
     * @param businessEntityDescriptorId business entitás leírófájl id-ja
     * @return az azonosítóval rendelkező business entitás leírója
     */
    public List<BusinessEntityDescriptorItem> getBusinessEntityItems(final String businessEntityDescriptorId) {
        // The id must be non-null. A missing entry triggers a database lookup and a local build
        // from the stored descriptor's Java class; an id unknown to the database gives a new empty
        // list and nothing is cached.
        Assert.notNull(businessEntityDescriptorId, "businessEntityDescriptorId must be not null");

        if (!businessEntityDescriptorItems.containsKey(businessEntityDescriptorId)) {
            BusinessEntityDescriptor descriptor = businessEntityManager.getBusinessEntityById(businessEntityDescriptorId);
            if (descriptor == null)
                return Lists.newArrayList();//invalid entDescr ID was specified, so don't throw exception
            buildEntityDescriptor(descriptor.getJavaClass());
        }
        // getOrDefault covers a descriptor that is cached by class while its items are still being
        // generated, returning an empty list; otherwise the cached list itself is returned, so
        // caller changes affect later lookups.
        return businessEntityDescriptorItems.getOrDefault(businessEntityDescriptorId, Lists.newArrayList());
    }

    /**
     * The kind defaults to REFERENCE when the field has no RelationConfig.
     */
    private BusinessEntityRelationKind getBusinessEntityRelationKind(Field field) {
        BusinessEntityRelationKind relationKind = BusinessEntityRelationKind.REFERENCE;

        if (field.isAnnotationPresent(RelationConfig.class)) {
            relationKind = field.getAnnotation(RelationConfig.class).relationKind();
        }
        return relationKind;
    }

    /**
     * Both multiplicity readers return 0 without RelationConfig, which the caller turns into min 0
     * and no upper bound.
     */
    private int getRelationMinMultiplicity(Field field) {
        int minMultiplicity = 0;

        if (field.isAnnotationPresent(RelationConfig.class)) {
            minMultiplicity = field.getAnnotation(RelationConfig.class).minMultiplicity();
        }
        return minMultiplicity;
    }

    private int getRelationMaxMultiplicity(Field field) {
        int maxMultiplicity = 0;

        if (field.isAnnotationPresent(RelationConfig.class)) {
            maxMultiplicity = field.getAnnotation(RelationConfig.class).maxMultiplicity();
        }
        return maxMultiplicity;
    }

    /**
     * The first JPA relation annotation found in this order decides; the caller passes only fields
     * for which isRelation is true.
     */
    private BusinessEntityRelationType getBusinessEntityRelationType(Class<?> businessEntityClass, PropertyDescriptor propertyDescriptor, Class<?> propertyType, Field field) {
        BusinessEntityRelationType relationType;
        if (field.isAnnotationPresent(OneToMany.class)) {
            relationType = BusinessEntityRelationType.ONE_TO_MANY;
        } else if (field.isAnnotationPresent(OneToOne.class)) {
            relationType = BusinessEntityRelationType.ONE_TO_ONE;
        } else if (field.isAnnotationPresent(ManyToOne.class)) {
            relationType = BusinessEntityRelationType.MANY_TO_ONE;
        } else if (field.isAnnotationPresent(ManyToMany.class)) {
            relationType = BusinessEntityRelationType.MANY_TO_MANY;
        } else {
            throw new BaseException("Invalid relation Type " + propertyType + " found for property " + propertyDescriptor.getName() + " in class " + businessEntityClass);
        }
        return relationType;
    }

    /**
     * Resolves the type used to decide whether a property is a relation, falling back to the
     * field's declared type and reducing collections to their element type.
     */
    private Class<?> getPropertyType(Class<?> businessEntityClass, PropertyDescriptor propertyDescriptor) {
        Class<?> propertyType = propertyDescriptor.getPropertyType();

        // When the bean descriptor yields no type, the field of that name is read through
        // FieldUtils with forced access, so non-public fields count too.
        if (propertyType == null) {
            Field field = FieldUtils.getField(businessEntityClass, propertyDescriptor.getName(), true);
            if (field != null) {
                propertyType = field.getType();
            }
        }

        Assert.notNull(propertyType, "Couldn't determine the type of '" + propertyDescriptor.getName() + "' on class " + businessEntityClass.getName());
        // For an interface type, the declared field is searched from the class upward, stopping
        // before BaseEntity or AuditedEntity; the nearest declaration's type replaces the
        // interface type, and it may still be an interface such as List.
        if (propertyType.isInterface()) {
            try {
                Field field = null;
                Class superClass = businessEntityClass;
                while (superClass != null) {
                    if (superClass.equals(BaseEntity.class) || superClass.equals(AuditedEntity.class)) {
                        break;
                    }
                    if (field == null) {
                        try {
                            field = superClass.getDeclaredField(propertyDescriptor.getName());
                        } catch (NoSuchFieldException e) {
                            // ignore
                        }
                    }
                    superClass = superClass.getSuperclass();
                }

                if (field != null) {
                    propertyType = field.getType();
                }
            } catch (Exception e) {
                throw new BaseException(e);
            }

        }
        // A collection property takes the element type from the getter's generic return type:
        // List<Order> getOrders() gives Order, <T extends Order> uses the single bound Order, and
        // an interface element type is swapped for the model implementation when EntityUtils finds
        // one. Raw collections and type variables with several bounds keep the collection type.
        if (propertyType != null && java.util.Collection.class.isAssignableFrom(propertyType)) {
            Type genericReturnType = propertyDescriptor.getReadMethod().getGenericReturnType();
            if (genericReturnType instanceof ParameterizedType) {
                Type typeArgument = ((ParameterizedType) genericReturnType).getActualTypeArguments()[0];
                if (typeArgument != null) {
                    if (typeArgument instanceof TypeVariable) {
                        TypeVariable<?> typeVar = (TypeVariable<?>) typeArgument;
                        if (typeVar.getBounds() != null && typeVar.getBounds().length == 1) {
                            typeArgument = ((TypeVariable<?>) typeArgument).getBounds()[0];
                        }
                    }

                    if (typeArgument instanceof Class) {
                        propertyType = (Class<?>) typeArgument;

                        if (propertyType.isInterface()) {
                            Class<?> implClass = EntityUtils.getModelImplementation(propertyType);
                            if (implClass != null) {
                                propertyType = implClass;
                            }
                        }
                    }
                }
            }
        }
        return propertyType;
    }


    /**
     * True when the field has any of the four JPA relation annotations; a null field throws
     * NullPointerException.
     */
    private boolean isRelation(final Field field) {
        try {
            return field.isAnnotationPresent(OneToMany.class) ||
                    field.isAnnotationPresent(OneToOne.class) ||
                    field.isAnnotationPresent(ManyToOne.class) ||
                    field.isAnnotationPresent(ManyToMany.class);
        } catch (NullPointerException e) {
            // if catch this mean the field is null so the annotation verification will falling with NPE
            throw e;
        }
    }

    /**
     * Classes of the builder's own module, or any annotated class when no module is set, are built
     * locally. Others come from stored descriptors and are built here only when none is stored,
     * raising a ValidationException with the "wdp/synchronization_descrNotFound" key if still
     * missing. Classes without WebdpModule fail the Assert.
     */
    private BusinessEntityDescriptor getBusinessEntity(Class<?> businessEntityClass) {
        BusinessEntityDescriptor businessEntityDescriptor = null;
        if (businessEntityClass.isAnnotationPresent(WebdpModule.class)) {
            String moduleName = businessEntityClass.getAnnotation(WebdpModule.class).value();
            if (businessModule == null || businessModule.getReferenceName().equals(moduleName)) {
                // internal entity
                businessEntityDescriptor = businessEntityDescriptors.get(businessEntityClass);
                if (businessEntityDescriptor == null) { // not yet built
                    businessEntityDescriptor = buildEntityDescriptor(businessEntityClass);
                }
            } else {
                // external entity
                businessEntityDescriptor = businessEntityManager.getBusinessEntity(businessEntityClass, false);
                if (businessEntityDescriptor == null) {
                    build(businessEntityClass);

                    businessEntityDescriptor = businessEntityDescriptors.get(businessEntityClass);
                    if (businessEntityDescriptor == null) {
                        throw new ValidationException(null, null, "wdp/synchronization_descrNotFound", new Object[]{businessEntityClass.getSimpleName(), moduleName, moduleName});
                    }
                }
            }
        }
        Assert.notNull(businessEntityDescriptor, "Cannot find business entity descriptor for entity " + businessEntityClass);
        return businessEntityDescriptor;
    }


    /**
     * Skips exactly one abstract or MappedSuperclass level: C extends abstract B extends entity A
     * gives A, but with two abstract levels the second one is tested and, unless it carries a
     * scanner annotation, null is returned.
     */
    private Class<?> getParentBusinessEntityClass(Class<?> businessEntityClass) {
        Class<?> superclass = businessEntityClass.getSuperclass();
        if (superclass != null &&
                // ezek a megjelölt osztályok entitásnak minősülnek, mert annotációt hordoznak, de csak absztrakt ősosztály (mint BaseEntity), nem fordulhatnak meg egyedként a modellben
                (Modifier.isAbstract(superclass.getModifiers()) || superclass.isAnnotationPresent(MappedSuperclass.class))) {
            superclass = superclass.getSuperclass();
        }
        return superclass != null && isBusinessEntity(superclass) ? superclass : null;
    }

    /**
     * A class counts as a business entity when it carries either scanner annotation.
     */
    private boolean isBusinessEntity(Class<?> businessEntityCandidate) {
        return businessEntityCandidate.isAnnotationPresent(BusinessEntityScanner.BUSINESS_ENTITY_ANNOTATION) || businessEntityCandidate.isAnnotationPresent(BusinessEntityScanner.CUSTOM_BUSINESS_ENTITY_ANNOTATION);
    }

    /**
     * True when the first JPA relation annotation found lists CascadeType.ALL or every other
     * constant; duplicates collapse in the set, so listing PERSIST twice does not count twice.
     */
    private boolean hasAllCascadeType(Field field) {
        CascadeType[] cascades = null;

        if (field.isAnnotationPresent(OneToMany.class)) {
            cascades = field.getAnnotation(OneToMany.class).cascade();
        } else if (field.isAnnotationPresent(ManyToOne.class)) {
            cascades = field.getAnnotation(ManyToOne.class).cascade();
        } else if (field.isAnnotationPresent(OneToOne.class)) {
            cascades = field.getAnnotation(OneToOne.class).cascade();
        } else if (field.isAnnotationPresent(ManyToMany.class)) {
            cascades = field.getAnnotation(ManyToMany.class).cascade();
        }

        // An empty cascade array, which is the JPA default, gives false.
        if (cascades != null && cascades.length != 0) {
            Set<CascadeType> types = new HashSet<>(Arrays.asList(cascades));

            // ha a kaszkád tartalmazza az ALL-t vagy az ALL-on kívül mindent tartalmaz, akkor igaz
            if (types.contains(CascadeType.ALL) ||
                    types.size() == CascadeType.values().length - 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only OneToMany and OneToOne have orphanRemoval, so fields with any other annotation give
     * false.
     */
    private boolean isOrphanRemovalSet(Field field) {
        if (field.isAnnotationPresent(OneToMany.class)) {
            return field.getAnnotation(OneToMany.class).orphanRemoval();
        } else if (field.isAnnotationPresent(OneToOne.class)) {
            return field.getAnnotation(OneToOne.class).orphanRemoval();
        }
        return false;
    }

}
