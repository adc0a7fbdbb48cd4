/*
 * Pairs a human task transition with the task instance it concerns. Both fields are final, and the
 * constructor passes each argument to Assert.notNull before storing it, so the pairing is fixed
 * once built.
 */
package hu.pridatra.webdp.api.humantask;

import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskTransition;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;

public class HumanTaskMessage implements Serializable {
  private final HumanTaskTransition taskTransition;
  private final HumanTaskInstance humanTaskInstance;

  public HumanTaskMessage(HumanTaskTransition taskTransition, HumanTaskInstance humanTaskInstance) {
    Assert.notNull(taskTransition, "taskTransition must be not null!");
    Assert.notNull(humanTaskInstance, "humanTaskInstance must be not null!");
    this.taskTransition = taskTransition;
    this.humanTaskInstance = humanTaskInstance;
  }

  public HumanTaskTransition getTaskTransition() {
    return taskTransition;
  }

  public HumanTaskInstance getHumanTaskInstance() {
    return humanTaskInstance;
  }
}
