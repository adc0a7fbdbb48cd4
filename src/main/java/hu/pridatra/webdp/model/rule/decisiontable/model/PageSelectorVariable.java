/*
 * Renders its value alone as MVEL through VariableToMvelUtil, with no name or operator around it.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

public class PageSelectorVariable extends CustomVariable {

    @Override
    public String getConditionMVEL(Object value) {
        return VariableToMvelUtil.convertValueToMvel(this, value);
    }
}
