package hu.pridatra.webdp.ejb.ruleexecutor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that provides a static rule.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UIRule {

  /**
   * Must be unique among all rules found for one business entity.
   */
  String name();
  
  /**
   * Passed unchanged to the rule descriptor together with the name.
   */
  long univ();
  
}
