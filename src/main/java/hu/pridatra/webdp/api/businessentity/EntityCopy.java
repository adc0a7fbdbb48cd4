/*
 * Copies bean properties from one object to another, then corrects what a plain property copy gets
 * wrong for business entities. copyProperties widens the ignore list before handing off to the
 * inherited copy. It then copies the dynamic and virtual field maps as new maps, keeping
 * destination values for ignored keys. Finally it walks the destination's relation fields and
 * points the inverse side of bidirectional relations at the destination. Descriptor metadata comes
 * from the business entity manager, and Java field types come from the field type provider
 * manager; both are held for the object's lifetime.
 */
package hu.pridatra.webdp.api.businessentity;

import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.filter.FilterUtil;
import hu.pridatra.webdp.model.queryrow.BusinessEntityDataSourceUtil;
import hu.pridatra.webdp.util.BeanCopy;
import hu.pridatra.webdp.util.CollectionUtils;
import hu.pridatra.webdp.util.CommonCodebaseReflectionUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.hibernate.Hibernate;

public class EntityCopy extends BeanCopy {

	private final BusinessEntityManager businessEntityManager;
	private final FieldTypeProviderManager fieldTypeProviderManager;

	/**
	 * Looks both managers up through EJBHelper, so this constructor needs a container context; the
	 * other constructor lets callers pass the managers in directly.
	 */
	public EntityCopy(BeanUtilsBean beanUtilsBean) {
		this(beanUtilsBean,
				(BusinessEntityManager) EJBHelper.getInstance()
						.getEjb(BusinessEntityManager.class),
				(FieldTypeProviderManager) EJBHelper.getInstance()
						.getEjb(FieldTypeProviderManager.class));
	}

	public EntityCopy(BeanUtilsBean beanUtilsBean,
			BusinessEntityManager businessEntityManager,
			FieldTypeProviderManager fieldTypeProviderManager) {
		super(beanUtilsBean);
		this.businessEntityManager = businessEntityManager;
		this.fieldTypeProviderManager = fieldTypeProviderManager;
	}

	@Override
	protected void copyProperties(Object dest, Object orig,
			String[] ignoreProperties, boolean performTypeConversions)
			throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {

		// For a destination class without a businessEntityDescriptorId field, that name is
		// ignored; it is merged with the caller's names into one array.
		if (dest instanceof BusinessEntityHolder) {
			List<String> allIgnoredProperties = getIgnoredPropertiesForCopy((BusinessEntityHolder<?>) dest);
			if (ignoreProperties != null && ignoreProperties.length > 0) {
				allIgnoredProperties.addAll(Arrays.asList(ignoreProperties));
			}
			ignoreProperties = allIgnoredProperties
					.toArray(new String[allIgnoredProperties.size()]);
		}

		// The two maps are always left out of the generic copy when the source holds them. They
		// are copied below only when the destination is both a business entity and a dynamic item
		// holder; otherwise they are not copied at all.
		if (orig instanceof DynamicItemHolder) {
			if (ignoreProperties == null) {
				ignoreProperties = new String[] { "dynamicFieldMap",
						"virtualFieldMap" };
			} else {
				ignoreProperties = Arrays.copyOf(ignoreProperties,
						ignoreProperties.length + 2);
				ignoreProperties[ignoreProperties.length - 2] = "dynamicFieldMap";
				ignoreProperties[ignoreProperties.length - 1] = "virtualFieldMap";
			}
		}

		super.copyProperties(dest, orig, ignoreProperties,
				performTypeConversions);

		if (dest instanceof BusinessEntityHolder) {

			if (dest instanceof DynamicItemHolder
					&& orig instanceof DynamicItemHolder) {
				DynamicItemHolder<?> dynOrig = (DynamicItemHolder<?>) orig;
				DynamicItemHolder<?> dynDest = (DynamicItemHolder<?>) dest;

				// The destination's previous maps are kept so that ignored keys can be restored
				// after the maps are replaced.
				Map<String, Object> oldDynMap = dynDest.getDynamicFieldMap();
				Map<String, Object> oldVirtualMap = dynDest.getVirtualFieldMap();

				dynDest.setDynamicFieldMap(dynOrig.getDynamicFieldMap() == null ? null
						: new HashMap<String, Object>(dynOrig
								.getDynamicFieldMap()));
				dynDest.setVirtualFieldMap(dynOrig.getVirtualFieldMap() == null ? null
						: new HashMap<String, Object>(dynOrig
								.getVirtualFieldMap()));
				// Ignored names also apply to map keys. With ignore ["status"], source map
				// {status=A, x=1} and old destination map {status=B}, the result is {status=B,
				// x=1}. A key that is absent from the old map is set to null rather than removed.
				if (ignoreProperties != null
						&& (CollectionUtils.isNotEmpty(dynDest
								.getDynamicFieldMap()) || CollectionUtils
								.isNotEmpty(dynDest.getVirtualFieldMap()))) {
					for (String ignore : ignoreProperties) {

						if (dynDest.getDynamicFieldMap() != null
								&& dynDest.getDynamicFieldMap()
										.containsKey(ignore)) {
							dynDest.getDynamicFieldMap().put(
									ignore,
									oldDynMap == null ? null : oldDynMap
											.get(ignore));
						}

						if (dynDest.getVirtualFieldMap() != null
								&& dynDest.getVirtualFieldMap().containsKey(
										ignore)) {
							dynDest.getVirtualFieldMap().put(
									ignore,
									oldVirtualMap == null ? null : oldVirtualMap
											.get(ignore));
						}
					}
				}

			}

			// Runs after plain properties and maps are in place, and receives the full ignore
			// list, so ignored relation fields are not touched.
			handleIncorrectFieldsAfterCopy((BusinessEntityHolder<?>) dest,
					ignoreProperties);
		}
	}

