/*
 * Leaf expression pointing at a named reference under a reference key, the key defaulting to
 * MAIN_REFERENCE_OBJECT_KEY when only the reference is given. It prints as "$:key.reference" and,
 * through the static getReferenceParameterName, yields a parameter-style name with the dots
 * flattened. Equality covers both the key and the reference.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

import com.google.common.base.Objects;

import hu.pridatra.webdp.api.authorization.filter.expression.visitor.ExpressionVisitor;

public class ReferenceExpression extends TerminalExpression {

    /** A fő Criteria objektum mentén létrehozott rejtett referencia kulcsa. */
    public static final String MAIN_REFERENCE_OBJECT_KEY = "wdpMainFilterObject";

    /** A referencia kulcsa, mellyel a referenciát létrehoztuk az ősökön. */
    private final String referenceKey;


    /**
     * Name looked up under referenceKey; its dots survive in toString but not in
     * getReferenceParameterName.
     */
    private final String reference;


    public ReferenceExpression(String reference) {
        // The one-argument form ties the reference to the main key constant.
        this(MAIN_REFERENCE_OBJECT_KEY, reference);
    }

    public ReferenceExpression(String referenceKey, String reference) {
        this.referenceKey = referenceKey;
        this.reference = reference;
    }


    @Override
    public String toString() {
        return "$:" + referenceKey + "." + reference;
    }


    @Override
    public Expression accept(ExpressionVisitor expressionVisitor) {
        Expression transformedExpression = expressionVisitor.transform(this);
        if (equals(transformedExpression)) {
            expressionVisitor.visit(this);
        }
        else {
            transformedExpression.accept(expressionVisitor);
        }

        return transformedExpression;
    }


    public String getReference() {
        return reference;
    }

    public String getReferenceKey() {
        return referenceKey;
    }


    /**
     * Example: key "a.b" and reference "c" give "$_a_b_c"; every dot becomes an underscore through
     * a regex-escaped pattern.
     */
    public static String getReferenceParameterName(String referenceKey, String reference) {
        return "$_" + referenceKey.replaceAll("\\.", "_") + "_" + reference.replaceAll("\\.", "_");
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReferenceExpression that = (ReferenceExpression) o;
        return  Objects.equal(referenceKey, that.referenceKey) &&
                Objects.equal(reference, that.reference);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(referenceKey, reference);
    }
}
