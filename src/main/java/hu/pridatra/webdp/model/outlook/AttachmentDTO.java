package hu.pridatra.webdp.model.outlook;

import java.io.Serializable;

/**
 * An attachment of a mail. Only its id and file name travel; the content is downloaded from the
 * mail server by id.
 */
public class AttachmentDTO implements Serializable {

    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
