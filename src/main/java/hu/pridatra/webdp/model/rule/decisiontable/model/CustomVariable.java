package hu.pridatra.webdp.model.rule.decisiontable.model;

/**
 * A decision table variable that is not a field of a business entity.
 */
public class CustomVariable extends AbstractVariable {
}
