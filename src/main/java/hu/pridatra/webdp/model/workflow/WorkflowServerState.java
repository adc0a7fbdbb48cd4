/*
 * Two states of a workflow server: online or offline.
 */
package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

public enum WorkflowServerState implements Serializable {
    ONLINE,
    OFFLINE;

}
