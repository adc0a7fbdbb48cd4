/*
 * Builds Join objects for canonical property ids and merges join collections by property id.
 * createJoinsFromPropertyIds asks the business entity manager for item descriptors and reduces
 * each id to the relation path it needs. It creates one LEFT join per path and upgrades top-level
 * joins to INNER when the relation is mandatory in the database, fetching missing descriptors in a
 * second batch. addNewJoins merges new joins into an existing collection, either keeping or
 * replacing those with the same property id.
 */
package hu.pridatra.webdp.api.businessentity;

import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.filter.Join;
import hu.pridatra.webdp.util.Assert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class JoinUtil {

	private JoinUtil() { /* do nothing */
	}

	/**
	 * Canonical propertyId-khoz join-okat készít.
	 */
	public static List<Join> createJoinsFromPropertyIds(
			Collection<String> propertyIds,
			BusinessEntityDescriptor entityDescriptor,
			boolean processNestedPropertiesOnly, boolean fetch,
			BusinessEntityManager businessEntityManager) {

		Assert.notNull(propertyIds, "propertyIds must be not null!");
		Assert.notNull(entityDescriptor, "entityDescriptor must be not null!");
		Assert.notNull(businessEntityManager, "businessEntityManager must be not null!");

		// Join order follows the iteration order of the descriptor HashMap, not the order of
		// propertyIds.
		List<Join> joins = new ArrayList<Join>();

		if (propertyIds != null && !propertyIds.isEmpty()) {

			// az összes szükséges item descriptort lekéri
			Map<String, BusinessEntityDescriptorItem> itemDescriptors =
				new HashMap<String, BusinessEntityDescriptorItem>(
					businessEntityManager.collectDescriptors(
						entityDescriptor, propertyIds, false).getItemDescriptors());

			Set<String> joinPropertyIds = new HashSet<String>();

			Set<String> innerJoinItemDescrIds = new HashSet<String>();
			Set<Join> innerJoinCandidates = new HashSet<Join>();

			// az összes szükséges join-t létrehozza
			for (Map.Entry<String, BusinessEntityDescriptorItem> entry : itemDescriptors
					.entrySet()) {

				String propertyId = entry.getKey();
				int lastIndex = propertyId.lastIndexOf('.');
				boolean isNested = lastIndex != -1;

				BusinessEntityDescriptorItem itemDescr = entry.getValue();

				if (processNestedPropertiesOnly && !isNested) {
					// csak a nested property-ket kell figyelembe venni
					continue;
				}

				// A nested non-relation id such as "partner.name" becomes the join path "partner",
				// whose descriptor may be absent from the map; a top-level non-relation field
				// needs no join.
				if (!FieldType.RelationField.name().equals(itemDescr.getFieldType())) {
					if (isNested) {
						// NestedField esetén a canonical propertyId
						// utolsó elemét törli, hogy legyen itemDescriptor

						propertyId = propertyId.substring(0, lastIndex);
						lastIndex = propertyId.lastIndexOf('.');
						isNested = lastIndex != -1;
						itemDescr = itemDescriptors.get(propertyId);
					} else {
						// nem relation field, és nem is nested property
						continue;
					}
				}

				// Several ids that reduce to the same path, for example "partner.name" and
				// "partner.code", yield a single join.
				if (!joinPropertyIds.contains(propertyId)) {

					Join join = new Join(propertyId, Join.JoinType.LEFT, fetch);
					joins.add(join);
					joinPropertyIds.add(propertyId);

					// Only top-level relations can become INNER, and nested paths stay LEFT. A
					// missing descriptor defers the decision to the second lookup.
					if (!isNested) {
						if (itemDescr != null) {
							if (isDbMandatoryRelation(itemDescr)) {
								join.setJoinType(Join.JoinType.INNER);
							}
						} else {
							innerJoinCandidates.add(join);
							innerJoinItemDescrIds.add(propertyId);
						}
					}
				}
			}

			// The second collectDescriptors call fetches only the deferred paths; a path still
			// without a descriptor fails the assertion.
			if (!innerJoinCandidates.isEmpty()) {

				itemDescriptors.putAll(
					businessEntityManager.collectDescriptors(
						entityDescriptor, innerJoinItemDescrIds, false).getItemDescriptors());

				for (Join join : innerJoinCandidates) {

					BusinessEntityDescriptorItem itemDescr = itemDescriptors.get(join
						.getPropertyId());
					Assert.notNull(itemDescr, "Item descriptor '" + join.getPropertyId()
						+ "' is missing!");

					if (isDbMandatoryRelation(itemDescr)) {
						join.setJoinType(Join.JoinType.INNER);
					}
				}
			}
		}

		return joins;
	}

	private static boolean isDbMandatoryRelation(BusinessEntityDescriptorItem itemDescr) {
		return FieldType.RelationField.name().equals(itemDescr.getFieldType())
					&& Boolean.TRUE.equals(itemDescr.getDbMandatory());
	}

	/**
	 * Hozzáadja a {@code newJoins} elemeit a {@code joins} kollekcióhoz. Ha már van azonos
	 * propertyId-jú join, akkor {@code overrideWithNewJoin} esetén lecseréli az újra,
	 * egyébként a régit megtartja.
	 */
	public static void addNewJoins(Collection<Join> joins, Collection<Join> newJoins,
			boolean overrideWithNewJoin) {

		// Null inputs or an empty newJoins leave joins unchanged.
		if (joins == null || newJoins == null || newJoins.isEmpty()) {
			return;
		}

		// When joins is empty, every new join is added as is, duplicates included.
		if (joins.isEmpty()) {
			joins.addAll(newJoins);
		} else {
			Set<Join> toRemove = new HashSet<Join>();
			Set<Join> toAdd = new HashSet<Join>();

			// Each new join is matched by property id against the existing joins only, by a linear
			// scan, so two new joins with the same id are not compared to each other.
			for (Join newJoin : newJoins) {
				Join oldJoin = null;
				for (Join join : joins) {
					if (newJoin.getPropertyId().equals(join.getPropertyId())) {
						oldJoin = join;
						break;
					}
				}

				if (oldJoin == null) {
					toAdd.add(newJoin);
				} else if (overrideWithNewJoin) {
					toRemove.add(oldJoin);
					toAdd.add(newJoin);
				}
			}
			// Removal runs before adding, so a replaced join is swapped for the new one instead of
			// both staying. Without override, the old join stays and the new one is dropped.
			joins.removeAll(toRemove);
			joins.addAll(toAdd);
		}
	}

}
