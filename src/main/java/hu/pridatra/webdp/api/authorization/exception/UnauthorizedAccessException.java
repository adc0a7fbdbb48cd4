/*
 * Raised when a user lacks the right to an authorizable. It keeps both so handlers can report who
 * was refused and on what, and @ApplicationException lets it reach EJB clients unwrapped.
 */
package hu.pridatra.webdp.api.authorization.exception;

import hu.pridatra.webdp.model.authorization.Authorizable;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.BaseException;

import javax.ejb.ApplicationException;

@ApplicationException
public class UnauthorizedAccessException extends BaseException {

    private final User user;
    private Authorizable authorizable;

    public UnauthorizedAccessException(User user, Authorizable authorizable) {
        this.user = user;
        this.authorizable = authorizable;
    }

	public User getUser() {
		return user;
	}

    /**
     * Reads the login name and the element id, so neither field may be null when this is printed.
     */
    @Override
	public String toString() {
        return "User " + user.getLoginName() + " doesn't have right to authorizable "
				+ authorizable.getAuthorizationElementId();
	}

	public Authorizable getAuthorizable() {
		return authorizable;
	}

}
