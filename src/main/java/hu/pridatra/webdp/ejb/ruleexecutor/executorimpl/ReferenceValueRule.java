/*
 * Collects the values of a set of named references from a business entity into a map by evaluating
 * an MVEL expression. buildMainContent turns the reference names into an MVEL inline map literal,
 * and fire runs the compiled expression against the entity and returns the map that it produces.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import com.google.common.collect.Maps;

import hu.pridatra.webdp.api.evententity.EventBasedEntityWithInfo;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.model.statemachine.EntityInfo;
import hu.pridatra.webdp.util.CollectionUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mvel2.integration.VariableResolverFactory;

/**
 * A megadott referenciák értékeit egy map-be gyűjtő MVEL szabály.
 */
public class ReferenceValueRule extends MVELRule<Map<String, Object>> {

  /**
   * Names in underscore form; each one becomes both a map key and, once every underscore is turned
   * into a dot, a property path.
   */
  private final Set<String> references;

  /**
   * Konstruál egy {@link ReferenceValueRule}.
   * 
   * @param references a referenciák nevei
   * @param businessEntityDescriptorId a célentitás descriptorának azonosítója
   * @param ruleFunctionContainerClasses a RuleFunctionContainerek
   * @param compiledExpression -- the compiled expression.
   */
  public ReferenceValueRule(final Set<String> references, final String businessEntityDescriptorId,
      final List<Class<?>> ruleFunctionContainerClasses, final Serializable compiledExpression) {
    super("", businessEntityDescriptorId, ruleFunctionContainerClasses, compiledExpression);
    this.references = references;
  }

@Override
public Map<String,Object> fire(final BusinessEntityHolder businessEntity, final WebdpRule.RuleFiringContext context) {
	// With no references or no entity, fire returns a new empty map and evaluates nothing. Past
	// this check the context is dereferenced, so it must be non-null.
	if (CollectionUtils.isEmpty(references) || businessEntity == null) {
		return Maps.newHashMap();
	}

	// A missing EntityInfo is replaced by an empty one, so the wrapper always has one.
	VariableResolverFactory factory =
			getVariableResolverFactory(
					new EventBasedEntityWithInfo(
							businessEntity,
							context.getEntityInfo() == null ? new EntityInfo() : context.getEntityInfo(),
							null), context);
	Map<String,Object> result = (Map<String, Object>) executeExpression(this.getCompiledExpression(context), factory);
	return result;
}


  /**
   * {@inheritDoc}
   */
  @Override
  protected String buildMainContent() {
    StringBuilder ruleBuilder = new StringBuilder("[");

    boolean first = true;
    for (String reference : references) {
      if (!first) {
        ruleBuilder.append(",");
      }
      // Example: the references order_amount and total give
      // ["order_amount":order.amount,"total":total]; the entries follow the set's iteration order.
      ruleBuilder.append("\"").append(reference).append("\"").append(":").append(reference.replace("_", "."));
      first = false;
    }

    ruleBuilder.append("]");

    return ruleBuilder.toString();
  }

}
