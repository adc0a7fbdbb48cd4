/*
 * Holds a shared string constant; the private constructor prevents instantiation.
 */
package hu.pridatra.webdp.api.association;

public final class AssociationConstants {

	public static final String UNIV_NEW_ID = "wdp/newId";
	
	private AssociationConstants() {
	}

}
