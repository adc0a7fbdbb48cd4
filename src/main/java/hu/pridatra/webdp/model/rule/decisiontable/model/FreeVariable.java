/*
 * Custom variable whose Java type follows its variable type: text maps to String, number to
 * BigDecimal, date to Date, boolean to Boolean, and any other type falls back to String.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.math.BigDecimal;
import java.util.Date;

public class FreeVariable extends CustomVariable {

    @Override
    public Class<?> getJavaClass() {
        switch (getVariableType()) {
            case TEXT:
                return String.class;
            case NUMBER:
                return BigDecimal.class;
            case DATE:
                return Date.class;
            case BOOLEAN:
                return Boolean.class;
            default:
                return String.class;
        }
    }
}
