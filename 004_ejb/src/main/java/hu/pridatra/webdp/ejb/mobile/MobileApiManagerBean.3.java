package hu.pridatra.webdp.ejb.mobile;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.menu.MenuManager;
import hu.pridatra.webdp.api.mobile.MobileApiManager;
import hu.pridatra.webdp.api.mobile.MobileApiManagerRemote;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.screencomponentmanagement.ScreenComponentManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.mobile.api.model.CodeBaseDTO;
import hu.pridatra.webdp.mobile.api.model.CodeElementDTO;
import hu.pridatra.webdp.mobile.api.model.MenuItemDTO;
import hu.pridatra.webdp.mobile.api.model.PagedResultDTO;
import hu.pridatra.webdp.mobile.api.model.UIRuleResultDTO;
import hu.pridatra.webdp.mobile.api.model.page.EditPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.ListPageDTO;
import hu.pridatra.webdp.mobile.api.model.page.MobilePageComponentDTO;
import hu.pridatra.webdp.mobile.api.model.page.PageDTO;
import hu.pridatra.webdp.model.MenuItem;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.comment.CommentEntity;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.PageType;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.component.ScreenComponentEntity;
import hu.pridatra.webdp.model.document.DocumentEntity;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.page.DeviceType;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.model.workflow.WebDPUserTask;
import hu.pridatra.webdp.model.workflow.WorkflowType;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(MobileApiManager.class)
@Remote(MobileApiManagerRemote.class)
public class MobileApiManagerBean implements MobileApiManagerRemote {
    private static final Logger logger = LoggerFactory.getLogger(MobileApiManagerBean.class);

    @EJB
    private BusinessEntityManager businessEntityManager;

    @EJB
    private UniversalLanguageManager universalLanguageManager;

    @EJB
    private MenuManager menuManager;

    @EJB
    private ScreenComponentManager screenComponentManager;

    @EJB
    private PageTemplateDataManager pageTemplateDataManager;

    @EJB
    private StateMachineManager stateMachineManager;

    @EJB
    private HumanTaskManager humanTaskManager;

    private ComponentDTOUtils componentDTOUtils;

    private MobilePageUtils mobilePageUtils;

    /**
     * Builds one code base per system entity listing its state machine states. Set iteration order
     * is unspecified, so the order of the result may vary.
     */
    private List<CodeBaseDTO> createStateCodeBaseForSystemEntities() {
        List<CodeBaseDTO> result = new ArrayList<>();
        Set<Class<? extends BusinessEntityHolder<? extends Serializable>>> classes = Sets.newHashSet(
                DocumentEntity.class,
                CommentEntity.class,
                WebDPUserTask.class,
                HumanTaskInstance.class);

        for (Class<? extends BusinessEntityHolder<? extends Serializable>> entityClass : classes) {
            BusinessEntityDescriptor businessEntityDescriptor = businessEntityManager.getBusinessEntity(entityClass);

            StateMachine stateMachine = stateMachineManager.getStateMachine(businessEntityDescriptor);

            String codeBaseReferenceName = businessEntityDescriptor.getReferenceName() + "States";
            CodeBaseDTO stateCodeBase = new CodeBaseDTO();
            // Ids are slash-joined: module "m1" with reference "Document" gives
            // "m1/DocumentStates", and its state "NEW" gives "m1/DocumentStates/NEW".
            stateCodeBase.setId(businessEntityDescriptor.getBusinessModuleEntity().getId() + "/" + codeBaseReferenceName);
            stateCodeBase.setReferenceName(codeBaseReferenceName);
            stateCodeBase.setModuleId(businessEntityDescriptor.getBusinessModuleEntity().getId());
            // The Hungarian and English display names fall back to the plain reference name when
            // the language is not available.
            String valueHU = getDescriptorName(businessEntityDescriptor, "hu") + " állapotok";
            String valueEN = getDescriptorName(businessEntityDescriptor, "en") + " states";
            stateCodeBase.setReferenceName(codeBaseReferenceName);
            stateCodeBase.setDisplayNameUniv(universalLanguageManager.createUniv(businessEntityDescriptor,
                    valueHU, valueEN, universalLanguageManager.getSystemDefaultLanguage(), new MethodExecutionContext(User.SYSTEM_USER)));
            List<CodeElementDTO> codeElementDTOList = new ArrayList<>();
            stateCodeBase.setCodeElements(codeElementDTOList);
            for (StateMachineState stateMachineState : stateMachine.getStates()) {
                CodeElementDTO stateCodeElementDTO = new CodeElementDTO();
                stateCodeElementDTO.setDisplayNameUniv(stateMachineState.getNameUniv());
                stateCodeElementDTO.setReferenceName(stateMachineState.getId());
                stateCodeElementDTO.setId(stateCodeBase.getId() + "/" + stateMachineState.getId());
                codeElementDTOList.add(stateCodeElementDTO);
            }

            result.add(stateCodeBase);
        }

        return result;
    }

