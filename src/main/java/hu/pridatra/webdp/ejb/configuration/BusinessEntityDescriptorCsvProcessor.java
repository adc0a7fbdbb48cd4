/*
 * Turns each row of a descriptor CSV into a new BusinessEntityDescriptor and saves it, and turns a
 * descriptor back into a row for export. The constructor collects the ids of descriptors already
 * present, and handleLine skips rows with those ids, so each row only adds descriptors not yet
 * known. handleLine and writeLine use the same 21-column order that writeHeaderLine names, so
 * exported files can be read back in. Booleans travel as "1" or "0".
 */
package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessEntityDescriptorCsvProcessor extends CsvProcessor implements CsvExportable<BusinessEntityDescriptor> {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityDescriptorCsvProcessor.class);
    private final CrudManager crudManager;

    /**
     * Ids of descriptors passed to the constructor; stays null when the constructor gets a null
     * collection, as the exporter does when it only writes rows.
     */
    private Set<String> loadedBusinessEntityDescriptors;

    public BusinessEntityDescriptorCsvProcessor(BusinessModuleEntity businessModuleEntity,
            Collection<BusinessEntityDescriptor> businessEntityDescriptors, CrudManager crudManager) {
        super(BusinessEntityDescriptor.class, businessModuleEntity);
        this.crudManager = crudManager;
        if(businessEntityDescriptors != null) {
            loadedBusinessEntityDescriptors = new HashSet<String>();
            for(BusinessEntityDescriptor bed : businessEntityDescriptors) {
                loadedBusinessEntityDescriptors.add(bed.getId());
            }
        }
    }

    @Override
    public void handleLine(String[] line) {

        String id = line[0];
        // Rows whose id matches a descriptor given at construction are ignored, so an existing
        // descriptor is never overwritten from the file.
        if(loadedBusinessEntityDescriptors.contains(id)) {
            return;
        }

        BusinessEntityDescriptor bed = new BusinessEntityDescriptor();
        bed.setId(id);
        // Column 2 holds custom field 10, not field 2, matching the CUSTOM_FIELD1, CUSTOM_FIELD10,
        // CUSTOM_FIELD2 order of the header.
        bed.setCustomField1(line[1]);
        bed.setCustomField10(line[2]);
        bed.setCustomField2(line[3]);
        bed.setCustomField3(line[4]);
        bed.setCustomField4(line[5]);
        bed.setCustomField5(line[6]);
        bed.setCustomField6(line[7]);
        bed.setCustomField7(line[8]);
        bed.setCustomField8(line[9]);
        bed.setCustomField9(line[10]);
        if(!StringUtils.isEmpty(line[11])) {
            bed.setDescription(line[11]);
        }
        // Only the exact string "1" gives true; "0", "true", an empty string or null all give
        // false.
        bed.setDynamicFieldCapable("1".equals(line[12]));
        bed.setJavaType(line[13]);
        bed.setReferenceName(line[14]);
        // An empty display name univ column is replaced by the shared "wdp/displayName_missing"
        // key, and a warning is logged, so the row is still saved.
        if(StringUtils.isEmpty(line[15])) {
            bed.setDisplayNameUniv("wdp/displayName_missing");
            logger.warn("The display name univ of entity descriptor '{}' is missing!", bed.getId());
        }
        else {
            bed.setDisplayNameUniv(line[15]);
        }
        bed.setSystemEntity("1".equals(line[16]));
        // Enum.valueOf needs the exact constant name and throws IllegalArgumentException for any
        // other text.
        bed.setType(BusinessEntityDescriptor.BusinessEntityType.valueOf(line[17]));
        // Every imported descriptor starts in state CREATED, whatever the source had.
        bed.setState(DefaultStateMachine.Status.CREATED.name());

        String businessModuleId = line[18];
        Assert.notNull(businessModuleId, "BusinessModule ID is required for businessEntityDescriptor.");
        bed.setBusinessModuleEntity(crudManager.find(BusinessModuleEntity.class, businessModuleId));
        bed.setParent(crudManager.find(BusinessEntityDescriptor.class, line[19]));

        // Column 20 is optional, so 20-column files still load; when it is missing or empty,
        // setActive is not called.
        if(line.length > 20 && !StringUtils.isEmpty(line[20])) {
            bed.setActive("1".equals(line[20]));
        }

        crudManager.save((AuditedEntity) bed, executionContext);
    }

    @Override
    public String[] writeHeaderLine() {
        return new String[]{"ID", "CUSTOM_FIELD1", "CUSTOM_FIELD10", "CUSTOM_FIELD2", "CUSTOM_FIELD3",
                "CUSTOM_FIELD4", "CUSTOM_FIELD5", "CUSTOM_FIELD6", "CUSTOM_FIELD7", "CUSTOM_FIELD8", "CUSTOM_FIELD9",
                "DESCRIPTION_UNIV", "DYNAMICFIELDCAPABLE", "JAVA_TYPE", "REFERENCE_NAME", "DISPLAY_NAME_UNIV",
                "SYSTEM_ENTITY", "TYPE", "BUSINESS_MODULE_ENTITY", "FK_PARENT_ID", "ACTIVE"};
    }

    @Override
    public String[] writeLine(BusinessEntityDescriptor bed) {
        // Null systemEntity is written as "0" and a missing parent as an empty string, so the row
        // keeps all 21 columns in header order.
        return new String[]{bed.getId(), bed.getCustomField1(), bed.getCustomField10(), bed.getCustomField2(), bed.getCustomField3(),
                bed.getCustomField4(), bed.getCustomField5(), bed.getCustomField6(), bed.getCustomField7(), bed.getCustomField8(),
                bed.getCustomField9(), bed.getDescription(), bed.getDynamicFieldCapable() ? "1" : "0", bed.getJavaType(),
                bed.getReferenceName(), bed.getNameUniv(), bed.getSystemEntity() == null ? "0" : (bed.getSystemEntity() ? "1" : "0"),
                bed.getType().toString(), bed.getBusinessModuleEntity().getId(), bed.getParent() == null ? "" : bed.getParent().getId(),
                (bed.getActive() ? "1" : "0")
        };
    }
}
