package hu.pridatra.webdp.api.rule;

/**
 * Holds constants only; the private constructor blocks instantiation.
 */
public final class RuleEntityConstant {

    private RuleEntityConstant() {
    }

    public static final String FUNCTION_CONTAINER_REFERENCE_NAME = "functionContainer";

    public static final String GEOMETRY_FUNCTION_CONTAINER_NAME = "geom";

    /**
     * Defined method keys
     */
    public static enum MethodKeys {

        /**
         * A method for edit a rule entity
         */
        editRuleEntity,

        /**
         * A method to save rule entity
         */
        saveRuleEntity,

        /**
         * method that modify rule parameters
         */
        modifyRuleParams;
    }

}
