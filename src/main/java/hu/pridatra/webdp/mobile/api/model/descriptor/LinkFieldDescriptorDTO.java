/*
 * Describes a link field as a string field plus a caption and a target, which is BLANK or TOP.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class LinkFieldDescriptorDTO extends StringFieldDescriptorDTO {

    public enum LinkFieldTarget { BLANK, TOP }

    private String linkCaption;

    private LinkFieldTarget target;

    public LinkFieldDescriptorDTO() {
    }

    public LinkFieldDescriptorDTO(Integer length, Integer dbLength, String defaultValue,
            StringFieldSize fieldSize, Boolean dynamicSize, Integer maxRows,
            boolean showSuggestions,
            String linkCaption,
            LinkFieldTarget target) {
        // The first seven arguments go to the string descriptor unchanged and in the same order;
        // only the last two are stored here.
        super(length, dbLength, defaultValue, fieldSize, dynamicSize, maxRows, showSuggestions);
        this.linkCaption = linkCaption;
        this.target = target;
    }

    public String getLinkCaption() {
        return linkCaption;
    }

    public LinkFieldTarget getTarget() {
        return target;
    }

}
