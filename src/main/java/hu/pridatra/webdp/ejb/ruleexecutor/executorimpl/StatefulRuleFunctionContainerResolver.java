package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.api.ruleexecutor.VariableResolverFactoryAware;
import hu.pridatra.webdp.model.annotation.RuleFunctionContainer;
import hu.pridatra.webdp.model.rule.WebdpRule;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BaseException;

import org.mvel2.integration.VariableResolverFactory;

/**
 * Ez a resolver képes az állapottal rendelkező RuleFunctionContainerek példányosítására.
 * <p>
 * A RuleFunctionContainer-eknek egy RuleFiringContext paraméterű vagy egy argumentum nélküli konstruktort
 * kell adni; ha van RuleFiringContext paraméterű, azt használja.
 * </p>
 * 
 * 
 */
public class StatefulRuleFunctionContainerResolver extends WebdpSimpleSTValueResolver implements VariableResolverFactoryAware {

  private final WebdpRule.RuleFiringContext ruleFiringContext;
  private VariableResolverFactory variableResolverFactory;

  /**
   * Konstruktor.
   *
   * @param type a tipus ami számára resolvolja a példányokat
   * @param ruleFiringContext {@link WebdpRule.RuleFiringContext}
   */
  public StatefulRuleFunctionContainerResolver(Class<?> type, WebdpRule.RuleFiringContext ruleFiringContext) {
    this(type, ruleFiringContext, false);
  }

  /**
   * Konstruktor.
   *
   * @param type a tipus ami számára resolvolja a példányokat
   * @param ruleFiringContext {@link WebdpRule.RuleFiringContext}
   * @param instantiateType true esetén a value eagerly inicializálódik
   */
  public StatefulRuleFunctionContainerResolver(Class<?> type, WebdpRule.RuleFiringContext ruleFiringContext, boolean instantiateType) {
    super(type, true);

    Assert.notNull(type, "type must be not null!");
    Assert.notNull(ruleFiringContext, "ruleFiringContext must be not null!");
    this.ruleFiringContext = ruleFiringContext;
    // Eager creation runs before any factory is set. setVariableResolverFactory passes the factory
    // to the value later.
    if (instantiateType) {
      getValue();
    }
  }

  /*
   * {@inheritDoc}
   */
  @Override
  public Object getValue() {
    // Creates the container on first access. A factory set before that is passed to the new
    // instance.
    Object val = super.getValue();
    if (val == null) {
      setValueToVariable(instantiateType());
      if (getVariableResolverFactory() != null) {
        setVariableResolverFactoryToValue();
      }
      val = super.getValue();
    }
    return val;
  }

  /**
   * Példányosítja a value-t.
   * 
   * @return a legyártott példány
   */
  protected Object instantiateType() {
    Class<?> type = getType();
    try {
      try {
        // Prefers a public constructor taking RuleFiringContext and falls back to the public
        // no-arg one. getConstructor finds only public constructors. Any failure is rethrown as
        // BaseException naming the class.
        return type.getConstructor(WebdpRule.RuleFiringContext.class).newInstance(getRuleFiringContext());
      } catch (NoSuchMethodException e) {
        return type.getConstructor().newInstance();
      }
    } catch (Exception e) {
      throw new BaseException(String.format("Cannot instantiate %s class %s!", RuleFunctionContainer.class.getSimpleName(), type.getName()), e);
    }
  }

  @Override
  public void setVariableResolverFactory(VariableResolverFactory variableResolverFactory) {
    // Passes the factory on at once if a value exists. If not, getValue passes it on after
    // creating the value.
    this.variableResolverFactory = variableResolverFactory;
    setVariableResolverFactoryToValue();
  }


  protected void setVariableResolverFactoryToValue() {
    // Reads the parent's value directly, so this never triggers instantiation. A null value is
    // skipped.
    Object val = super.getValue();
    if (val instanceof VariableResolverFactoryAware) {
      ((VariableResolverFactoryAware) val).setVariableResolverFactory(getVariableResolverFactory());
    }
  }


  protected WebdpRule.RuleFiringContext getRuleFiringContext() {
    return ruleFiringContext;
  }


  protected VariableResolverFactory getVariableResolverFactory() {
    return variableResolverFactory;
  }
}
