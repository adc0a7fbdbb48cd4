/*
 * Turns rows of an item CSV into new BusinessEntityDescriptorItem entities attached to an existing
 * descriptor, and turns an item back into a row for export. The constructor asks the
 * BusinessEntityManager for the items of every given descriptor and keeps their ids, and
 * handleLine skips rows with those ids. writeHeaderLine and writeLine share the 13-column order
 * that handleLine reads, with booleans written as "1" or "0".
 */
package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusinessEntityDescriptorItemCsvProcessor extends CsvProcessor implements CsvExportable<BusinessEntityDescriptorItem> {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEntityDescriptorItemCsvProcessor.class);
    private final CrudManager crudManager;

    /**
     * Ids of all items belonging to the descriptors given at construction; null when the
     * constructor gets a null descriptor collection.
     */
    private Set<String> loadedItems;

    public BusinessEntityDescriptorItemCsvProcessor(BusinessModuleEntity businessModuleEntity,
            Collection<BusinessEntityDescriptor> businessEntityDescriptors, CrudManager crudManager,
            BusinessEntityManager businessEntityManager) {
        super(BusinessEntityDescriptorItem.class, businessModuleEntity);
        this.crudManager = crudManager;
        if(businessEntityDescriptors != null) {
            loadedItems = new HashSet<String>();
            for(BusinessEntityDescriptor bed : businessEntityDescriptors) {
                for(BusinessEntityDescriptorItem bedi : businessEntityManager.getBusinessEntityItems(bed.getId())) {
                    loadedItems.add(bedi.getId());
                }
            }
        }
    }

    @Override
    public void handleLine(String[] line) {
        String id = line[0];
        // An item that already exists under one of the given descriptors is left untouched.
        if(loadedItems.contains(id)) {
            return;
        }

        BusinessEntityDescriptorItem item = new BusinessEntityDescriptorItem();
        item.setId(id);
        item.setState(DefaultStateMachine.Status.CREATED.name());

        item.setDefaultValue(line[1]);
        // Boolean columns count as true only for the exact string "1".
        item.setEditable("1".equals(line[2]));
        item.setFieldTypeXml(line[3]);
        // The hint univ is set only for a non-empty column, so an empty cell leaves the entity's
        // default.
        if(!StringUtils.isEmpty(line[4])) {
            item.setHintUniv(line[4]);
        }
        item.setMandatory("1".equals(line[5]));
        item.setReferenceName(line[6]);

        // A missing display name univ falls back to "wdp/displayName_missing" and logs a warning
        // instead of dropping the row.
        if(StringUtils.isEmpty(line[7])) {
            item.setDisplayNameUniv("wdp/displayName_missing");
            logger.warn("The display name univ of entity descriptor item '{}' is missing!", item.getId());
        }
        else {
            item.setDisplayNameUniv(line[7]);
        }

        item.setDbMandatory("1".equals(line[8]));
        item.setFieldType(line[9]);
        // The type column must hold an exact BusinessEntityItemType constant name, or valueOf
        // throws IllegalArgumentException.
        item.setType(BusinessEntityDescriptorItem.BusinessEntityItemType.valueOf(line[10]));
        item.setConfigurable("1".equals(line[11]));

        // Column 12 is the id of the owning descriptor, so that descriptor must already be saved,
        // for example by loading the descriptor CSV first.
        BusinessEntityDescriptor bed = crudManager.find(BusinessEntityDescriptor.class, line[12]);
        item.setBusinessEntityDescriptor(bed);
        if(bed == null)
            logger.warn("BusinessEntityDescriptor (" + line[12] + ") not found for item " + id);
        // After the warning, the assertion stops the row when the descriptor was not found, so the
        // item is not saved without an owner.
        Assert.notNull(item.getBusinessEntityDescriptor(),
                "BusinessEntityDescriptor (" + line[12] + ") not found for item: " + id);

        crudManager.save((AuditedEntity) item, executionContext);
    }

    @Override
    public String[] writeHeaderLine() {
        return new String[]{"ID", "DEFAULTVALUE", "EDITABLE", "INPUT_TYPE_PARAMETER", "FK_HINT_UNIV", "MANDATORY",
                "REFERENCE_NAME", "DISPLAY_NAME_UNIV", "DB_MANDATORY", "FIELD_TYPE", "TYPE", "CONFIGURABLE",
                "FK_BUSINESS_ENTITY"};
    }

    @Override
    public String[] writeLine(BusinessEntityDescriptorItem item) {
        // A null dbMandatory is written as "0"; the owning descriptor's id goes in the last
        // column.
        return new String[]{item.getId(), item.getDefaultValue(), item.getEditable() ? "1" : "0", item.getFieldTypeXml(), item.getHintUniv(),
                item.getMandatory() ? "1" : "0", item.getReferenceName(), item.getDisplayNameUniv(),
                item.getDbMandatory() == null ? "0" : (item.getDbMandatory() ? "1" : "0"), item.getFieldType().toString(),
                item.getType().toString(), item.getConfigurable() ? "1" : "0", item.getBusinessEntityDescriptor().getId()
        };
    }
}
