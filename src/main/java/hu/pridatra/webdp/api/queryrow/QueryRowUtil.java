package hu.pridatra.webdp.api.queryrow;

import com.google.common.collect.Sets;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.DynamicItemHolder;
import hu.pridatra.webdp.model.queryrow.QueryRow;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for moving QueryRow data into entity beans and for building the column layout of
 * a QueryRow query.
 */
public final class QueryRowUtil {

	private static final Logger logger = LoggerFactory.getLogger(QueryRowUtil.class);

	private QueryRowUtil() {
	}

	/**
	 * Példányosítja a toClass típusú entitást, majd feltölti a QueryRow
	 * értékeivel.
	 * 
	 * @param from
	 *            QueryRow objektum
	 * @param toClass
	 *            a típus, amelyre konvertálnunk kell
	 * @return a konvertált objektum
	 */
	public static <T> T convertQueryRowToEntity(QueryRow<?> from, Class<T> toClass, BusinessEntityManager
			businessEntityManager) {
		Assert.notNull(toClass, "toClass must be not null!");

		// Filled in place by the overload below; a failing property is logged, not thrown, so the
		// result may be partly filled.
		T entity = (T) BeanUtils.instantiate(toClass);
		convertQueryRowToEntity(from, entity, businessEntityManager);
		return entity;
	}

	/**
	 * Az oszlopokban található értékeket beállítja az entitáshoz.
	 * 
	 * @param from
	 *            QueryRow objektum
	 * @param to
	 *            az a konkrét entitás, amelyre konvertálnunk kell
	 */
	public static void convertQueryRowToEntity(QueryRow<?> from, Object to, BusinessEntityManager
			businessEntityManager) {
		Assert.notNull(from, "from must be not null!");
		Assert.notNull(to, "to must be not null!");
		Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");

		boolean isDynamicEntity = (to instanceof DynamicItemHolder<?>);

		// Sorted on a copy; the order puts each "x.id" ahead of its siblings, because only an id
		// may create a missing nested bean.
		List<String> propertyIds = new ArrayList<String>(from.getPropertyIds());
		Collections.sort(propertyIds, new PropertyIdComparator());

		if (to instanceof BusinessEntityHolder) {
			((BusinessEntityHolder) to).setTemporaryId(from.getTemporaryId());
		}

		for (String propId : propertyIds) {

			Object bean = to;

			// Megnézem, hogy dinamikus mező-e.
			boolean isDynamicProperty = from.isDynamicProperty(propId);

			String[] simplePropertyNames = propId.split("\\.");

			// Dynamic values are dropped when the target cannot hold a dynamic field map.
			if (isDynamicProperty && !isDynamicEntity) {
				continue;
			}

			String processedPrefix = "";
			

			Object value = from.getValue(propId);
			
			// An id delivered as a map with both "id" and "REV" keys is reduced to its "id" entry.
			if (propId.equals("id") && value instanceof HashMap<?, ?> && 
					((HashMap<?, ?>) value).keySet().containsAll(Sets.newHashSet("id", "REV"))) {
				value = ((HashMap<?, ?>) value).get("id");
			}
			
			try {
				for (int i = 0; i < simplePropertyNames.length; i++) {

					String simplePropertyName = simplePropertyNames[i].trim();
					// A blank segment, as in "a..b", aborts only this property via the catch
					// below.
					if (simplePropertyName.length() <= 0) {
						throw new IllegalArgumentException("Empty or invalid property identifier in '" + propId + "'");
					}

					if (processedPrefix.length() > 0) {
						processedPrefix += ".";
					}

					processedPrefix += simplePropertyName;

					if (i == (simplePropertyNames.length - 1)) {

						// Utolsó property a példnytól.
						// Most kell beállítanunk az érteket.

						if (isDynamicProperty) {
							// If the nested bean is not a DynamicItemHolder the cast fails and is
							// logged like other mapping errors.
							DynamicItemHolder<?> dynBean = (DynamicItemHolder<?>) bean;
							Map<String, Object> dynMap = dynBean.getDynamicFieldMap();
							if (dynMap == null) {
								dynMap = new HashMap<String, Object>();
								dynBean.setDynamicFieldMap(dynMap);
							}
							dynMap.put(simplePropertyName, value);
						} else {

							String name = StringUtils.firstLetterUpper(simplePropertyName);

							Class<?> returnType;

							try {

								// The setter type comes from the getter, trying "get" then "is":
								// for "active", getActive() or isActive(), then
								// setActive(thatType). The value is passed unconverted.
								returnType = bean.getClass().getMethod("get" + name).getReturnType();

							} catch (NoSuchMethodException e) {

								returnType = bean.getClass().getMethod("is" + name).getReturnType();

							}

							Method setter = bean.getClass().getMethod("set" + name, returnType);

							setter.invoke(bean, value);
						}
					} else {

						// Köztes név.
						// Ezen keresztül lépek tovább (letrehozok egy
						// instance-t ha
						// szükséges).

						
						String methodName = "get" + StringUtils.firstLetterUpper(simplePropertyName);
						Method getter = bean.getClass().getMethod(methodName);
						
						Object newBean = getter.invoke(bean);
						

						if (newBean == null) {
							String nextPropertyId = simplePropertyNames[i + 1].trim();
							
							// another property continues because
							// id is a primitive property of
							// entity to be set
							if (!(i < simplePropertyNames.length - 2 || !"id".equals(nextPropertyId)) && value != null) {

								Class<?> newBeanClass = getter.getReturnType();
							
								if (BusinessEntityHolder.class.isAssignableFrom(getter.getReturnType())) {
									// For "partner.id", the column
									// "partner.businessEntityDescriptorId" can name a subclass of
									// the getter type to instantiate instead.
									String entityDescriptorIdFieldName = processedPrefix + ".businessEntityDescriptorId";
									if (from.hasPropertyId(entityDescriptorIdFieldName)) {
										String entityDescriptorId = (String) from.getValue(entityDescriptorIdFieldName);
										if (StringUtils.isNotEmpty(entityDescriptorId)) {
											BusinessEntityDescriptor entityDescriptor = businessEntityManager
													.getBusinessEntityById(entityDescriptorId);
											if (entityDescriptor != null
													&& getter.getReturnType().isAssignableFrom(entityDescriptor.getJavaClass())) {
												// the real class of the instance
												// found
												newBeanClass = entityDescriptor.getJavaClass();
											}
										}
									}
								}

								newBean = BeanUtils.instantiate(newBeanClass);

								methodName = "set" + StringUtils.firstLetterUpper(simplePropertyName);
								// Looked up with the getter's declared type, not the possibly
								// narrower instantiated class.
								Method setter = bean.getClass().getMethod(methodName, getter.getReturnType());

								setter.invoke(bean, newBean);
							} else {
								break;
							}
						}

						bean = newBean;

					}
				}
			} catch (Exception e) {
				// Nested beans created before the failure stay attached.
				logger.error("Cannot map property id '" + propId + "' from QueryRow to " + to.getClass().getName(), e);
			}
		}
	}

