package hu.pridatra.webdp.api.systemstate;

public final class SystemStateConstants {

	/**
	 * Holds constants only; the private constructor keeps the class from being instantiated.
	 */
	private SystemStateConstants() {
	}

	/** The event type for an executed system state change. */
	public static final String SYSTEM_STATE_CHANGE_EVENT_TYPE = "systemStateChange";

	/** Name of system property section for system state settings. */
	public static final String SYSPROPERTY_SYSTEM_STATE_SECTION = "systemState";

	/** Name of system property reference for system state settings. */
	public static final String SYSPROPERTY_SYSTEM_STATE_REF_NAME = "systemState";
}
