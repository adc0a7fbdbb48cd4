package hu.pridatra.webdp.api.screencomponentmanagement;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.suggestion.Suggester;
import hu.pridatra.webdp.cache.CachingManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.component.ComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationEntity;
import hu.pridatra.webdp.model.component.EditComponentConfigurationItemEntity;
import hu.pridatra.webdp.model.component.EditComponentEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.util.ejb.Cacheable;

import java.util.List;

/**
 * This class is used to manage the screen components and the component configurations. It provides the interface for
 * the editor and also for the runtime classes.
 */
public interface ScreenComponentManagerRemote extends CachingManager, Suggester {

    /**
     * Save the given component.
     *
     * @param screenComponent the given screen component.
     * @param context         the current execution context
     *
     * @return the saved component
     */
    <T extends ScreenComponentEntity<?>> T saveScreenComponent(T screenComponent, MethodExecutionContext context);

    /**
     * Return with the screen component with the given id.
     *
     * @param screenComponentId the id of the ScreenComponent
     * @param <T>               the specific type of the result
     *
     * @return the selected ScreenComponent
     */
    @Cacheable
    <T extends ScreenComponentEntity> T getScreenComponentById(String screenComponentId, Class<T> screenComponentType);

    /**
     * Return with the screen component with the given id.
     *
     * @param screenComponentId the id of the ScreenComponent
     * @param <T>               the specific type of the result
     *
     * @return the selected ScreenComponent
     */
    <T extends ScreenComponentEntity> T getScreenComponentById(String screenComponentId, Class<T> screenComponentType, boolean emEnabled);

    /**
     * Retreive the screen component with the given id for the smart builder. This function does not calls the {@link ScreenComponentEntity#afterLoad()}
     * method.
     *
     * @param componentId       the id of the screen component
     * @param screenComponentId the component class of the screen component. Maybe we cannot use this argument
     *
     * @return the loaded screen component.
     */
    <T extends ScreenComponentEntity<?>> T getScreenComponentToSmartBuilder(String componentId, Class<T> screenComponentId);

    /**
     * Return with all screen component stored in the database.
     *
     * @return the list of all screen component.
     */
    List<ScreenComponentEntity> getAllScreenComponents();

    /**
     * Return with all screen components that belongs to the given entity.
     *
     * @param businessEntityDescriptor the descriptor of the business entity
     *
     * @return the list of screen components.
     */
    List<ScreenComponentEntity> getScreenComponentsForBusinessEntity(BusinessEntityDescriptor businessEntityDescriptor, boolean calledFromEditor);

    /**
     * Return with all screen components that belongs to the given entity respecting the authorization for the given user.
     *
     * @param userId                   the authorized user id
     * @param businessEntityDescriptor the descriptor of the business entity
     *
     * @return the list of screen components.
     */
    List<ScreenComponentEntity> getAuthorizedScreenComponentsForBusinessEntity(Long userId, BusinessEntityDescriptor businessEntityDescriptor, boolean calledFromEditor);

    /**
     * Delete the given component.
     *
     * @param screenComponent the given screen component.
     * @param context         the current execution context
     */
    void deleteScreenComponent(ScreenComponentEntity<?> screenComponent, MethodExecutionContext context);

    /**
     * Save the given component configuration.
     *
     * @param configuration the given configuration.
     * @param context       the current execution context
     *
     * @return the saved configuration
     */
    <T extends ComponentConfigurationEntity<?>> T saveComponentConfiguration(T configuration, MethodExecutionContext context);

    /**
     * Delete the given component configuration.
     *
     * @param configuration the given configuration.
     * @param context       the current execution context
     */
    void deleteComponentConfiguration(ComponentConfigurationEntity<?> configuration, MethodExecutionContext context);

    /**
     * Return with the component configurations that are belongs to the given edit component.
     *
     * @param editComponent the component to search
     */
    List<EditComponentConfigurationEntity> getEditComponentConfigurations(final EditComponentEntity editComponent);

