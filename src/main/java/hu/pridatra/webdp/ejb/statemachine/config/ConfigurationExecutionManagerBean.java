/*
 * Picks the page to show for a state machine state or transition. The two public entry points look
 * up the state machine and then either the state or the transition's configuration. Both then hand
 * that object's page id and page rule id to the private choosePage. The private method tries the
 * rule result first, then the configured page id, then, if allowed, a default page. Failures
 * during page selection are logged and rethrown as BaseException.
 */
package hu.pridatra.webdp.ejb.statemachine.config;

import hu.pridatra.webdp.api.businessentity.BusinessEntityManager;
import hu.pridatra.webdp.api.pagetemplatemanagement.PageTemplateDataManager;
import hu.pridatra.webdp.api.ruleexecutor.RuleExecutor;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManager;
import hu.pridatra.webdp.api.statemachine.config.ConfigurationExecutionManagerRemote;
import hu.pridatra.webdp.api.statemachine.config.TransitionConfigurationDataManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.component.PageEntity;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.model.statemachine.StateMachineState;
import hu.pridatra.webdp.model.statemachine.StateMachineTransition;
import hu.pridatra.webdp.model.statemachine.config.TransitionConfiguration;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.StringUtils;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(ConfigurationExecutionManager.class)
@Remote(ConfigurationExecutionManagerRemote.class)
public class ConfigurationExecutionManagerBean implements ConfigurationExecutionManager {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationExecutionManagerBean.class);

    @EJB
    private RuleExecutor ruleExecutor;
    @EJB
    private PageTemplateDataManager pageTemplateDataManager;
    @EJB
    private StateMachineManager stateMachineManager;
    @EJB
    private CrudManager crudManager;

    @EJB
    TransitionConfigurationDataManager businessConfigurationDataManager;
    @EJB
    private BusinessEntityManager businessEntityManager;


    /**
     * Passes a null event descriptor id, so the event-specific default page branch in the private
     * choosePage can never be taken through this overload.
     */
    public WebdpPageId choosePage(String stateId, String stateMachineId, String businessEntityDescriptorId,
                                  BusinessEntityHolder<?> businessEntityHolder,
                                  WebdpRule.RuleFiringContext ruleFiringContext, boolean useDefaultPage) {
        return choosePage(stateId, stateMachineId, businessEntityDescriptorId, null, businessEntityHolder,
                ruleFiringContext, useDefaultPage);
    }

    @Override
    public WebdpPageId choosePage(String stateId, String stateMachineId, String businessEntityDescriptorId,
                                  String eventDescriptorId, BusinessEntityHolder<?> businessEntityHolder,
                                  WebdpRule.RuleFiringContext ruleFiringContext, boolean useDefaultPage) {
        Assert.notNull(stateId, "state must be not null!");
        Assert.notNull(ruleFiringContext, "ruleFiringContext must be not null!");

        logger.trace("Choosing page from state '{}' started", stateId);
        StateMachine stateMachine =
                stateMachineManager.getStateMachineByIdOrDescriptorId(stateMachineId,
                        businessEntityDescriptorId);
        // The state is looked up only after the state machine is resolved, by id or else by the
        // business entity descriptor id; a missing state is reported by the Assert below, outside
        // the try block.
        StateMachineState state = stateMachine.getState(stateId);
        Assert.notNull(state, "State " + stateId + " doesn't exists ");
        // Only page selection sits inside the try block; failures while finding the state machine
        // or state propagate without being wrapped or logged here.
        try {
            WebdpPageId pageId =
                    choosePage(state.getPageId(), state.getPageRuleId(), useDefaultPage, businessEntityHolder,
                            businessEntityDescriptorId, eventDescriptorId, stateMachine, ruleFiringContext);
            logger.trace("Choosing page from state '{}' ended successfully.", state.getId());
            return pageId;
        } catch (Exception e) {
            logger.error("Choosing page from state '" + state.getId() + "' ended with exception", e);
            // Every exception, checked or runtime, is logged with the state id and then wrapped,
            // so callers always see a BaseException from this part.
            throw new BaseException(e);
        }
    }

    @Override
    public WebdpPageId choosePage(
                                  String transitionId, BusinessEntityHolder<?> businessEntityHolder,
                                  String stateMachineId, WebdpRule.RuleFiringContext ruleFiringContext,
                                  boolean useDefaultPage) {
        Assert.notNull(transitionId, "transitionId must be not null!");
        Assert.notNull(ruleFiringContext, "ruleFiringContext must be not null!");

        // businessEntityHolder is dereferenced without a null check, so this overload needs a
        // non-null holder; its descriptor id also selects the state machine below.
        BusinessEntityDescriptor businessEntityDescriptor =
                businessEntityManager.getBusinessEntityById(businessEntityHolder.getBusinessEntityDescriptorId());

        StateMachine stateMachine = stateMachineManager.getStateMachineByIdOrDescriptorId(stateMachineId,
                businessEntityDescriptor.getId());
        StateMachineTransition transition = stateMachine.getTransition(transitionId);
        TransitionConfiguration configuration =
                transition.getConfiguration();
        // A transition without a TransitionConfiguration is rejected here, before any rule is
        // fired.
        Assert.notNull(configuration, "configuration must be not null!");
        logger.trace("Choosing page from transition configuration '{}' started", configuration.getId());
        try {
            // The event descriptor id is passed as null, so for transitions a default page can
            // only come from the state machine owner's default page.
            WebdpPageId pageId =
                    choosePage(configuration.getPageId(),
                            configuration.getPageRuleId() != null ? configuration.getPageRuleId() : null,
                            useDefaultPage, businessEntityHolder, businessEntityHolder.getBusinessEntityDescriptorId(),
                            null, stateMachine, ruleFiringContext);
            logger.trace("Choosing page from transition configuration '{}' ended successfully.", configuration.getId());
            return pageId;
        } catch (Exception e) {
            logger.error("Choosing page from transition configuration '" + configuration.getId() +
                    "' ended with exception", e);
            throw new BaseException(e);
        }
    }

    /**
     * Resolution order is rule result, then fallbackPageId, then (only when useDefaultPage is set)
     * a default page; returns null when all of these are empty.
     */
    private WebdpPageId choosePage(String fallbackPageId, String pageRuleId, boolean useDefaultPage,
                                   BusinessEntityHolder<?> businessEntityHolder, String businessEntityDescriptorId,
                                   String eventDescriptorId, StateMachine stateMachine,
                                   WebdpRule.RuleFiringContext ruleFiringContext) {
        String pageId = null;

        if (StringUtils.isNotEmpty(pageRuleId)) {
            // The rule result is cast to String; a non-String result throws ClassCastException,
            // which the public callers wrap in BaseException.
            pageId = (String)ruleExecutor.fireRule(pageRuleId, businessEntityHolder, ruleFiringContext);
        }

        // An empty rule result is treated like no rule, e.g. a rule returning "" with fallback
        // "orderPage" continues with "orderPage".
        if (StringUtils.isEmpty(pageId)) {
            pageId = fallbackPageId;
            if (StringUtils.isEmpty(pageId)) {
                if (useDefaultPage) {
                    PageEntity defaultPage = null;
                    // The event default page is consulted only for non-main state machines that
                    // were given a non-empty event descriptor id.
                    if (!stateMachine.isMain() && StringUtils.isNotEmpty(eventDescriptorId)) {
                        defaultPage = pageTemplateDataManager
                                .getEventDefaultPage(eventDescriptorId);
                    }
                    if (defaultPage == null) {
                        // Uses the descriptor that owns the state machine, not the
                        // businessEntityDescriptorId argument, to find the default page.
                        String stateMachineOwnerEntityId = stateMachine.getBusinessEntityDescriptorId();
                        defaultPage = pageTemplateDataManager
                                .getDefaultPage(stateMachineOwnerEntityId);
                    }
                    if (defaultPage != null) {
                        // Default pages are always returned with the static flag false and are not
                        // checked against getPageEntityByName.
                        return new WebdpPageId(defaultPage.getReferenceName(), false);
                    }
                }
                return null;
            }
        }

        // The page counts as static when no page entity with that name exists for the descriptor,
        // e.g. "orderPage" with a matching entity gives WebdpPageId("orderPage", false).
        boolean isStaticPage = pageTemplateDataManager.getPageEntityByName(businessEntityDescriptorId, pageId) == null;
        return new WebdpPageId(pageId, isStaticPage);
    }
}
