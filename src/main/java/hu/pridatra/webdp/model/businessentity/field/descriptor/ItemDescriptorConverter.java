/*
 * Lets XStream write a DynamicEntityMapping or BusinessEntityDescriptorItem as a bare reference
 * holding only its runtime class name and id, and read it back as a fresh instance of that class
 * with just the id set. No other state is written, so anything beyond the id must be restored
 * elsewhere after reading.
 */
package hu.pridatra.webdp.model.businessentity.field.descriptor;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import hu.pridatra.webdp.model.DynamicEntityMapping;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.common.ModuleSpecificEntity;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;

public class ItemDescriptorConverter implements Converter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ModuleSpecificEntity entity = (ModuleSpecificEntity) source;
        // The concrete runtime class is written, not the declared type, so unmarshal can rebuild
        // the exact subclass.
        writer.addAttribute("class", entity.getClass().getName());
        writer.addAttribute("id", entity.getId());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext) {
        try {
            // A class name that cannot be loaded surfaces as a BaseException wrapping the
            // ClassNotFoundException.
            Class<? extends ModuleSpecificEntity> entityClass = (Class<? extends ModuleSpecificEntity>) Class.forName(reader.getAttribute("class"));
            ModuleSpecificEntity entity = BeanUtils.instantiate(entityClass);
            entity.setId(reader.getAttribute("id"));

            return entity;
        } catch (ClassNotFoundException e) {
            throw new BaseException(e);
        }
    }

    @Override
    public boolean canConvert(Class type) {
        return DynamicEntityMapping.class.isAssignableFrom(type) || BusinessEntityDescriptorItem.class.isAssignableFrom(type);
    }
}
