package hu.pridatra.webdp.api.univ;

import java.io.Serializable;

/**
 * A holder structure for a universal string parameter being used as argument.
 */
public class UnivParameter implements Serializable {

	/**
	 * The universal id to be substituted with the string value of the given
	 * parameters.
	 */
	private final String univId;

	/**
	 * The objects to be be substituted as the arguments of the given universal
	 * string.
	 */
	private final Object[] parameters;

	/**
	 * Constructor of UnivParameter. Define the relation between a universal id
	 * and the parameters that are needed to be converted to string.
	 *
	 * @param univId	  Universal Id
	 * @param parameters Objects to be be substituted as the arguments of the given
	 *                   universal string.
	 */
	public UnivParameter(String univId, Object... parameters) {
		// A null or empty id is rejected, so getUnivId never returns either.
		if (univId == null || univId.length() == 0) {
			throw new IllegalArgumentException("univId is null or has zero length!");
		}

		this.univId = univId;
		// The varargs array is stored and returned as given, without copying. No arguments store
		// an empty array; an explicit null stores null.
		this.parameters = parameters;
	}

	/**
	 * Returns the Id of the corresponding universal identifier string.
	 *
	 * @return the Id of the corresponding universal identifier string
	 */
	public String getUnivId() {
		return univId;
	}

	/**
	 * Returns the objects to be be substituted as the arguments of the given
	 * universal string.
	 *
	 * @return the universal id's parameters
	 */
	public Object[] getParameters() {
		return parameters;
	}
}
