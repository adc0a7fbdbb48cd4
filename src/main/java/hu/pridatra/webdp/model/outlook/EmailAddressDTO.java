package hu.pridatra.webdp.model.outlook;

import java.io.Serializable;

/**
 * A sender or recipient of a mail: display name and e-mail address.
 */
public class EmailAddressDTO implements Serializable {

    private String name;

    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
