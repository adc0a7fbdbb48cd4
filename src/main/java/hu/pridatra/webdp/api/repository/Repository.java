package hu.pridatra.webdp.api.repository;

import hu.pridatra.webdp.api.univ.UniversalLanguageProperties;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.CodeBase;
import hu.pridatra.webdp.model.CodeElement;
import hu.pridatra.webdp.model.EntityFilterEntity;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.model.authorization.ModuleRole;
import hu.pridatra.webdp.model.authorization.Right;
import hu.pridatra.webdp.model.authorization.RoleAssignment;
import hu.pridatra.webdp.model.authorization.RoleCondition;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.component.progressbar.ProgressBarEntity;
import hu.pridatra.webdp.model.component.spreadsheet.SpreadsheetTemplateTransferEntity;
import hu.pridatra.webdp.model.event.EventDescriptor;
import hu.pridatra.webdp.model.rule.RuleEntity;
import hu.pridatra.webdp.model.rule.WSRuleMapping;
import hu.pridatra.webdp.model.statemachine.StateMachineEntity;
import hu.pridatra.webdp.model.statemachine.TransitionConfigurationEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Repository API methods
 */
public interface Repository {


    /**
     * Returns an object by it's primary key from the repository.
     *
     * @param type  the type of the object
     * @param objId the primary key
     */
    public <ID extends Serializable, E extends AuditedEntity<ID>> E findById(final Class<E> type, final ID objId);


    /**
     * Returns a value of a universal
     *
     * @param univName universal name
     * @param langCode language code
     */
    public String getUnivValueByLang(UniversalLanguage univName, final String langCode);


    /**
     * Returns a universal biz entity by it's id
     *
     * @param univId univ id
     */
    public UniversalLanguage getUnivById(final String univId);

    /**
     * Returns all available language for the system
     */
    public List<UniversalLanguageProperties> getLanguages();

    /**
     * Returns the universal language entries that belong to the given business module.
     */
    public List<UniversalLanguage> getUnivsForModule(final BusinessModuleEntity bme);

    /**
     * Returns TransitionConfigurations for the given {@link BusinessEntityDescriptor}
     *
     * @return A collection of TransitionConfigurations
     */
    public Collection<TransitionConfigurationEntity> getTransitionConfigurations(BusinessEntityDescriptor be);


    /**
     * Returns all {@link BusinessEntityDescriptor}s for a {@link BusinessModuleEntity}
     */
    public List<BusinessEntityDescriptor> getBusinessEntityDescriptorsForModule(BusinessModuleEntity bme);

    /**
     * Returns children {@link BusinessEntityDescriptor}s for the given parent one
     *
     * @return a list of child {@link BusinessEntityDescriptor}s
     */
    public List<BusinessEntityDescriptor> getChildBusinessEntities(BusinessEntityDescriptor parent);

    /**
     * Returns all code bases for a business module
     *
     * @return a list of code bases
     */

    public List<CodeBase> findAllCodeBaseByBusinessModule(BusinessModuleEntity module);

    /**
     * Returns all persistent (not removed) code bases for a business module
     */
    public List<CodeBase> findAllPersistentCodeBaseByBusinessModule(BusinessModuleEntity module);


    /**
     * Returns a code base by id
     *
     * @return the code base
     */
    public CodeBase getCodeBaseById(String id);

    /**
     * Returns all business entity items to a descriptor
     *
     * @return a set of items
     */
    public Set<BusinessEntityDescriptorItem> getBusinessEntityItems(BusinessEntityDescriptor descriptor);

    /**
     * Returns all persistent (not removed) business entity items to a descriptor
     *
     * @return a list of items
     */
    public List<BusinessEntityDescriptorItem> getPersistentBusinessEntityItems(BusinessEntityDescriptor descriptor);

    /**
     * Returns a page configuration by it's name
     *
     * @return the page configuration entity
     */
    public PageEntity getPageEntityByName(String name, String businessModuleKey);

