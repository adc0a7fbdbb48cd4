/*
 * Three workflow kinds, NONE, PRIDATRA and EXTERNAL; as an enum it is serializable by name.
 */
package hu.pridatra.webdp.model.workflow;

import java.io.Serializable;

public enum WorkflowType implements Serializable {
    NONE,
    PRIDATRA,
    EXTERNAL;

}
