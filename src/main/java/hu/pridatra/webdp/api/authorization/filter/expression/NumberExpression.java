/*
 * Leaf expression holding a number exactly as written and never parsed; equality and hash use that
 * text, so "1" and "1.0" are different expressions.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

public class NumberExpression extends TerminalExpression {

    /**
     * Kept as text and returned unchanged by toString.
     */
    private final String numberAsString;

    public NumberExpression(String numberAsString) {
        this.numberAsString = numberAsString;
    }


    public String getNumberAsString() {
        return numberAsString;
    }

    @Override
    public String toString() {
        return numberAsString;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NumberExpression that = (NumberExpression) o;
        return Objects.equal(numberAsString, that.numberAsString);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(numberAsString);
    }
}
