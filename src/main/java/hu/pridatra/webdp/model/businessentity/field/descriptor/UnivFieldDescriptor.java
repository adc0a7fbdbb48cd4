/*
 * Descriptor for a universal field that declares no state; copy returns a fresh instance.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

/**
 * Leíró az univerzális mezőhöz.
 */
public class UnivFieldDescriptor extends ItemDescriptor {

	@Override public ItemDescriptor copy() {
		return new UnivFieldDescriptor();
	}
}
