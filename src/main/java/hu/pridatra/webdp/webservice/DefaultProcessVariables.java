/*
 * String constants naming default process variables: the entity id, description and type, the
 * system id, event id and type, and the users and transition that start a process or close a task.
 */
package hu.pridatra.webdp.webservice;

public class DefaultProcessVariables {
	
	public static final String ENTITY_INSTANCE_ID = "entityId";
	public static final String ENTITY_DESCRIPTION = "entityDescription";
	/**
	 * The constant's name and its value differ; the stored key is "entityType".
	 */
	public static final String BUSINESS_DESCRIPTOR = "entityType";
	public static final String SYSTEM_ID = "systemId";
	public static final String EVENT_ID = "eventId";
	public static final String EVENT_TYPE = "eventType";
	public static final String TASK_CLOSER_TRANSITION = "taskCloserTransition";
	public static final String TASK_CLOSER_USER = "taskCloserUser";
	public static final String PROCESS_STARTER_USER = "processStarterUser";
	
	
}
