/*
 * Empty abstract base extended by OperationExpression; it adds no members of its own.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

public abstract class NonTerminalExpression extends Expression {

}
