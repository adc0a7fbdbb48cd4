package hu.pridatra.webdp.mobile.api.model;

import java.io.Serializable;

/**
 * Names one stored document by its id and file name.
 */
public class DocumentDTO implements Serializable {

    private Long id;
    private String fileName;

    public DocumentDTO(Long id, String fileName) {
        this.id = id;
        this.fileName = fileName;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }
}
