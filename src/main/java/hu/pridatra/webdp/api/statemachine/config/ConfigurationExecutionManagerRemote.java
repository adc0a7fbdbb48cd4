/*
 * Declares three ways to get a page id for a state machine. The first uses a module and a user
 * group. The second adds a capability name to those. The third uses a transition name instead of
 * module and user group. Every form also takes the entity holder, a rule firing context and an
 * entity-related flag.
 */
package hu.pridatra.webdp.api.statemachine.config;

import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.page.WebdpPageId;
import hu.pridatra.webdp.model.rule.WebdpRule;

public interface ConfigurationExecutionManagerRemote {

    WebdpPageId choosePage(
            final String module,
            final String stateMachineName,
            final String userGroup,
            final BusinessEntityHolder<?> entity,
            final WebdpRule.RuleFiringContext firingContext,
            boolean isEntityRelated);

    WebdpPageId choosePage(
            final String module,
            final String stateMachineName,
            final String userGroup,
            final String capabilityName,
            final BusinessEntityHolder<?> entity,
            final WebdpRule.RuleFiringContext firingContext,
            boolean isEntityRelated);

    /**
     * This form has no module or user group; the transition name sits between the entity and the
     * firing context.
     */
    WebdpPageId choosePage(
            final String stateMachineName,
            final BusinessEntityHolder<?> entity,
            final String stateMachineTransition,
            final WebdpRule.RuleFiringContext firingContext,
            boolean isEntityRelated);

}