    /**
     * Falls back to the reference name when the language is not available, so the result is never
     * taken from a missing translation.
     */
    private String getDescriptorName(BusinessEntityDescriptor businessEntityDescriptor, String language) {
        if (EJBHelper.getInstance().getEjb(UniversalLanguageManager.class).isAvailableLanguage(language)) {
            return universalLanguageManager.getValue(businessEntityDescriptor.getDisplayNameUniv(), language);
        } else {
            return businessEntityDescriptor.getReferenceName();
        }
    }

    /**
     * Returns null, not an empty page, for a null or unknown user name.
     */
    @Override
    public PagedResultDTO<MenuItemDTO> getMenus(String userName, Integer offset, Integer limit) {
        if (userName == null) {
            return null;
        }
        User userByLoginName = getUser(userName);
        if (userByLoginName == null) {
            return null;
        }
        List<MenuItem> menuItemList = menuManager.getMenuStructure(userByLoginName, true);
        List<MenuItemDTO> menuItems = buildMenuHierarchy(menuItemList);
        PagedResultDTO pageResult = MobilePageUtils.getPageResult(menuItems, offset, limit);

        // Only root items are searched, in sorted order, and across the whole list rather than the
        // requested slice, so the first root with a page id always becomes the default.
        for (MenuItemDTO menuItem : menuItems) {
            if (menuItem.getPageId() != null) {
                menuItem.setDefaultMenuItem(true);
                break;
            }
        }

        return pageResult;
    }

    private List<MenuItemDTO> buildMenuHierarchy(List<MenuItem> menuItems) {
        // Roots are sorted by MenuItem's natural order.
        List<MenuItem> roots = filterMenuItemByParent(menuItems, null);
        return Lists.newArrayList(Lists.transform(roots, convertMenuItem()));
    }

    private List<MenuItem> filterMenuItemByParent(List<MenuItem> menuItems, Long parentId) {
        List<MenuItem> result = new ArrayList<>();
        for (MenuItem menuItem : menuItems) {
            // Objects.equal matches a null parentId against a null parent, which selects the
            // roots; only roots are filtered by the mobile flag, and children are taken as they
            // are.
            if (Objects.equal(parentId, menuItem.getParent()) && menuItem.getMobile()) {
                result.add(menuItem);
            }
        }
        Collections.sort(result);
        return result;
    }

    private Function<MenuItem, MenuItemDTO> convertMenuItem() {
        return new Function<MenuItem, MenuItemDTO>() {
            @Override
            public MenuItemDTO apply(MenuItem menuItem) {

                MenuItemDTO menuItemDTO = new MenuItemDTO();
                menuItemDTO.setDisplayNameUniv(menuItem.getText());
                // Null and empty icon keys both fall back to the default.
                menuItemDTO.setIconKey(StringUtils.isNotEmpty(menuItem.getIconKey()) ? menuItem.getIconKey() :
                        getDefaultMenuItemIconKey());
                menuItemDTO.setCustomSystemPage(menuItem.getCustomSystemPage());
                menuItemDTO.setBusinessEntityDescriptorId(menuItem.getSelectedEntityDescriptorId());
                // Children pass through a HashSet to drop duplicates before sorting, then convert
                // recursively, so the whole subtree is built.
                List<MenuItem> children = menuItem.getChildren() != null ? new ArrayList<>(new HashSet<>(menuItem.getChildren()))
                        : new ArrayList<MenuItem>();
                if (children != null) {
                    Collections.sort(children);
                    menuItemDTO.setSubMenus(Lists.newArrayList(Lists.transform(children, convertMenuItem())));
                }

                // A page id needs all three parts; with module "crm", entity key "Partner" and
                // view config 7 it reads "crm/Partner/7".
                if (menuItem.getBusinessModuleName() != null && menuItem.getBusinessEntityKey() != null &&
                        menuItem.getViewConfigId() != null) {
                    menuItemDTO.setPageId(menuItem.getBusinessModuleName() + "/" + menuItem.getBusinessEntityKey() + "/" +
                            menuItem.getViewConfigId());
                }
                return menuItemDTO;
            }
        };
    }

