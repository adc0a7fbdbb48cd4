/*
 * Maps between entity descriptors and the zip entry file names used for export and import, and
 * builds and parses CSV header labels. getFileName and getEntityDescriptorToFileName are inverses:
 * the file name "{module id}-{reference name}.{extension}" corresponds to the descriptor id
 * "{module id}/{reference name}". A header column holds the property id followed by " (display
 * name, type name)", and getPropertyIdFromCsvHeaderColumn recovers the part before " (".
 */
package hu.pridatra.webdp.ejb.businessentityimport;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.util.StringUtils;

public class BusinessEntityImportUtil {

    private BusinessEntityImportUtil() {
    }

    public static String getFileName(BusinessEntityDescriptor entityDescriptor, BusinessEntityExportType exportType) {
        return entityDescriptor.getBusinessModuleEntity().getId() + "-" + entityDescriptor.getReferenceName() + "." + exportType.getFileExtension();
    }

    /**
     * With extension "csv", "mod-Order.csv" gives "mod/Order". The name must split into exactly
     * two non-empty parts, so "my-mod-Order.csv" (three parts) and "mod-.csv" are rejected; a
     * module id or reference name containing '-' cannot round-trip.
     */
    private static String getEntityDescriptorIdFromFileName(String fileName, BusinessEntityExportType importType) {
        if (!fileName.endsWith("." + importType.getFileExtension())) {
            throw new BusinessEntityImportException("File name '" + fileName + "' must end with '." + importType.getFileExtension() + "'!");
        }
        String[] ids = fileName.substring(0, fileName.length() - importType.getFileExtension().length() - 1).split("-");
        if (ids != null && ids.length == 2 && !StringUtils.isEmpty(ids[0]) && !StringUtils.isEmpty(ids[1])) {
            return ids[0] + "/" + ids[1];
        }

        throw new BusinessEntityImportException("Bad file name '" + fileName + "'! The expected file name format is '{module id}-{entity descriptor reference name}."
                + importType.getFileExtension() + "'!");
    }

    /**
     * A well-formed name whose descriptor cannot be found is reported together with the file name
     * instead of returning null.
     */
    public static BusinessEntityDescriptor getEntityDescriptorToFileName(String fileName, BusinessEntityExportType importType, BusinessEntityManager entityManager) {
        final String entityDescriptorId = getEntityDescriptorIdFromFileName(fileName, importType);
        final BusinessEntityDescriptor entityDescriptor = entityManager.getBusinessEntityById(entityDescriptorId);
        if (entityDescriptor == null) {
            throw new BusinessEntityImportException("Entity descriptor '" + entityDescriptorId + "' not found for file '" + fileName
                    + "'! The entity descriptor was probably deleted or the file name is bad. The expected file name format is '{module id}-{entity descriptor reference name}."
                    + importType.getFileExtension() + "'.");
        }

        return entityDescriptor;
    }

    /**
     * For example, property "name" with display name "Name" and type label "Text" gives "name
     * (Name, Text)", and an empty display name gives "name (Text)".
     */
    public static String createCsvHeaderColumn(String propertyId, BusinessEntityDescriptorItem item, UniversalLanguageManager univManager,
            FieldTypeProviderManager fieldTypeProviderManager, String languageCode) {
        String displayName = univManager.getValue(item.getDisplayNameUniv(), languageCode);
        return propertyId + " (" + (StringUtils.isEmpty(displayName) ? "" : displayName + ", ")
                + univManager.getValue(fieldTypeProviderManager.getUniversalLanguageId(item.getFieldType()), languageCode) + ")";
    }

    /**
     * The label is trimmed and cut at the first " (", so "name (Name, Text)" gives "name" and a
     * header without " (" is returned whole.
     */
    public static String getPropertyIdFromCsvHeaderColumn(String headerColumn) {
        headerColumn = headerColumn.trim();
        int index = headerColumn.indexOf(" (");
        return index == -1 ? headerColumn : headerColumn.substring(0, index);
    }

}
