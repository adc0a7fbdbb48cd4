/*
 * Describes a field whose value is checked against one regular expression pattern, kept as a
 * string; copy, equals and hashCode all rest on that pattern alone.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.google.common.base.Objects;

public class RegExpFieldDescriptor extends ItemDescriptor {

    private String regExpPattern;

    public RegExpFieldDescriptor() {
    }

    public RegExpFieldDescriptor(String regExpPattern) {
        this.regExpPattern = regExpPattern;
    }

    public String getRegExpPattern() {
        return regExpPattern;
    }

    public void setRegExpPattern(String regExp) {
        this.regExpPattern = regExp;
    }

    @Override
    public RegExpFieldDescriptor copy() {
        return new RegExpFieldDescriptor(regExpPattern);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact-class matching means a subclass with the same pattern is never equal to this one;
        // two descriptors with null patterns are equal.
        if (o == null || getClass() != o.getClass()) return false;
        RegExpFieldDescriptor that = (RegExpFieldDescriptor) o;
        return Objects.equal(regExpPattern, that.regExpPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(regExpPattern);
    }
}
