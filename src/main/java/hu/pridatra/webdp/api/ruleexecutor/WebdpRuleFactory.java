package hu.pridatra.webdp.api.ruleexecutor;

import com.google.common.base.Function;

import hu.pridatra.webdp.model.rule.WebdpRule;

/**
 * A {@link WebdpRule} példányok előállítására szolgáló factory interfész.
 */
public interface WebdpRuleFactory extends Function<Void, WebdpRule<?>> {
}
