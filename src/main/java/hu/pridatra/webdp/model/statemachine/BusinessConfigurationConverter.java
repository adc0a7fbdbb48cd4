/*
 * Writes a BusinessConfiguration for XStream as a reference, with only its concrete class name and
 * id as attributes. Reading it back creates a new instance of that class and gives it the same id.
 */
package hu.pridatra.webdp.model.statemachine;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import hu.pridatra.webdp.model.statemachine.config.BusinessConfiguration;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;

public class BusinessConfigurationConverter implements Converter {
    @Override
    public boolean canConvert(Class type) {
        return BusinessConfiguration.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        BusinessConfiguration configuration = (BusinessConfiguration) source;
        // The runtime class is stored rather than the declared type, so unmarshal can rebuild the
        // same subclass. No fields other than class and id are written, so nothing else survives a
        // round trip.
        writer.addAttribute("class", configuration.getClass().getName());
        writer.addAttribute("id", configuration.getId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        try {
            Class<? extends BusinessConfiguration> clazz =
                    (Class<? extends BusinessConfiguration>) Class.forName(reader.getAttribute("class"));
            BusinessConfiguration res = (BusinessConfiguration) BeanUtils.instantiate(clazz);
            res.setId(reader.getAttribute("id"));
            return res;
        } catch (ClassNotFoundException e) {
            // An unknown class name is rethrown as an unchecked BaseException that wraps the
            // ClassNotFoundException.
            throw new BaseException(e);
        }
    }
}
