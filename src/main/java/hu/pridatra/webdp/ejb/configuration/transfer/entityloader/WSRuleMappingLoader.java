/*
 * Imports WSRuleMapping entities, replacing each mapping's web-service rule, when present, with
 * the RuleEntity that the inherited getAuditedEntity resolves from the rule's id.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.AuditedEntityHolderLoader;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WSRuleMapping;

public class WSRuleMappingLoader extends AuditedEntityHolderLoader<WSRuleMapping, RuleEntity> {

  @Override
  public void setAuditedEntity(WSRuleMapping entity) {
    // A mapping without a rule keeps its null rule; otherwise only the imported rule's id is used
    // for the lookup.
    if (entity.getWsRule() != null) {
      entity.setWsRule(getAuditedEntity(entity.getWsRule().getId()));
    }
  }

  @Override
  public Class<RuleEntity> getAuditedEntityClass() {
    return RuleEntity.class;
  }

  @Override
  public Class<WSRuleMapping> getEntityClass() {
    return WSRuleMapping.class;
  }

  @Override
  public int getPriority() {
    return 0;
  }
}
