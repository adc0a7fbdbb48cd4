/*
 * Holds one event type string constant; the private constructor prevents instantiation.
 */
package hu.pridatra.webdp.api.humantask;

public class HumanTaskConstants {

  public static final String HUMANTASK_PUBLISHING_EVENT_TYPE = "humanTaskPublishing";

  private HumanTaskConstants() {
  }
}
