package hu.pridatra.webdp.api.businessentityimport;

/**
 * Remote contract. All input, including the zip stream, travels in the one context object.
 */
public interface BusinessEntityImportManagerRemote {

    /**
     * Import business entities
     *
     * @param importContext the import context
     */
    void importBusinessEntities(BusinessEntityImportContext importContext) throws BusinessEntityImportException;
}