    /**
     * Returns the active pages for a {@link BusinessEntityDescriptor}
     *
     * @return a list of pages
     */
    public List<PageEntity> getPagesByBusinessEntity(BusinessEntityDescriptor be);

    /**
     * Returns the active {@link ScreenComponentEntity} for a {@link BusinessEntityDescriptor}
     *
     * @return a list of components
     */
    public List<ScreenComponentEntity> getScreenComponentsByBusinessEntity(BusinessEntityDescriptor be);

    /**
     * Returns the active EntityFilters for a {@link BusinessEntityDescriptor}
     *
     * @return a list of entity filters
     */
    public List<EntityFilterEntity> getEntityFilterEntities(BusinessEntityDescriptor be);

    /**
     * Returns the active Rules for a {@link BusinessEntityDescriptor}
     *
     * @return a list of rules
     */
    public List<RuleEntity> getRulesForBusinessEntity(BusinessEntityDescriptor be);

    /**
     * Returns the WS Rule Mappings
     *
     * @return a list of ws rule mappings
     */
    public List<WSRuleMapping> getWSRuleMappings();

    /**
     * Returns the active StateMachines for a {@link BusinessEntityDescriptor}
     *
     * @return a list of state machines
     */
    public List<StateMachineEntity> getStateMachinesForBusinessEntity(BusinessEntityDescriptor be);

    /**
     * Returns all type of Progressbars for a {@link BusinessEntityDescriptor}
     *
     * @return a list of ProgressBars
     */
    public List<ProgressBarEntity> getProgressBarsForBusinessEntity(BusinessEntityDescriptor be);

    /**
     * Returns the active States for a {@link BusinessEntityDescriptor}
     *
     * @return a list of code elements
     */
    public List<CodeElement> getStateEntitiesForBusinessEntity(BusinessEntityDescriptor be);

    /**
     * @param module The module, where the searched SystemProperty exists.
     * @return The list of SystempropertyEntity
     */
    public List<SystemPropertyEntity> getAllSystemPropertyForBusinessModule(BusinessModuleEntity module);

    /**
     * @param ece The EditComponentEntity, which is the base of the searched configurations.
     * @return The list of editcompnentconfiguration
     */
    public List<EditComponentConfigurationEntity> getEditComponentConfigurations(EditComponentEntity ece);


    /**
     * @return List of all transformed menuitems
     */
    public List<MenuItem> getAllMenuItem();

    /**
     * @return List of all BusinessModuleEntites
     */
    public List<BusinessModuleEntity> getAllBusinessModule();

    /**
     * @return List of all IconEntity
     */
    public List<IconEntity> getAllIcon();

    /**
     * @return List of spreadsheet
     */
    public List<SpreadsheetTemplateTransferEntity> collectSpreadsheetTemplateTransferEntities();

    /**
     * @return All Right belongs to the ModuleRole
     */
    public Collection<Right> getAllRightsForModuleRole(final ModuleRole moduleRole);

    /**
     * @return role assignments for a module role
     */
    public Collection<RoleAssignment> getRoleAssignmentsByModuleRole(final ModuleRole moduleRole);

    /**
     * @return all module role for a module
     */
    public Collection<ModuleRole> getModuleRoleForModule(final BusinessModuleEntity bme);

    /**
     * @return all role condition for roleAssignment
     */
    public Collection<RoleCondition> getRoleConditionsByRoleAssignment(final RoleAssignment roleAssignment);

    /**
     * @return all email patterns for the module
     */
    public Collection<?> getEmailsForModule(final BusinessModuleEntity bme);

    /**
     * @return All EventDescriptor for business module
     */
    public Collection<EventDescriptor> getAllEventDescriptor(final BusinessModuleEntity bme);


    /**
     * @return ExternalTableMapping for EntityDescriptor
     */
    public Collection<?> getDynamicEntityMappingForBusinessEntity(BusinessEntityDescriptor be);

    /**
     * Drops whatever the implementation caches. Later calls read through to the backing store
     * again.
     */
    public void resetCache();
}
