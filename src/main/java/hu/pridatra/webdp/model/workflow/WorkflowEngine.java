/*
 * Workflow engines a definition can target: Activiti or IBM BPM.
 */
package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

public enum WorkflowEngine implements Serializable {
    ACTIVITI,
    IBM_BPM;
}
