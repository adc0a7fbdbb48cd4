/*
 * Common contract for layout nodes: a name, caption and description keys, and iteration over
 * elements.
 */
package hu.pridatra.webdp.model.visualelement;

import java.io.Serializable;

public interface VisualElement extends Serializable, Iterable<VisualElement> {

	String getName();

	String getCaptionUnivId();

	String getDescriptionUnivId();
}
