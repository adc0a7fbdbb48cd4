/*
 * Replaces a page's three UI rules (default, mobile and tablet) from the imported data with the
 * RuleEntity instances that the inherited getModuleSpecificEntity returns for their ids. The class
 * getters give the base loader the loaded type and the rule type.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;

public class PageEntityLoaderEntity extends ModuleSpecificEntityHolderLoader<PageEntity, RuleEntity> {

	@Override
	public void setModuleSpecificEntity(PageEntity entity) {
		// Each rule is checked on its own, so a page may carry any mix of set and null rules.
		if (entity.getUiRule() != null) {
			entity.setUiRule(getModuleSpecificEntity(entity.getUiRule().getId()));
		}
		if (entity.getMobileUiRule() != null) {
			entity.setMobileUiRule(getModuleSpecificEntity(entity.getMobileUiRule().getId()));
		}
		if (entity.getTabletUiRule() != null) {
			entity.setTabletUiRule(getModuleSpecificEntity(entity.getTabletUiRule().getId()));
		}
	}

	@Override
	public Class<RuleEntity> getModuleSpecificEntityClass() {
		return RuleEntity.class;
	}

	@Override
	public Class<PageEntity> getEntityClass() {
		return PageEntity.class;
	}
}