    /**
     * Return with the component configurations that are belongs to the given edit component.
     *
     * @param editComponent the component to search
     */
    List<EditComponentConfigurationEntity> getAuthorizedEditComponentConfigurations(final EditComponentEntity editComponent, final Long userId);

    /**
     * Return with the component configurations that are belongs to the given edit component.
     *
     * @param configId the id of the component configuration
     */
    EditComponentConfigurationEntity getEditComponentConfigurationWithItems(String configId);

    /**
     * Save the given edit component configuration item entity.
     *
     * @param configurationItemEntity the configuration item to save
     * @param methodExecutionContext  the current execution context
     */
    EditComponentConfigurationItemEntity saveEditComponentConfigurationItem(EditComponentConfigurationItemEntity configurationItemEntity, MethodExecutionContext methodExecutionContext);

    /**
     * Delete the given edit component configuration item entity.
     *
     * @param configurationItemEntity the configuration item to delete
     * @param methodExecutionContext  the current execution context
     */
    void deleteEditComponentConfigurationItem(EditComponentConfigurationItemEntity configurationItemEntity, MethodExecutionContext methodExecutionContext);

    /**
     * Return with the component items for the given configurations irrespective of their screen element
     *
     * @param configId the id of the configuration
     */
    List<EditComponentConfigurationItemEntity> getEditComponentConfigurationItems(String configId);

    /**
     * Return with the component items for the given configuration that belongs to the given screen element type
     *
     * @param configId the id of the configuration
     * @param entityId the id of the edit component
     */
    List<EditComponentConfigurationItemEntity> getEditComponentConfigurationItems(String configId, String entityId);

    /**
     * TODO Move this to the ComponentConfigurablan
     * Return with the configuration entity with the given configId.
     *
     * @param configId the id of the configuration
     */
    ComponentConfigurationEntity<?> getComponentConfigurationEntity(String configId);

    /**
     * TODO Move this to the ComponentConfigurablan
     * Return with the configuration entity with the given configId.
     *
     * @param configId      the id of the configuration
     * @param shallCheckEm whether the DELETED field should be checked on filtering
     */
    ComponentConfigurationEntity<?> getComponentConfigurationEntity(String configId, boolean shallCheckEm);

    /**
     * Handle the entity filter changed event. Remove the screen component and the configuration cache data related to the entity.
     *
     * @param entityId the entity with changed filter
     */
    void entityFilterChanged(String entityId);

    /**
     * Remove all components related to the given business entity. Caution this method will physically remove the components
     * from the database.
     *
     * @param businessEntityDescriptor the descriptor entity
     * @param context                  the current function execution context
     */
    void deleteComponentsByDescriptor(final BusinessEntityDescriptor businessEntityDescriptor, final MethodExecutionContext context);

    /**
     * Return with the screen component that has the necessary name for selecting in the run time classes.
     *
     * @param name              the component's related name
     * @param entityDescriptors the context entities
     * @param <T>               the component type
     */
    @Cacheable
    <T extends ScreenComponentEntity<?>> T getScreenComponentByName(String name, BusinessEntityDescriptor entityDescriptors);

    /**
     * Return with the component configuration that has the necessary name for selecting in the run time classes.
     *
     * @param name            the component's related name
     * @param parentComponent the parent component that is needed to the search
     * @param <T>             the component type
     */
    @Cacheable
    <T extends ComponentConfigurationEntity<?>> T getComponentConfigByName(String name, ScreenComponentEntity<T> parentComponent);

    /**
     * Retrives all Edit component configurations for the given businessentity descriptor, and selects the summary configuration from them.
     *
     * @param businessEntityDescriptorId - id of businessentity, whose summary component will be returned
     *
     * @return - the edit component
     */
    EditComponentEntity getSummaryComponentForBusinessEntity(String businessEntityDescriptorId);

    /**
     * Retrives all Edit component configurations for the given businessentity descriptor, and selects the quick edit configuration from them.
     *
     * @param businessEntityDescriptorId - id of businessentity, whose summary component will be returned
     *
     * @return - the edit component
     */
    EditComponentEntity getQuickEditComponent(String businessEntityDescriptorId);

}
