/*
 * Local interface that adds nothing to FieldTypeProviderManagerRemote, so both expose the same
 * operations.
 */
package hu.pridatra.webdp.api.fieldtypeprovider;

public interface FieldTypeProviderManager extends FieldTypeProviderManagerRemote {
}
