/*
 * Lets MVEL read and write bean properties through the project's BeanUtils, and wraps any failure
 * in a BaseException.
 */
package hu.pridatra.webdp.ejb.ruleexecutor.executorimpl;

import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;

import org.mvel2.integration.PropertyHandler;
import org.mvel2.integration.VariableResolverFactory;

/**
 * Osztály, amely mezőket és azok értékeit tudja beállítani illetve kiolvasni, reflection segítségével.
 * 
 */
public class ReflectionPropertyHandler implements PropertyHandler {

  /**
   * {@inheritDoc}
   */
  public Object getProperty(String name, Object contextObj, VariableResolverFactory variableFactory) {
    try {
      return BeanUtils.getProperty(contextObj, name, false);
    } catch (Exception e) {
      throw new BaseException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public Object setProperty(String name, Object contextObj, VariableResolverFactory variableFactory, Object value) {
    try {
      BeanUtils.setProperty(contextObj, name, value);
    } catch (Exception e) {
      throw new BaseException(e);
    }
    // Returns the value read back after setting, so the caller sees what the bean holds once the
    // setter has run, not the value that was passed in.
    return (Object) getProperty(name, contextObj, variableFactory);
  }

}
