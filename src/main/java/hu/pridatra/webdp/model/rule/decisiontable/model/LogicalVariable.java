/*
 * Boolean variable whose rendered value is true only for Boolean.TRUE, so null or any other value
 * renders as false.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

public class LogicalVariable extends CustomVariable {

    @Override
    public String getConditionMVEL(Object value) {
        return VariableToMvelUtil.convertValueToMvel(this, Boolean.TRUE.equals(value));
    }

    @Override
    public Class<?> getJavaClass() {
        return Boolean.class;
    }
}
