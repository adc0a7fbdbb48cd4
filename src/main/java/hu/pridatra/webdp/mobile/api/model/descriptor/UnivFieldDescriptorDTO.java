/*
 * Descriptor subclass adding no fields; only its class name distinguishes it.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class UnivFieldDescriptorDTO extends ItemDescriptorDTO {

    public UnivFieldDescriptorDTO() {
        super();
    }

}
