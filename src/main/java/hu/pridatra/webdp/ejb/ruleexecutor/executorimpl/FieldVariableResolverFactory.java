package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;

import java.util.Set;

/**
 * Class for creating instances of {@link AbstractWebdpVariableResolver}s from a {@link BusinessEntityDescriptorItem} item.
 *
 */
public final class FieldVariableResolverFactory
{
    /**
     * Private constructor to avoid instanciation.
     */
    private FieldVariableResolverFactory()
    {
    }

    /**
     * Creates a variable resolver instance, which can be used in MVEL rule expressions.
     * @param businessEntity The entity from which the current descriptor item's value is retrieved.
     * @param item The item which value is accessed by expressions.
     * @param referenceName The name of the variable.
     * @param context The rule firing context.
     * @param businessEntityManager The business entity access used by the resolver to lazy load fields.
     * @param fieldTypeProviderManager The field type provider manager which provides types for descriptor fields.
     * @return The created variable resolver.
     */
    public static EntityDescriptorItemValueResolver createFieldVariableResolver(BusinessEntityHolder businessEntity, BusinessEntityDescriptorItem item,
                                                                                String referenceName, WebdpRule.RuleFiringContext context,
                                                                                BusinessEntityManager businessEntityManager,
                                                                                FieldTypeProviderManager fieldTypeProviderManager)
    {
        // The item's field type is a String, so it is compared against the enum constant's name.
        if (FieldType.RelationField.name().equals(item.getFieldType()))
        {
            // We come here in case of relations.
            RelationFieldDescriptor relationFieldDescriptor = (RelationFieldDescriptor) item.getDescriptor();

            // A relation item without a descriptor, or with a to-many type, gets no resolver;
            // callers must handle the null return.
            if (relationFieldDescriptor != null && RelationFieldDescriptor.BusinessEntityRelationType.isToOneRelationType(relationFieldDescriptor.getRelationType()))
            {
                EntityDescriptorItemValueResolver resolver = new EntityDescriptorItemValueResolver(businessEntity, item, businessEntityManager,
                                                                                                         fieldTypeProviderManager);
                // Without a firing context the flag stays false, and assigned relation values are
                // stored as given.
                resolver.setMustFetchNewEntity(context == null ? false : mustFetchNewEntity(referenceName,
                                                                                            context.getPropertyIdsToFetch()));

                return resolver;
            }
            else
            {
                // Now we initialize only the {1:1, *:1} relations.
                return null;
            }
        }
        else if (FieldType.MultiselectCodeBaseField.name().equals(item.getFieldType()))
        {
            // Multiselect code-base fields get their own resolver subclass. All other non-relation
            // fields get the plain resolver, which never fetches.
            return new MultiselectCodeBaseFieldValueResolver(businessEntity, item, businessEntityManager,
                                                             fieldTypeProviderManager);
        }
        else
        {
            return new EntityDescriptorItemValueResolver(businessEntity, item, businessEntityManager,
                                                         fieldTypeProviderManager);
        }
    }

    /**
     * Checks if the given {@code param} should be contained in {@code propertyIdsToFetch} set.
     *
     * <p>Examples: <br>
     *      <ul>
     *          <li>fetchProperties = "adatTabla.lezarasIdopontja" and creationDate field -> false</li>
     *          <li>fetchProperties = "adatTabla.lezarasIdopontja" and adatTabla field -> true</li>
     *          <li>fetchProperties = null or "" and adatTabla field -> false</li>
     *          <li>fetchProperties = null or "" and creationDate field -> false</li>
     *      </ul>
     *  </p>
     * @param param The search parameter.
     * @param propertyIdsToFetch The set of parameters to search in.
     * @return A flag indicating, if the given {@code param} should be contained in {@code propertyIdsToFetch} set.
     */
    private static boolean mustFetchNewEntity(String param, Set<String> propertyIdsToFetch)
    {
        // A null name or a null set always yields false.
        if (param != null && propertyIdsToFetch != null)
        {
            // Exact match, e.g. "adatTabla" in {"adatTabla"} gives true.
            if (propertyIdsToFetch.contains(param))
            {
                return true;
            }

            // The trailing dot limits the prefix test to whole path segments. "adatTabla" matches
            // "adatTabla.lezarasIdopontja" but not "adatTablaX.id". Null entries in the set are
            // skipped.
            param = param + ".";

            for (String propId : propertyIdsToFetch)
            {
                if (propId != null && propId.startsWith(param))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