    @Override
    public PagedResultDTO<MobilePageComponentDTO> getComponents(Integer offset, Integer limit, DeviceType deviceType) {
        List<MobilePageComponentDTO> components = Lists.newArrayList();

        List<ScreenComponentEntity> screenComponentEntities = screenComponentManager.getAllScreenComponents();
        for (ScreenComponentEntity screenComponentEntity : screenComponentEntities) {
            // Types outside the supported set are skipped, and conversions that return null are
            // dropped.
            if (SUPPORTED_SCREEN_COMPONENT_TYPES.contains(screenComponentEntity.getType())) {
                MobilePageComponentDTO mobilePageComponent = componentDTOUtils.convertToDTO(
                        screenComponentEntity, deviceType);
                if (mobilePageComponent != null) {
                    components.add(mobilePageComponent);
                }
            }
        }

        // Add workflow component
        WorkflowType workflowType = humanTaskManager.getWorkflowType();
        if (!WorkflowType.NONE.equals(workflowType)) {
            components.add(TaskUtils.createTaskListComponent(workflowType, businessEntityManager, deviceType));
        }

        // Add document component
        components.add(DocumentUtils.getDocumentListComponent(businessEntityManager));
        components.add(DocumentUtils.getDocumentEditComponent(businessEntityManager));

        // Add comment component
        components.add(CommentUtils.getCommentEditComponent(businessEntityManager));

        // Paging runs after the fixed components are appended, so they fall on the last pages.
        return MobilePageUtils.getPageResult(components, offset, limit);
    }

    @Override
    public PagedResultDTO<PageDTO> getPages(Integer offset, Integer limit, DeviceType deviceType, String username) {
        List<PageDTO> pages = Lists.newArrayList();

        List<PageEntity> pageEntities = pageTemplateDataManager.getAllPageEntities();
        for (PageEntity pageEntity : pageEntities) {
            // Dashboards are never sent to mobile clients.
            if (pageEntity.getPageType() == PageType.DASHBOARD) {
                continue;
            }

            PageDTO pageDTO;
            try {
                pageDTO = convertPageEntityToDTO(pageEntity, deviceType);
                // A page counts as offline only when its id equals the offline mobile page set on
                // its own business entity descriptor; for those edit pages the UI rules are run up
                // front so the client gets the UI modifications without a server round trip.
                boolean isOfflinePage = pageEntity.getId().equals(
                        pageEntity.getBusinessEntityDescriptor().getOfflineMobilePage()
                );

                if (isOfflinePage && pageDTO instanceof EditPageDTO) {
                    Map<String, Object> entityMap = new HashMap<>();
                    entityMap.put("businessEntityDescriptor", businessEntityManager.getBusinessEntityById(pageEntity.getBusinessEntityDescriptor().getId()));
                    entityMap.put("id", null);

                    // The rules run against a new entity (id null), under the given user or
                    // "SYSTEM" when the name is null or empty.
                    UIRuleResultDTO uiRuleResultDTO =
                            runUiRule(pageEntity.getBusinessEntityDescriptor().getId(), null, pageEntity.getId(),
                                    null, null, entityMap, null, StringUtils.isNotEmpty(username) ? username : "SYSTEM", deviceType,
                                    null, null);

                    ((EditPageDTO) pageDTO).setUiModifications(uiRuleResultDTO.getUiModifications());
                }

            } catch (Exception e) {
                // Any failure on a single page aborts the whole listing with a BaseException that
                // carries the page id, rather than skipping that page.
                logger.error("Cannot convert page entity to DTO: " + pageEntity.getId(), e);
                throw new BaseException("Cannot convert page entity to DTO!", "wdp/mobil/CannotConvertPageEntity",
                        new Object[]{pageEntity.getId()});
            }
            // convertPageEntityToDTO returns null for unsupported page types; those are left out.
            if (pageDTO != null) {
                pages.add(pageDTO);
            }
        }

        // Add task page
        if (taskHandlingEnabled()) {
            PageDTO pageDTO = new ListPageDTO();
            // The page id and its list component share the same id "wdp/Task/taskList".
            pageDTO.setId("wdp/Task/taskList");
            ((ListPageDTO) pageDTO).setTitleUniv("wdp/workbasket");
            ((ListPageDTO) pageDTO).setListComponent("wdp/Task/taskList");
            pages.add(pageDTO);
        }

        // Add document edit page
        pages.add(DocumentUtils.createDocumentEditPage());

        // Add comment edit page
        pages.add(CommentUtils.createCommentEditPage());
        return MobilePageUtils.getPageResult(pages, offset, limit);
    }

    private Boolean taskHandlingEnabled() {
        return ApplicationProperties.getProperty("workflow_type") != null ||
                Boolean.parseBoolean(ApplicationProperties.getProperty("enable_human_workflow", "false"));
    }

    private PageDTO convertPageEntityToDTO(PageEntity pageEntity, DeviceType deviceType) {
        // Only these page types are converted; all others yield null.
        if (pageEntity != null && EnumSet.of(PageType.EDIT, PageType.LIST, PageType.CUSTOM, PageType.MOBILE_CUSTOM, PageType.WIZARD)
                .contains(pageEntity.getPageType())) {
            return mobilePageUtils.convertPageToMobileFormat(pageEntity, deviceType);
        }
        return null;
    }

}
