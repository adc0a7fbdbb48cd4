/*
 * Registers the save operation of HumanTaskInstance as a business method and routes it by the
 * transition being executed. The transition id in the execution context is turned into a
 * HumanTaskTransition constant. Assign, unassign, modify, cancel and finish transitions go to the
 * matching HumanTaskManager call, and any other constant falls back to the generic CrudManager
 * save. The instance returned by the chosen manager is the result of the operation.
 */
package hu.pridatra.webdp.ejb.humantask;

import hu.pridatra.webdp.api.humantask.HumanTaskManager;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpOperationMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodContainer;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.humantask.HumanTaskInstance;
import hu.pridatra.webdp.model.humantask.HumanTaskTransition;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.EJBHelper;

@BusinessMethodContainer(businessEntityClass = HumanTaskInstance.class)
public class HumanTaskInstanceBusinessMethods {

    /**
     * The descriptor's methodKey and the key passed to the operation's constructor are the same
     * string.
     */
    @BusinessMethodDescriptor(methodKey = "saveBusinessEntityMethod", type = BusinessMethodType.OPERATION, nameUniv = "wdp/50")
    WebdpOperationMethod<HumanTaskInstance, HumanTaskInstance> saveHumanTaskInstance() {
        return new WebdpOperationMethod<HumanTaskInstance, HumanTaskInstance>("saveBusinessEntityMethod") {

            @Override
            protected HumanTaskInstance doProcess(HumanTaskInstance input) {
                // valueOf needs the transition id to match a constant name exactly, including
                // case. An unknown id throws IllegalArgumentException and a null id throws
                // NullPointerException, before any manager is called.
                HumanTaskTransition taskTransition = HumanTaskTransition.valueOf(getExecutionContext().getTransitionExecutionContext().getTransitionId());
                switch (taskTransition){
                    case ASSIGN:
                        // The task is assigned to the user running the transition, found by the
                        // user id in the execution context.
                        final User user = EJBHelper.getInstance().getEjb(UserManager.class).findUserById(getExecutionContext().getUserId());
                        input = getHumanTaskManagerInstance().assign(input, user.getId(), getExecutionContext());
                        break;
                    case UNASSIGN:
                        input = getHumanTaskManagerInstance().unassign(input, getExecutionContext());
                        break;
                    case MODIFY:
                        input = getHumanTaskManagerInstance().modify(input, getExecutionContext());
                        break;
                    // Both cancel variants go through one cancel call.
                    case CANCEL:
                    case CANCEL_CREATED:
                        input = getHumanTaskManagerInstance().cancel(input, getExecutionContext());
                        break;
                    // Both finish variants go through one finish call.
                    case FINISH:
                    case FINISH_CREATED:
                        input = getHumanTaskManagerInstance().finish(input, getExecutionContext());
                        break;
                    // Any transition without its own handling is stored as a plain entity save.
                    default:
                        input = EJBHelper.getInstance().getEjb(CrudManager.class).save(input, getExecutionContext());
                        break;
                }
                return input;
            }

            // The manager is looked up through EJBHelper on every use rather than held in a field.
            private HumanTaskManager getHumanTaskManagerInstance() {
                return EJBHelper.getInstance().getEjb(HumanTaskManager.class);
            }
        };
    }


}
