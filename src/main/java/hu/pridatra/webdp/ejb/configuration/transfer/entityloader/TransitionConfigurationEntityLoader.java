/*
 * Prepares transition configurations for import and hands them to the inherited module-specific
 * loader. doLoadEntities resets the two lookup caches and empties every configuration's
 * post-function collection before delegating. setModuleSpecificEntity swaps each referenced
 * precondition, page-choose rule and event precondition for a RuleEntity obtained by id through
 * getModuleSpecificEntity. The same method swaps the event descriptor and state machine for
 * entities fetched through EntityLoaderUtil with this class's own id-keyed caches. References that
 * are null stay null.
 */
package hu.pridatra.webdp.ejb.configuration.transfer.entityloader;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.configuration.transfer.ConfigImportResult;
import hu.pridatra.webdp.api.configuration.transfer.ConfigurationLoadContext;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.EntityLoaderUtil;
import hu.pridatra.webdp.ejb.configuration.transfer.entityloader.baseloaders.ModuleSpecificEntityHolderLoader;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TransitionConfigurationEntityLoader extends ModuleSpecificEntityHolderLoader<TransitionConfigurationEntity, RuleEntity> {

  /**
   * Id-keyed caches for event descriptors and state machines; they are cleared at the start of
   * each load, so they live for one import only.
   */
  private final Map<String, EventDescriptor> eventDescriptorMap = new HashMap<String, EventDescriptor>();
  private final Map<String, StateMachineEntity> stateMachineEntityMap = new HashMap<String, StateMachineEntity>();

  @Override
  public void doLoadEntities(Collection<TransitionConfigurationEntity> entities, MethodExecutionContext mec, ConfigurationLoadContext loadContext, ConfigImportResult importResult) {
    eventDescriptorMap.clear();
    stateMachineEntityMap.clear();
    // Post functions are dropped from every incoming configuration before the inherited load runs,
    // so none are carried into it.
    entities.forEach(tc -> tc.getPostFunctions().clear());
    super.doLoadEntities(entities, mec, loadContext, importResult);
  }

  @Override
  public void setModuleSpecificEntity(TransitionConfigurationEntity entity) {
    // The three rule references share one lookup, typed by getModuleSpecificEntityClass as
    // RuleEntity; only the id of the imported reference is used.
    if (entity.getPreCondition() != null) {
      entity.setPreCondition(getModuleSpecificEntity(entity.getPreCondition().getId()));
    }
    if (entity.getPageChooseRule() != null) {
      entity.setPageChooseRule(getModuleSpecificEntity(entity.getPageChooseRule().getId()));
    }
    if (entity.getEventPreCondition() != null) {
      entity.setEventPreCondition(getModuleSpecificEntity(entity.getEventPreCondition().getId()));
    }
    if (entity.getEventDescriptor() != null) {
      // Event descriptors and state machines are not rules, so they bypass getModuleSpecificEntity
      // and are resolved with EntityLoaderUtil and the caches above.
      entity.setEventDescriptor(EntityLoaderUtil.getAuditedEntity(EventDescriptor.class, entity.getEventDescriptor().getId(), eventDescriptorMap, crudManager));
    }
    if (entity.getStateMachineEntity() != null) {
      entity.setStateMachineEntity(EntityLoaderUtil.getAuditedEntity(StateMachineEntity.class, entity.getStateMachineEntity().getId(), stateMachineEntityMap, crudManager));
    }
  }

  @Override
  public Class<RuleEntity> getModuleSpecificEntityClass() {
    return RuleEntity.class;
  }

  @Override
  public Class<TransitionConfigurationEntity> getEntityClass() {
    return TransitionConfigurationEntity.class;
  }

}
