/*
 * Declares the server-side contract a mobile client works through: sign-in and token refresh,
 * device and push-token registration, and paged downloads of metadata such as modules, entity
 * descriptors, code bases, menus, pages and icons. It also covers list, edit, chart and document
 * data, workflow transitions, UI rules and offline synchronisation. Many data calls carry the same
 * context arguments: a token, a device type, a language and often an owner id. Form data travels
 * as Map<String, Object>, and a few members convert between that map form and entity holders.
 */
package hu.pridatra.webdp.api.mobile;

import com.google.common.base.Function;

import hu.pridatra.webdp.api.authentication.exception.AuthenticationException;
import hu.pridatra.webdp.mobile.api.model.AboutDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessEntityDescriptorDTO;
import hu.pridatra.webdp.mobile.api.model.BusinessModuleDTO;
import hu.pridatra.webdp.mobile.api.model.CodeBaseDTO;
import hu.pridatra.webdp.mobile.api.model.ConfigVersionDTO;
import hu.pridatra.webdp.mobile.api.model.CustomMenuDTO;
import hu.pridatra.webdp.mobile.api.model.DocumentDTO;
import hu.pridatra.webdp.mobile.api.model.EditDataDTO;
import hu.pridatra.webdp.mobile.api.model.IconDTO;
import hu.pridatra.webdp.mobile.api.model.ListPageDataDTO;
import hu.pridatra.webdp.mobile.api.model.MenuItemDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.RelationModificationDTO;
import hu.pridatra.webdp.mobile.api.model.ResultScope;
import hu.pridatra.webdp.mobile.api.model.SyncResultDTOIntf;
import hu.pridatra.webdp.mobile.api.model.ThumbnailDTO;
import hu.pridatra.webdp.mobile.api.model.TransitionResultDTO;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.UniversalLanguageDTO;
import hu.pridatra.webdp.mobile.api.model.UserDTO;
import hu.pridatra.webdp.mobile.api.model.ValidationResultDTO;
import hu.pridatra.webdp.mobile.api.model.page.FieldDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.mobile.api.model.page.TransitionButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.TypeSelectorButtonDTO;
import hu.pridatra.webdp.mobile.api.model.page.chart.ChartDataDTO;
import hu.pridatra.webdp.model.association.AssociationModificationInfo;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.ScreenComponentType;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.document.FileEntity;
import hu.pridatra.webdp.model.filter.OrderBy;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.page.OSType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Pair;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.QueryParam;

public interface MobileApiManagerRemote {

    /**
     * Holds exactly six screen component kinds, so a membership test such as
     * contains(ScreenComponentType.GRID) is true only for EDIT, GRID, LIST, FILTER, CHART and
     * CUSTOM.
     */
    static final EnumSet<ScreenComponentType> SUPPORTED_SCREEN_COMPONENT_TYPES = EnumSet.of(ScreenComponentType.EDIT, ScreenComponentType.GRID, ScreenComponentType.LIST, ScreenComponentType.FILTER, ScreenComponentType.CHART, ScreenComponentType.CUSTOM);

    /**
     * Guava Function mapping a field DTO to its field name, usable with Guava's transform helpers
     * to turn a list of fields into a list of names; a null field makes apply throw
     * NullPointerException.
     */
    static final Function<FieldDTO,String> FIELD_TO_NAME_CONVERTER = new Function<FieldDTO, String>() {
        @Override
        public String apply(final FieldDTO field) {
            return field.getFieldName();
        }
    };

    /**
     * Takes the credentials plus the device id, its OS type and the app version, and declares
     * AuthenticationException for a failed sign-in.
     */
    UserDTO authenticate(String userName, String password, String deviceId, OSType deviceType, String appVersion) throws AuthenticationException;

    /**
     * Takes the token currently held and returns string pairs in a map whose keys the
     * implementation sets.
     */
    Map<String, String> refreshToken(String currentToken);

    /**
     * Records device details under a user name; it takes a DeviceType, whereas authenticate takes
     * an OSType.
     */
    void saveDeviceInfo(String userName, DeviceType deviceType, String deviceToken, String deviceModel, String deviceVersion);

    /**
     * Offset and limit are boxed Integers, as in the other paged getters, so null can be passed;
     * among the metadata getters that follow, this is the only one that also takes a token.
     */
    PagedResultDTO<BusinessModuleDTO> getModules(String token, Integer offset, Integer limit);

    PagedResultDTO<BusinessEntityDescriptorDTO> getBusinessEntityDescriptors(Integer offset, Integer limit);

    PagedResultDTO<UniversalLanguageDTO> getUnivs(Integer offset, final Integer limit);

    PagedResultDTO<CodeBaseDTO> getCodebases(@QueryParam("$offset") Integer offset, @QueryParam("$limit") Integer limit);

    PagedResultDTO<MenuItemDTO> getMenus(String module, Integer offset, Integer limit);

    /**
     * Both component and page lists take a device type; getPages also takes a free-form filter
     * string.
     */
    PagedResultDTO<MobilePageComponentDTO> getComponents(Integer offset, Integer limit, DeviceType deviceType);

    PagedResultDTO<PageDTO> getPages(Integer offset, Integer limit, DeviceType deviceType, String filter);

    PagedResultDTO<IconDTO> getIcons(Integer offset, Integer limit);

