/*
 * Special fields set their caption id directly instead of deriving it from the configuration, and
 * each supplies a design-time caption key.
 */
package hu.pridatra.webdp.model.visualelement.field;

public abstract class VisualSpecialField extends VisualField {

	private String captionUnivId;

	public abstract String getInDesignCaption();

	/**
	 * Ignores the configuration, so the caption is null until setCaptionUnivId is called.
	 */
	@Override
	public String getCaptionUnivId() {
		return captionUnivId;
	}

	public void setCaptionUnivId(String captionUnivId) {
		this.captionUnivId = captionUnivId;
	}

}
