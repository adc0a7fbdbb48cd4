/*
 * Replaces a highlighter component's value format rule from the imported data with the RuleEntity
 * that the inherited getModuleSpecificEntity returns for the same id. The class getters give the
 * base loader the loaded type and the rule type used for that lookup.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.component.HighlighterComponentEntity;
import hu.pridatra.webdp.model.rule.RuleEntity;

public class HighlighterComponentEntityLoader extends ModuleSpecificEntityHolderLoader<HighlighterComponentEntity, RuleEntity> {

	@Override
	public void setModuleSpecificEntity(HighlighterComponentEntity entity) {
		// A highlighter without a value format rule keeps null and no lookup is made.
		if (entity.getValueFormatRule() != null) {
			entity.setValueFormatRule(getModuleSpecificEntity(entity.getValueFormatRule().getId()));
		}
	}

	@Override
	public Class<RuleEntity> getModuleSpecificEntityClass() {
		return RuleEntity.class;
	}

	@Override
	public Class<HighlighterComponentEntity> getEntityClass() {
		return HighlighterComponentEntity.class;
	}
}