	/**
	 * Returns a mutable list because copyProperties appends the caller's names to it.
	 */
	private List<String> getIgnoredPropertiesForCopy(
			BusinessEntityHolder<?> entity) {

		List<String> ignoreProperties = new ArrayList<String>();
		if (BusinessEntityDataSourceUtil
				.dontHaveBusinessEntityDescrIdField(entity.getClass())) {
			ignoreProperties.add("businessEntityDescriptorId");
		}
		return ignoreProperties;
	}

	/**
	 * For each relation field whose inverse side is named by mappedBy, sets the inverse field on
	 * the related object or objects to this entity. Nothing happens when the entity has no
	 * descriptor id.
	 */
	private void handleIncorrectFieldsAfterCopy(BusinessEntityHolder<?> entity,
			String[] ignoreProperties) {

		if (StringUtils.isNotEmpty(entity.getBusinessEntityDescriptorId())) {
			Set<String> ignore = ignoreProperties == null ? null : new HashSet<String>(
					Arrays.asList(ignoreProperties));
			for (BusinessEntityDescriptorItem item : businessEntityManager
					.getRelationFields(entity.getBusinessEntityDescriptorId())) {
				Object value = FilterUtil.getValue(entity,
						item.getReferenceName());
				// Skips ignored fields, null values, uninitialized Hibernate proxies and fields
				// not reported as loaded, so the walk does not start lazy loading.
				if ((ignore == null || !ignore.contains(item
						.getReferenceName()))
						&& value != null
						&& Hibernate.isInitialized(value)
						&& BusinessEntityUtils.isLoaded(entity,
								item.getReferenceName())) {

					Object relatedValue = ReflectionUtils
							.invokeGetterByFieldName(item.getReferenceName(),
									entity);

					// a még be nem töltött Envers kollekció proxy-kat kihagyja
					if (BusinessEntityUtils
							.isEnversCollectionProxyUninitialized(relatedValue)) {
						continue;
					}

					RelationFieldDescriptor descr = (RelationFieldDescriptor) item
							.getDescriptor();
					if (relatedValue != null
							&& StringUtils.isNotEmpty(descr.getTargetMappedBy())) {
						BusinessEntityDescriptorItem inverseItem = businessEntityManager
								.getBusinessEntityItemByPath(
										descr.getTargetBusinessEntityId(),
										descr.getTargetMappedBy());
						if (inverseItem != null) {
							Class<?> inverseJavaType = fieldTypeProviderManager
									.getFieldJavaType(inverseItem
											.getBusinessEntityDescriptor()
											.getId(),
											inverseItem.getReferenceName());
							// Assigns only when the inverse field's Java type can hold this
							// entity's class.
							if (inverseJavaType.isAssignableFrom(entity
									.getClass())) {
								// A single related entity gets one setter call; an Iterable gets
								// one call per element.
								if (relatedValue instanceof BusinessEntityHolder) {
									if (ReflectionUtils
											.invokeGetterByFieldName(
													inverseItem
															.getReferenceName(),
													relatedValue) != null) {
										// Only a back-reference that is already non-null is
										// replaced, so objects that never pointed back are not
										// attached to this entity.
										CommonCodebaseReflectionUtils
												.invokeSetterByFieldName(
														inverseItem
																.getReferenceName(),
														relatedValue,
														inverseJavaType, entity);
									}
								} else if (relatedValue instanceof Iterable) {
									for (Object assoc : (Iterable<?>) relatedValue) {
										if (ReflectionUtils
												.invokeGetterByFieldName(
														inverseItem
																.getReferenceName(),
														assoc) != null) {
											CommonCodebaseReflectionUtils
													.invokeSetterByFieldName(
															inverseItem
																	.getReferenceName(),
															assoc,
															inverseJavaType,
															entity);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
