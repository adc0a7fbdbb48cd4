/*
 * Contract for reading and writing a nullable flag that disables transitions.
 */
package hu.pridatra.webdp.model.pagecomponentid;

public interface TransitionAccessModifier {
    public Boolean getTransitionsDisabled();

    public void setTransitionsDisabled(Boolean transitionsDisabled);
}
