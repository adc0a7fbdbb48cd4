/*
 * A descriptor-aware entity that reports an overwritten flag, which is a boxed Boolean.
 */
package hu.pridatra.webdp.model.common;

public interface OverwritableEntity extends BusinessEntityDescriptorAware {

    Boolean getOverwritten();

}
