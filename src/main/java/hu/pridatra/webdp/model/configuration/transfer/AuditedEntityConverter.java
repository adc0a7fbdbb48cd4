/*
 * Lets XStream write any AuditedEntity as a bare reference and read such references back as new
 * entity objects that carry only their id. Marshalling writes only the class name and the id as
 * attributes, never the entity's other fields. Unmarshalling takes the class from "java-class", or
 * from "class" when that is absent, parses "id" to the type of that class's id field, and sets it
 * on a fresh instance.
 */
package hu.pridatra.webdp.model.configuration.transfer;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import hu.pridatra.webdp.model.EntityModelUtils;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.ReflectionUtils;

import org.apache.commons.lang3.reflect.FieldUtils;

public class AuditedEntityConverter extends ReflectionConverter {
    
    public AuditedEntityConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
        super(mapper, reflectionProvider);
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return AuditedEntity.class.isAssignableFrom(type);
    }
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        AuditedEntity<?> entity = (AuditedEntity<?>)source;
        // The name comes from EntityModelUtils, not from source.getClass(), and unmarshal later
        // loads this same name from "java-class".
        Class<?> entityClass = EntityModelUtils.getClassFromEntity(entity);
        writer.addAttribute("java-class", entityClass.getName());
        // No child elements are written.
        writer.addAttribute("id", entity.getId()!=null?entity.getId().toString():null);
    }
    
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        try {
            String classAttribute = reader.getAttribute("class");
            String javaClassAttribute = reader.getAttribute("java-class");
            // When both attributes are present, "java-class" is used.
            if (classAttribute != null || javaClassAttribute != null) {
                @SuppressWarnings("rawtypes")
                Class entityClass = Class.forName(javaClassAttribute != null ? javaClassAttribute : classAttribute,
                        false, AuditedEntityConverter.class.getClassLoader());
                if (!AuditedEntity.class.isAssignableFrom(entityClass)) {
                    throw new BaseException("Cannot convert " + entityClass + " to " + AuditedEntity.class);
                }
                // The id field is looked up on the class and its superclasses even if it is not
                // public, and its declared type picks the branch below; for example, a Long id
                // with id="42" yields 42L.
                Class<?> idClass = FieldUtils.getField(entityClass, "id", true).getType();
                String idAsString = reader.getAttribute("id");
                
                Object id;
                if (idClass == String.class) {
                    id = idAsString;
                } else if (idClass == Long.class) {
                    // If the id attribute is missing, Long.valueOf and Integer.valueOf throw
                    // NumberFormatException, while a String id stays null.
                    id = Long.valueOf(idAsString);
                } else if (idClass == Integer.class) {
                    id = Integer.valueOf(idAsString);
                } else {
                    throw new BaseException("Cannot convert id attribute to " + idClass);
                }
                
                @SuppressWarnings("unchecked")
                Object entity = BeanUtils.instantiate(entityClass);
                // The id is set through its setter, not written to the field directly.
                ReflectionUtils.invokeSetterByFieldName("id", entity, idClass, id);
                return entity;
            } else {
                // An element with neither attribute is read field by field through the inherited
                // reflection conversion.
                return super.unmarshal(reader, context);
            }
        } catch (ClassNotFoundException e) {
            // unmarshal declares no checked exceptions, so BaseException must be unchecked.
            throw new BaseException(e);
        }
    }
}
