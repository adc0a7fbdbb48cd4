/*
 * Adds no fields; when serialized, it differs from other descriptors only by its class name.
 */
package hu.pridatra.webdp.mobile.api.model.descriptor;

public class StateFieldDescriptorDTO extends ItemDescriptorDTO {
}
