/*
 * Long-keyed base entity that also holds dynamic and virtual field maps.
 */
package hu.pridatra.webdp.model.common;

public interface DynamicBaseEntityIntf extends BaseEntityIntf, DynamicItemHolder<Long> {

}
