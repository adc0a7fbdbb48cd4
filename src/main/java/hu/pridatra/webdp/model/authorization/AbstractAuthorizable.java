/*
 * Gives every authorizable value-style equality and a default description. Two instances are equal
 * only when they have the same runtime class, element id and right type, and hashCode uses the
 * same id and type. The description id defaults to the right type's universal language id.
 */
package hu.pridatra.webdp.model.authorization;

import com.google.common.base.Objects;

public abstract class AbstractAuthorizable implements Authorizable {

    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match: two subclasses with equal id and right type still differ.
        if (o == null || getClass() != o.getClass()) return false;

        AbstractAuthorizable that = (AbstractAuthorizable) o;

        return Objects.equal(this.getAuthorizationElementId(), that.getAuthorizationElementId()) && Objects.equal(this.getRightType(), that.getRightType());
    }

    public int hashCode() {
        return Objects.hashCode(getAuthorizationElementId(), getRightType());
    }

    @Override
    public String getDescriptonUnivId() {
        if (getRightType() != null) {
            return getRightType().getUniversalLanguageId();
        }

        // No right type, no description.
        return null;
    }
}
