/*
 * Static helpers for the configuration check. They build admin view links for audited entities,
 * collect field names along a dotted relation path through business entity descriptors, and
 * extract the text between simple XML tags. The BusinessEntityManager is looked up once at class
 * initialisation and shared.
 */
package hu.pridatra.webdp.ejb.configcheck;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.ReflectionUtils;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {
    private static BusinessEntityManager entityManager = EJBHelper.getInstance().getEjb(BusinessEntityManager.class);

    /**
     * Links have the form admin/<descriptor id>/entity/<entity id>. An unsaved descriptor item
     * falls back to the link of its owning descriptor, and any other unsaved entity gets null.
     */
    public static String generateViewLink(AuditedEntity<?> entity) {
        if (entity.getId() == null) {
            if (entity instanceof BusinessEntityDescriptorItem) {
                BusinessEntityDescriptor descriptor = ((BusinessEntityDescriptorItem) entity).getBusinessEntityDescriptor();
                return generateViewLink((AuditedEntity) descriptor);
            } else {
                return null;
            }
        }
        return "admin/" + entity.getBusinessEntityDescriptorId() + "/entity/" + entity.getId();
    }

    /**
     * Walks the dotted path one segment at a time. Each segment before a dot selects the relation
     * item with that reference name and recurses into the target descriptor with the rest of the
     * path. At the last segment its text is not matched; instead every dynamic item and every item
     * backed by a Java field of the descriptor's class is added. For example, "address.city"
     * follows the address relation and adds all eligible field names of its target. Names are
     * appended without deduplication.
     */
    public static void collectOwnerEntityFields(String actualField, BusinessEntityDescriptor actualDescriptor, List<String> resultFields) {
        Set<BusinessEntityDescriptorItem> actualItems = entityManager.getBusinessEntityItems(actualDescriptor.getId());

        int pointPos = actualField.indexOf(".");
        if (pointPos == -1) {
            for (BusinessEntityDescriptorItem item : actualItems) {
                if (item.getType() == BusinessEntityDescriptorItem.BusinessEntityItemType.DYNAMIC) {
                    resultFields.add(item.getReferenceName());
                } else if (ReflectionUtils.containsField(actualDescriptor.getJavaClass(), item.getReferenceName())) {
                    resultFields.add(item.getReferenceName());
                }
            }
        } else {
            String referenceName = actualField.substring(0, pointPos);
            // A trailing dot, as in "address.", leaves an empty path, which is then handled as the
            // last segment.
            String associationPath = pointPos == (actualField.length() - 1) ? "" : actualField.substring(pointPos + 1, actualField.length());

            for (BusinessEntityDescriptorItem item : actualItems) {
                if (item.getReferenceName().equals(referenceName) && item.getDescriptor() instanceof RelationFieldDescriptor) {
                    RelationFieldDescriptor rfd = (RelationFieldDescriptor) item.getDescriptor();
                    BusinessEntityDescriptor assocEntityDescriptor = entityManager.getBusinessEntityById(rfd.getTargetBusinessEntityId());
                    collectOwnerEntityFields(associationPath, assocEntityDescriptor, resultFields);
                }
            }
        }
    }

    /**
     * Returns the content of each <tag>...</tag> pair in order, but only when that content is word
     * characters and dots. For tag field, "<field>a.b</field><field>c d</field>" yields [a.b]. A
     * null source yields an empty list. The tag text goes into the pattern unquoted.
     */
    public static List<String> getXmlContentOfTag(String tag, String source) {
        List<String> result = Lists.newArrayList();
        if (source != null) {
            Matcher matcher = Pattern.compile("<" + tag + ">([\\w.]+)</" + tag + ">").matcher(source);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }
        }
        return result;
    }
}
