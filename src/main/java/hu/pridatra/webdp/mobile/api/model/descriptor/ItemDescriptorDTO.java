/*
 * Abstract root of all field descriptors. Jackson writes and reads an "@class" property holding
 * the subclass name relative to this package.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class ItemDescriptorDTO implements Serializable {

    protected String type;

    public String getType() {
        return type;
    }

}
