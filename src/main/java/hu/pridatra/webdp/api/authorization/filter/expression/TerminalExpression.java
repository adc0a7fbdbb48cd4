/*
 * Empty abstract base for leaf expressions; it declares no members of its own.
 */
package hu.pridatra.webdp.api.authorization.filter.expression;

public abstract class TerminalExpression extends Expression {

}
