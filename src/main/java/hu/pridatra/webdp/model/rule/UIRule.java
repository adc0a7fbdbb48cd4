/*
 * Narrows WebdpRule so that firing such a rule yields a UIRuleOutInfo.
 */
package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.rule.uiruleinfo.UIRuleOutInfo;

public interface UIRule extends WebdpRule<UIRuleOutInfo>{
}
