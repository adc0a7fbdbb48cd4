/*
 * Concrete button with no fields of its own; no constructor sets its type, so the type stays null
 * unless set.
 */
package hu.pridatra.webdp.mobile.api.model.page;

public class CancelButtonDTO extends ButtonDTO {

}
