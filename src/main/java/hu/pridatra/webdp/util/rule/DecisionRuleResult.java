package hu.pridatra.webdp.util.rule;

/**
 * Holder that a fired decision rule writes its decision into.
 */
public class DecisionRuleResult {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
