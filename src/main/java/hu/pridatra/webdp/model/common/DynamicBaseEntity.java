/*
 * Lets an entity carry free-form fields alongside its mapped columns. The dynamic map is stored in
 * one XML column of up to 4000 characters through MapToXmlConverter. The virtual map is neither
 * persisted nor written by XStream.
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

@Audited
@MappedSuperclass
public abstract class DynamicBaseEntity extends BaseEntity implements DynamicBaseEntityIntf {

	@Column(length = 4000, name = "dynamic_xml")
	@Convert(converter = MapToXmlConverter.class)
	@NotEntityItem
	private Map<String, Object> dynamicFieldMap;

	@XStreamOmitField
	@Transient
	private Map<String, Object> virtualFieldMap;

	public void setDynamicFieldMap(Map<String, Object> dynamicFieldMap) {
		this.dynamicFieldMap = dynamicFieldMap;
	}

	@Override
	public Map<String, Object> getVirtualFieldMap() {
		return virtualFieldMap;
	}

	@Override
	public void setVirtualFieldMap(Map<String, Object> virtualFieldMap) {
		this.virtualFieldMap = virtualFieldMap;
	}

	@Override
	public Map<String, Object> getDynamicFieldMap() {
		// Creates the map lazily, so callers never get null, even after setDynamicFieldMap(null).
		// A TreeMap keeps the keys sorted.
		if (dynamicFieldMap == null) {
			dynamicFieldMap = Maps.newTreeMap();
		}
		return dynamicFieldMap;
	}
}
