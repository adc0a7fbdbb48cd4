/*
 * Transition button with no fields of its own; it inherits the TRANSITION type preset by
 * TransitionButtonDTO's constructor.
 */
package hu.pridatra.webdp.mobile.api.model.page;

public class DeleteButtonDTO extends TransitionButtonDTO {
}
