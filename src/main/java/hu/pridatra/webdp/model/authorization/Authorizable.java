/*
 * A serializable right check: a right type, an element id and a description id.
 */
package hu.pridatra.webdp.model.authorization;

import java.io.Serializable;

public interface Authorizable extends Serializable {

    RightType getRightType();

    String getAuthorizationElementId();

    String getDescriptonUnivId();
}
