/*
 * Describes a string field shown as a link, adding an optional caption and a browser target to
 * what StringFieldDescriptor holds. The nested enum maps each target to a language id and to its
 * HTML target name, and getTarget falls back to BLANK when none is set.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

import hu.pridatra.webdp.model.common.UniversalLanguageHolder;

public class LinkFieldDescriptor extends StringFieldDescriptor {
    public enum LinkFieldTarget implements UniversalLanguageHolder {
        BLANK("wdp/linkTarget_blank"),
        TOP("wdp/linkTarget_top");

        String univ;

        LinkFieldTarget(String univ) {
            this.univ = univ;
        }

        @Override
        public String getUniversalLanguageId() {
            return univ;
        }

        public String getHtmlName() {
            // Lowercased constant name with a leading underscore, e.g. TOP gives "_top" and BLANK
            // gives "_blank".
            return "_" + name().toLowerCase();
        }
    }

    private String linkCaption;
    private LinkFieldTarget target;

    public LinkFieldDescriptor() {
    }

    public LinkFieldDescriptor(String defaultValue, Integer length) {
        this(defaultValue, null, length);
    }

    public LinkFieldDescriptor(String defaultValue, Integer dbLength, Integer length) {
        super(defaultValue, dbLength, length);
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public void setLinkCaption(String linkCaptionUniv) {
        this.linkCaption = linkCaptionUniv;
    }

    public LinkFieldTarget getTarget() {
        // An unset target reads as BLANK, but the field itself stays null.
        if (target == null)
            return LinkFieldTarget.BLANK;
        return target;
    }

    public void setTarget(LinkFieldTarget target) {
        this.target = target;
    }

    @Override
    public LinkFieldDescriptor copy() {
        // The raw target field is passed, so a copy of a descriptor with no target also holds
        // null, and equals compares those raw fields.
        LinkFieldDescriptor desc = new LinkFieldDescriptor(defaultValue, dbLength, length);
        desc.setFieldSize(getFieldSize());
        desc.setLinkCaption(this.linkCaption);
        desc.setTarget(this.target);
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited field state must match first; only then are caption and target compared.
        if (!super.equals(o)) return false;
        LinkFieldDescriptor that = (LinkFieldDescriptor) o;
        return Objects.equal(linkCaption, that.linkCaption) &&
                Objects.equal(target, that.target);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), linkCaption, target);
    }
}
