/*
 * Imports system property entities in one pass. Each property's business module is replaced with
 * an entity looked up by id through the per-load cache. Environment-specific properties whose id
 * is already among the database's environment-specific ids are left out, and new ones are reported
 * in the import result. Everything that remains is saved in a single batch.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.api.univ.UnivParameter;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.BaseEntityLoader;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.SystemPropertyEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SystemPropertyLoader extends BaseEntityLoader<SystemPropertyEntity> {

  // Cache of the BusinessModuleEntity entities already looked up, by id
  private Map<String, BusinessModuleEntity> businessModuleEntityMap = new HashMap<String, BusinessModuleEntity>();

  @Override
  public void doLoadEntities(Collection<SystemPropertyEntity> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
    // Both the manager and the module cache are reset at the start of every load, so a lookup from
    // an earlier import is never reused.
    crudManager.clear();
    businessModuleEntityMap.clear();
    Set<SystemPropertyEntity> entitiesToSave = new HashSet<SystemPropertyEntity>();

    for (SystemPropertyEntity sysProperty : entities) {
      if (sysProperty.getBusinessModule() != null) {
        String moduleId = sysProperty.getBusinessModule().getId();
        // The imported module is only used for its id; the map is passed along so a module id
        // shared by many properties is resolved once per load.
        sysProperty.setBusinessModule(EntityLoaderUtil.getAuditedEntity(BusinessModuleEntity.class, moduleId, businessModuleEntityMap, crudManager));
      }
      // Boolean.TRUE.equals treats a null flag as not environment-specific, so such properties are
      // always saved.
      if (Boolean.TRUE.equals(sysProperty.getEnvironmentSpecific())) {
        // The database copy wins: an environment-specific property that already exists keeps its
        // local value and is not overwritten.
        if (loadContext.getEnvironmentSpecificSystemPropIdsInDataBase().contains(sysProperty.getId())) {
          // Environment specific so skip this SystemProperty.
          continue;
        } else {
          // The message argument is section and reference name joined by a slash, for example
          // section "mail" and name "host" give "mail/host".
          importResult.getMessages().add(new UnivParameter("wdp/newEnvSpecSystemPropertyLoadInfo", new Object[]{ sysProperty.getSection() + "/" + sysProperty.getReferenceName() }));
        }
      }
      entitiesToSave.add(sysProperty);
    }
    // An import with no savable properties makes no save call at all.
    if (!entitiesToSave.isEmpty()) {
      crudManager.saveBatch(entitiesToSave, mec);
    }
  }

  @Override
  public Class<SystemPropertyEntity> getEntityClass() {
    return SystemPropertyEntity.class;
  }

  @Override
  public int getPriority() {
    return 0;
  }
}
