package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.util.Objects;

/**
 * Common state of the decision table variables. Variables are equal when their names are, so a
 * variable used in several rows counts once, whichever variable class read it.
 */
public abstract class AbstractVariable implements Variable {

    private String name;

    private String titleUniv;

    private Operator operator;

    /**
     * Object until the type of the values is known; values of an Object variable are written with
     * toString.
     */
    private Class<?> javaClass = Object.class;

    private VariableType variableType;

    @Override
    public String getTitleUniv() {
        return titleUniv;
    }

    @Override
    public void setTitleUniv(String titleUniv) {
        this.titleUniv = titleUniv;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    @Override
    public Class<?> getJavaClass() {
        return javaClass;
    }

    @Override
    public void setJavaClass(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    @Override
    public VariableType getVariableType() {
        return variableType;
    }

    @Override
    public void setVariableType(VariableType variableType) {
        this.variableType = variableType;
    }

    /**
     * Renders "name operator value" through the operator; the operator must be set.
     */
    @Override
    public String getConditionMVEL(Object value) {
        return getOperator().toMvel(this, value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AbstractVariable && Objects.equals(name, ((AbstractVariable) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name + " " + operator;
    }
}
