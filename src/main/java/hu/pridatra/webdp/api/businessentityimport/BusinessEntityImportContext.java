package hu.pridatra.webdp.api.businessentityimport;

import com.healthmarketscience.rmiio.RemoteInputStream;

import hu.pridatra.webdp.api.businessentityexport.BusinessEntityExportType;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable import request. Import type, zip stream and user are fixed at construction. Only
 * the descriptor id list can be replaced later, through its setter.
 */
public final class BusinessEntityImportContext implements Serializable {
    private final BusinessEntityExportType importType;
    private final RemoteInputStream zipInputStream;
    /**
     * Not final, unlike the other fields, because setImportableEntityDescriptorIds may swap it
     * after construction. It may be null.
     */
    private List<String> importableEntityDescriptorIds;
    private final User user;

    /**
     * @param importType                the import type
     * @param zipInputStream            the zip input stream
     * @param user                      the user
     * @param importableEntityDescriptorIds descriptor id's to be imported, null if everything to be imported.
     */
    public BusinessEntityImportContext(BusinessEntityExportType importType, RemoteInputStream zipInputStream, User user, List<String> importableEntityDescriptorIds) {
        // Import type, stream and user are required. The descriptor id list is not checked and may
        // be null.
        Assert.notNull(importType, "importType must be not null!");
        Assert.notNull(zipInputStream, "zipInputStream must be not null!");
        Assert.notNull(user, "user must be not null!");
        this.importType = importType;
        this.importableEntityDescriptorIds = importableEntityDescriptorIds;
        this.zipInputStream = zipInputStream;
        this.user = user;
    }

    /**
     * Get the import type
     *
     * @return the Import type
     */
    public BusinessEntityExportType getImportType() {
        return importType;
    }

    public List<String> getImportableEntityDescriptorIds() {
        return importableEntityDescriptorIds;
    }

    public void setImportableEntityDescriptorIds(List<String> importableEntityDescriptorIds) {
        this.importableEntityDescriptorIds = importableEntityDescriptorIds;
    }

    /**
     * False for both null and an empty list, so callers cannot tell an empty selection from no
     * selection.
     */
    public boolean hasImportableEntityDescriptorIds() {
        return importableEntityDescriptorIds != null && !importableEntityDescriptorIds.isEmpty();
    }

    /**
     * Get the zip input stream
     *
     * @return the zip input stream
     */
    public RemoteInputStream getZipInputStream() {
        return zipInputStream;
    }

    public User getUser() {
        return user;
    }
}