    /**
     * Gathers all list-view inputs in one call: filter values keyed by field name, a view and
     * result scope, a GIS flag and search text, sorting given both as column/order strings and as
     * an OrderBy, grouping, and a page number with a page size.
     */
    ListPageDataDTO getListData(String token, String moduleName, String entityName, Map<String, Object> filterValues,
                                String viewName, ResultScope resultScope, boolean searchByGis, String searchText,
                                String sortColumn, String sortOrder, String groupBy, OrderBy orderBy, Integer page,
                                DeviceType deviceType, Integer pageSize, String language);


    TypeSelectorButtonDTO getTypeSelectorButton(String token, String moduleName, DeviceType deviceType, String topSchemaField, Map<String, Object> formData);

    /**
     * Declared to return Object rather than a specific DTO, so callers must check the runtime type
     * before casting.
     */
    Object getEditData(String token, String moduleName, String entityName, String documentId, String viewName, ResultScope resultScope, DeviceType deviceType, String language, String ownerId);

    ChartDataDTO getChartData(String token, String dashboardName, boolean onlyTitle, String language, String ownerId);

    ConfigVersionDTO configVersion();

    AboutDTO getAboutData();

    PagedResultDTO<TransitionButtonDTO> getTransitions(String token, String entityName, String entityId, DeviceType deviceType, String language, String sortOrder, boolean reverseSortOrder);

    /**
     * Overload without isSilent; the next declaration is identical apart from that trailing flag.
     */
    TransitionResultDTO finishTransition(String token, Map<String, Object> data, boolean validate, String resultViewName, String entityName, String transitionName, DeviceType deviceType, String language, String ownerId);

    TransitionResultDTO finishTransition(String token, Map<String, Object> data, boolean validate, String resultViewName, String entityName, String transitionName, DeviceType deviceType, String language, String ownerId, boolean isSilent);

    PagedResultDTO<TransitionButtonDTO> getCompositeTransitions(String token, Map<String, Object> data, String viewName, DeviceType deviceType);

    /**
     * Returns EditDataDTO for the named transition on one entity, while finishTransition takes a
     * data map plus a validate flag and a result view name and returns a TransitionResultDTO.
     */
    EditDataDTO startTransition(String token, String entityName, String entityId, Map<String, Object> data, String transitionName, DeviceType deviceType, String language, String ownerId);

    void savePushToken(String userName, String pushToken, String deviceInfo);

    void removePushToken(String userName, String pushToken);

    /**
     * Takes the document attributes as a map, the raw file bytes and a parent id as a String, and
     * returns a Long, the same type downloadDocument takes as its id.
     */
    Long uploadDocument(Map<String, Object> data, byte[] file, String parentId);

    /**
     * Returns two results in one Pair: the document entity and the file entity.
     */
    public Pair<DocumentEntity, FileEntity> downloadDocument(Long id, String resultViewName, DeviceType deviceType);

    /**
     * Converts an entity into map form; copyProperties below copies between two entity holders,
     * and convertToEntity goes from map form back to an entity.
     */
    Map<String, Object> convertEntityToMap(final BusinessEntityHolder entity, final Set<String> transitionFields, java.lang.String language);

    List<ValidationResultDTO> validateFields(String entityName, Map<String, Object> attributeValues);

    BusinessEntityHolder copyProperties(final BusinessEntityHolder target, final BusinessEntityHolder sourceEntity,
                                        final Set<String> transitionFields, BusinessEntityDescriptor descriptor);

    /**
     * Builds an entity from a map using the descriptor and the creator user, and returns it in a
     * Pair together with a list of association modifications.
     */
    Pair<AuditedEntity, List<AssociationModificationInfo>> convertToEntity(final Map<String, Object> data,
                                                                           final BusinessEntityDescriptor descriptor,
                                                                           final User creatorUser);
    // UI RULE
    UIRuleResultDTO runUiRule(String token, String moduleName, String entityName, String ruleName, String currentDocumentId, Map<String, Object> formData, String triggerFieldName, String triggerFieldPath, DeviceType deviceType, String language, String ownerId);

    // OFFLINE
    SyncResultDTOIntf syncOfflineData(final String handlerName, final String token, final Map<String, Object> data, String entityName, String behaviourName, String modelVersion);

    /**
     * Takes the same parameters as the next method, which by its name leaves relations out of the
     * returned map.
     */
    Map<String, Object> getOfflineData(String token, String handlerName, String behaviourName);

    Map<String, Object> getOfflineDataWithoutRelations(String token, String handlerName, String behaviourName);
    // STREAMLINE NOTIFICATION RECEIVER
    ListPageDataDTO getStreamlineNotificationData(ResultScope resultScope, Integer numberOfDays, Integer limit, DeviceType deviceType, String language);

    /**
     * Takes an already loaded AuditedEntity, unlike getEntityData further down, which looks data
     * up by entity name, behaviour and id.
     */
    Map<String, Object> getEntityDataWithoutRelations(AuditedEntity entity);

    // DOCUMENT
    List<DocumentDTO> getDocuments(String entityName, String entityId, final String language);

    /**
     * The result scope here is a String, while the list methods above take the ResultScope type;
     * the directory is chosen by a Long id.
     */
    PagedResultDTO<ThumbnailDTO> getThumbnailImages(String resultScope, Long directoryId, Integer offset, Integer limit);

    // CUSTOM MENU
    CustomMenuDTO getCustomMenu(String moduleName, String language, String ownerId);

    Map<String, Object> getEntityData(String entityName, String behaviourName, String entityId, String ownerId);

    /**
     * Turns a raw data map into a list of relation modification DTOs, which may hold several
     * entries.
     */
    List<RelationModificationDTO> convertRelationModificationDTO(Map<String, Object> data);
}
