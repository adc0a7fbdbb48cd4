/*
 * Describes a field validated by a regular expression, which is stored as a raw string and not
 * compiled here.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class RegExpFieldDescriptorDTO extends ItemDescriptorDTO {

    private String regExpPattern;

    public RegExpFieldDescriptorDTO() {
    }

    public RegExpFieldDescriptorDTO(String regExpPattern) {
        this.regExpPattern = regExpPattern;
    }

    public String getRegExpPattern() {
        return regExpPattern;
    }

}
