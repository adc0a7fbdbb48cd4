package hu.pridatra.webdp.api.statemachine;

/**
 * This class is used to execute the transition run time logic. Please, avoid to call the {@link hu.pridatra.webdp.dao.entity.StateMachineTransitionInstanceDao}
 * directly. Admins can list the transition instances and their related states. Normal users can use the {@link hu.pridatra.webdp.service.statemachine.HumanTaskService}
 * for their list on their pending transition. These human tasks only contains tasks with active transitions on them.
 */
public interface StateMachineManager extends StateMachineManagerRemote {
}
