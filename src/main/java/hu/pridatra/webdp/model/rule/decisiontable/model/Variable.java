/*
 * Contract for decision-table variables: a name used as the MVEL path, an operator, a Java type
 * and a variable type. getConditionMVEL turns a value into MVEL text, used both for conditions and
 * for output actions.
 */
package hu.pridatra.webdp.model.rule.decisiontable.model;

import java.io.Serializable;

public interface Variable extends Serializable {

    String getTitleUniv();

    void setTitleUniv(String titleUniv);

    String getName();

    void setName(String name);

    Operator getOperator();

    void setOperator(Operator operator);

    Class<?> getJavaClass();

    void setJavaClass(Class<?> javaClass);

    String getConditionMVEL(Object value);

    VariableType getVariableType();

    void setVariableType(VariableType variableType);
}
