/*
 * Adds no methods; the annotation names the workflow EJB module for lookup.
 */
package hu.pridatra.webdp.api.workflow;

import hu.pridatra.webdp.util.annotation.CustomEJBLookup;

@CustomEJBLookup(ejbModule = "workflow")
public interface WorkflowEngineManager extends WorkflowEngineManagerRemote {
}
