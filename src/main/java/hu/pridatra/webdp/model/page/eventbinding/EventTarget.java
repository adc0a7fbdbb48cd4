/*
 * Marker type for event destinations; it only requires Serializable.
 */
package hu.pridatra.webdp.model.page.eventbinding;

import java.io.Serializable;

public interface EventTarget extends Serializable {
	
}