	/**
	 * Ids with the same parent path put the one ending in ".id" first, e.g. "a.id" before
	 * "a.code"; ids are ordered by natural string order with a trailing ".id" compared as a
	 * bare trailing dot, then by natural string order.
	 */
	private static class PropertyIdComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			// Két id ugyanazon a szinten, ahol az id-t leválasztjuk, azonos: nazada.asd.mas és nazada.asd.nas ugye 
			if (o1 != null && o2 != null && !o1.equals(o2)) {
				// ha ".id" string-gel végződik, akkor az a kisebb, hogy az id-k legelőször apply-olódjanak! 
				int result = sortKey(o1).compareTo(sortKey(o2));
				if (result != 0) {
					return result;
				}
			}
			return ObjectUtils.compare(o1, o2);
		}

		private static String sortKey(String propertyId) {
			return propertyId.endsWith(".id") ? propertyId.substring(0, propertyId.length() - 2) : propertyId;
		}
	}

	/**
	 * Összeállítja a QueryRowContext-et. Megkeresi, hogy a propertyIds vektor
	 * összetevő vektor-oszlopaihoz melyik (entity deskriptorban definiált)
	 * property tartozik és a hozzá tartozó query visszatér oszlop-nevet kiszűri
	 * - ha dinamikus mező, abból legyártja a dinamic tábla query oszlopnevét
	 * 
	 * @param entityDescriptor
	 *            Az aktuális entity deskriptor
	 * @param itemDescriptors
	 *            Az entity deskriptorban definiált deskriptor elemek
	 * @param propertyIds
	 *            Azon a propertyk amely oszlopokat látni kell
	 * @return A QueryRowContext öregbítvegyűjteménye a szükséges informácókkal
	 */
	public static QueryRow.QueryRowContext createQueryRowContext(BusinessEntityDescriptor entityDescriptor,
			Map<String, BusinessEntityDescriptorItem> itemDescriptors, Collection<String> propertyIds) {

		List<String> querySelectParameters = new ArrayList<String>();
		Map<String, Integer> queryPositionsOfPropertyIds = new HashMap<String, Integer>();
		Set<Integer> dynamicXmlPositions = new HashSet<Integer>();

		for (String propId : propertyIds) {

			// Every property id needs a descriptor item; a missing one throws NullPointerException
			// at getType().
			BusinessEntityDescriptorItem item = itemDescriptors.get(propId);

			String queryPropertyId = propId;

			// If item is dynamic field then use the predefined dynamic column
			// name from the table row
			if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType())) {
				// The multiple table could have a separator in it's name
				int lastIndex = propId.lastIndexOf('.');

				if (lastIndex == -1) {
					// The item is dynamic on the first level. For example:
					// 'partnerName'
					queryPropertyId = "dynamicFieldMap";
				} else {
					queryPropertyId = propId.substring(0, lastIndex) + "." + "dynamicFieldMap";
				}

			}

			// Find the property in the query select parameter list
			int position = querySelectParameters.indexOf(queryPropertyId);
			// Is it missing the actual parameter?
			if (position == -1) {
				// Add the parameter to the list
				querySelectParameters.add(queryPropertyId);
				position = querySelectParameters.size() - 1;
			}

			// Save the property and his column position
			queryPositionsOfPropertyIds.put(propId, position);

			// Is the parameter dynamic XML type?
			if (BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC.equals(item.getType())) {
				// Save the parameter position in set
				dynamicXmlPositions.add(position);
			}
		}

		return new QueryRow.QueryRowContext(entityDescriptor.getJavaClass(), querySelectParameters, queryPositionsOfPropertyIds,
				dynamicXmlPositions);
	}
}
