/*
 * Adds two field maps to the base entity. The dynamic map is persisted as a single XML column
 * through MapToXmlConverter. The virtual map is transient and skipped by XStream, so it is neither
 * stored nor serialized. The dynamic getter never returns null and hands out a sorted map.
 */
package hu.pridatra.webdp.model.common;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import hu.pridatra.webdp.model.MapToXmlConverter;
import hu.pridatra.webdp.model.annotation.NotEntityItem;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import org.hibernate.envers.Audited;

/**
 * Sub class of BaseEntity. Use LOB Xml serialized storage for Dynamic entity fields.
 *
 */
@Audited
@MappedSuperclass
public class LobDynamicBaseEntity extends BaseEntity implements DynamicBaseEntityIntf {

    /**
     * A TreeMap keeps its keys in natural String order and rejects null keys.
     */
    @Column(name = "dynamic_xml")
    @Convert(converter = MapToXmlConverter.class)
    @NotEntityItem
    private Map<String, Object> dynamicFieldMap = Maps.newTreeMap();

    @Transient
    @XStreamOmitField
    private Map<String, Object> virtualFieldMap;

    @Override
    public Map<String, Object> getDynamicFieldMap() {
        // The field can be null, for example after setDynamicFieldMap(null), so an empty sorted
        // map is put in its place before returning.
        if (dynamicFieldMap == null) {
            dynamicFieldMap = Maps.newTreeMap();
        }
        return dynamicFieldMap;
    }

    @Override
    public void setDynamicFieldMap(Map<String, Object> field) {
        // Stores the caller's map reference, so the caller's later changes show through; null is
        // accepted and replaced on the next get.
        this.dynamicFieldMap = field;
    }

    @Override
    public Map<String, Object> getVirtualFieldMap() {
        // Unlike the dynamic map, this may return null, because no default is created.
        return this.virtualFieldMap;
    }

    @Override
    public void setVirtualFieldMap(Map<String, Object> virtualFieldMap) {
        this.virtualFieldMap = virtualFieldMap;
    }
}
