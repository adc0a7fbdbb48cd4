package hu.pridatra.webdp.ejb.mobile;

import hu.pridatra.webdp.model.annotation.MenuPageMethod;
import hu.pridatra.webdp.model.annotation.MenuPageMethodContainer;
import hu.pridatra.webdp.model.user.User;

/** A menu page method container on the class path, as a module brings its own: the user's own page. */
@MenuPageMethodContainer(businessEntityClass = User.class)
public class MobileMenuPages {

    @MenuPageMethod(name = "mobileownUser", nameUniv = "wdp/mobileownUser")
    public String ownUser(User user) {
        return "view/wdp/User/edit/" + user.getId();
    }
}
