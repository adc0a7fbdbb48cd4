/*
 * Creates and saves a BusinessModuleEntity from each CSV row: id, reference name, display name
 * univ, description and an optional icon key. After each save it records the display name univ, so
 * after loading, getModuleUniv returns the value from the last row handled, or null if there was
 * none.
 */
package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.api.businessmodule.BusinessModuleManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;

public class BusinessModuleCsvProcessor extends CsvProcessor {

    private String moduleUniv;
    private final BusinessModuleManager moduleManager;
    private final CrudManager crudManager;

    public BusinessModuleCsvProcessor(BusinessModuleEntity businessModuleEntity, BusinessModuleManager moduleManager,
            CrudManager crudManager) {

        super(BusinessModuleEntity.class, businessModuleEntity);
        this.moduleManager = moduleManager;
        this.crudManager = crudManager;
    }

    @Override
    public void handleLine(String[] line) {
        BusinessModuleEntity bm = new BusinessModuleEntity();

        bm.setId(line[0]);
        bm.setReferenceName(line[1]);
        bm.setDisplayNameUniv(line[2]);

        // Description and icon key are set only when present; column 4 may be missing entirely.
        if(line[3] != null) {
            bm.setDescription(line[3]);
        }

        if(line.length > 4 && line[4] != null) {
            bm.setIconKey(line[4]);
        }

        // A fresh entity with no state is given CREATED before saving.
        if(bm.getState() == null) {
            bm.setState(DefaultStateMachine.Status.CREATED.name());
        }

        crudManager.save((AuditedEntity) bm, executionContext);
        moduleUniv = bm.getDisplayNameUniv();
    }

    /**
     * Valid only after handleLine has run.
     */
    public String getModuleUniv() {
        return moduleUniv;
    }
}
