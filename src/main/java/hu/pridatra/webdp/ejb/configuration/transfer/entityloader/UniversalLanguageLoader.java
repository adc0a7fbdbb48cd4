/*
 * Imports UniversalLanguage entities, replacing each one's business module, when present, with the
 * BusinessModuleEntity that the inherited getAuditedEntity resolves from the module's id.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.UniversalLanguage;

public class UniversalLanguageLoader extends AuditedEntityHolderLoader<UniversalLanguage, BusinessModuleEntity> {

  @Override
  public void setAuditedEntity(UniversalLanguage entity) {
    // A language without a module is saved with a null module rather than being rejected.
    if (entity.getModule() != null) {
      entity.setModule(getAuditedEntity(entity.getModule().getId()));
    }

  }

  @Override
  public Class<BusinessModuleEntity> getAuditedEntityClass() {
    return BusinessModuleEntity.class;
  }

  @Override
  public Class<UniversalLanguage> getEntityClass() {
    return UniversalLanguage.class;
  }

  @Override
  public int getPriority() {
    return 0;
  }
}
