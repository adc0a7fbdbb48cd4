/*
 * Serializes entities and maps to and from XML with XStream, and keeps the table that pairs model
 * interfaces with their implementation classes. Two XStream instances are cached in static fields:
 * a plain one used by toXml, fromXml and convertDynamicFieldMapToXml, and a CDATA-writing,
 * Hibernate-aware one used by toXmlWithCdataConversion. The interface-to-implementation table is
 * read once from model-mapping.properties and serves both forward lookup (getModelImplementation)
 * and reverse lookup (getModelInterface, switchToModelInterface). Reflective helpers fill a
 * property through ReflectASM and find a field by its JPA column name along the superclass chain.
 */
package hu.pridatra.webdp.util;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentCollectionConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentMapConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentSortedMapConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernatePersistentSortedSetConverter;
import com.thoughtworks.xstream.hibernate.converter.HibernateProxyConverter;
import com.thoughtworks.xstream.hibernate.mapper.HibernateMapper;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TreeMap;

import javax.persistence.Column;

public final class EntityUtils {

    public final static String MODEL_MAPPING_PROPERTIES = "model-mapping.properties";

    private static XStream stream;
    private static XStream cdataXtream;

    private static Map<Class, Class> modelImplementationMapping;
    /**
     * Boolean.valueOf is true only for "true" in any letter case, so any other text, even "yes",
     * turns empty-XML storage off; when the property is absent it defaults to on.
     */
    private static boolean STORE_EMPTY_XML_FIELD_IN_DB = Boolean.valueOf(ApplicationProperties.getProperty(
            "store_empty_xml_field_in_db", "TRUE"));

    private EntityUtils() {

    }

    public static XStream getXStream() {
        // Lazily created, but the EMPTY_XML initializer below already calls this during class
        // initialization, so the instance exists before any caller uses the class.
        if (stream == null){
            stream = new XStream();
            stream.autodetectAnnotations(true);
            // Elements with no matching field are skipped on reading instead of failing, so XML
            // carrying elements the target class lacks can still be loaded.
            stream.ignoreUnknownElements();
            stream.registerConverter(new CustomDateConverter());
            stream.registerConverter(new CustomSqlTimestampConverter());
        }
        return stream;
    }

    private static XStream getCdataXStream() {
        if(cdataXtream == null) {
            cdataXtream = createCdataXStream();
        }
        return cdataXtream;
    }

    public static XStream createCdataXStream() {
        // Each call builds a new, independent instance; getCdataXStream caches one of them for
        // toXmlWithCdataConversion.
        XStream cdataXtream = new XStream(new XppDriver() {
            @Override
            public HierarchicalStreamWriter createWriter(Writer out) {
                return new PrettyPrintWriter(out) {
                    boolean cdata = false;

                    @SuppressWarnings("rawtypes")
                    @Override
                    public void startNode(String name, Class clazz) {
                        super.startNode(name, clazz);
                        // The flag is reset at every node start, so only text of nodes whose class
                        // is String is wrapped in CDATA; numbers, dates and other values are
                        // written plain.
                        cdata = clazz.equals(String.class);
                    }

                    @Override
                    protected void writeText(QuickWriter writer, String text) {
                        if(cdata) {
                            writer.write("<![CDATA[");
                            writer.write(text);
                            writer.write("]]>");
                        } else {
                            writer.write(text);
                        }
                    }
                };
            }
        }) {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                // HibernateMapper together with the converters registered below makes Hibernate
                // proxies and persistent collections serialize as their ordinary types rather than
                // the Hibernate wrapper classes.
                return new HibernateMapper(next);
            }
        };

        cdataXtream.autodetectAnnotations(true);
        cdataXtream.registerConverter(new HibernateProxyConverter());
        cdataXtream.registerConverter(new HibernatePersistentCollectionConverter(cdataXtream.getMapper()));
        cdataXtream.registerConverter(new HibernatePersistentMapConverter(cdataXtream.getMapper()));
        cdataXtream.registerConverter(new HibernatePersistentSortedMapConverter(cdataXtream.getMapper()));
        cdataXtream.registerConverter(new HibernatePersistentSortedSetConverter(cdataXtream.getMapper()));
        // Unlike the plain stream, this one registers no CustomDateConverter, so Date values use
        // XStream's default format here.
        cdataXtream.registerConverter(new CustomSqlTimestampConverter());

        return cdataXtream;
    }

    public static <T> String toXmlWithCdataConversion(T object){
        if (object != null){
            return getCdataXStream().toXML(object);
        }
        return null;
    }

    public static <T> String toXml(T object){
        if (object != null){
            return getXStream().toXML(object);
        }
        return null;
    }

    public static <T> String convertDynamicFieldMapToXml(Map<String, Object> dynamicFieldMap) {
        if (dynamicFieldMap == null || dynamicFieldMap.isEmpty()) {
            // A null or empty map gives either the shared EMPTY_XML text or null, depending on the
            // store_empty_xml_field_in_db property.
            if (STORE_EMPTY_XML_FIELD_IN_DB) {
                return EMPTY_XML;
            } else {
                return null;
            }
        }
        return getXStream().toXML(dynamicFieldMap);
    }

    /**
     * Serialized form of an empty TreeMap, computed during class initialization after
     * STORE_EMPTY_XML_FIELD_IN_DB, since static fields initialize in textual order.
     */
    public static final String EMPTY_XML = getXStream().toXML(new TreeMap<String, Object>());

    public static <T> T fromXml(String data){
        if (data != null){
            // The cast is unchecked, so a mismatch between the stored type and T only shows up as
            // a ClassCastException where the caller assigns the result.
            return (T) getXStream().fromXML(data);
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public static class MapEntryConverter implements Converter {

        public boolean canConvert(Class clazz) {
            // Applies to any AbstractMap subclass, such as HashMap or TreeMap.
            return AbstractMap.class.isAssignableFrom(clazz);
        }

        public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
            AbstractMap map = (AbstractMap) value;
            for (Object obj : map.entrySet()) {
                Entry entry = (Entry) obj;
                // Each entry becomes one child element named after the key, with the value's
                // toString as text; a null value throws here, and keys must be valid element
                // names.
                writer.startNode(entry.getKey().toString());
                writer.setValue(entry.getValue().toString());
                writer.endNode();
            }
        }

        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // Reading is one level deep and yields string values only, so a map of numbers comes
            // back as a map of their text.
            Map<String, String> map = new HashMap<String, String>();

            while (reader.hasMoreChildren()) {
                reader.moveDown();

                map.put(reader.getNodeName(), reader.getValue());
                reader.moveUp();
            }

            return map;
        }

    }

    /**
     * Kitolti az entitas valamelyik propertyjet, a reflection APIn helyett hasznalja az asmet
     */
    public static void invokeSetMethod(Object object, String field, Class<?> paramClass, Object value) {
        // MethodAccess builds a generated accessor per class, and the setter is found by the exact
        // name "set" plus the capitalized field together with the given parameter class.
        MethodAccess methodAccess = MethodAccess.get(object.getClass());
        final int index = methodAccess.getIndex("set" + StringUtils.firstLetterUpper(field), paramClass);
        methodAccess.invoke(object, index, value);
    }

    public static synchronized Map<Class, Class> getModelImplementationMappings() {
        // synchronized makes the first load happen once; if loading throws, the field stays null
        // and the next call tries again.
        if (modelImplementationMapping == null) {
            try {
                InputStream resource = EntityUtils.class.getClassLoader()
                        .getResourceAsStream(EntityUtils.MODEL_MAPPING_PROPERTIES);

                if (resource != null) {
                    Properties props = new Properties();
                    try {
                        props.load(resource);
                    } finally {
                        resource.close();
                    }

                    Map<Class, Class> mapping = Maps.newHashMap();

                    for (Entry<Object, Object> propEntry : props.entrySet()) {
                        // Each key is an interface class name and each value its implementation
                        // class name; a name that cannot be loaded aborts the whole load with a
                        // BaseException.
                        mapping.put(getClassFromClassName((String) propEntry.getKey()),
                                getClassFromClassName((String) propEntry.getValue()));
                    }
                    modelImplementationMapping = mapping;
                } else {
                    // A missing properties file is not an error: an empty table is cached, and
                    // every lookup then falls back to the class passed in or to null.
                    modelImplementationMapping = Maps.newHashMap();
                }
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }
        return modelImplementationMapping;
    }

    private static Class getClassFromClassName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new BaseException(e);
        }
    }

    /**
     * azt a modelImpl-t adja vissza, ami a parameterhez tartozik a mapping tablaban, kulonben magat a parametert
     */
    public static Class getModelImplementation(Class modelClass) {
        Assert.notNull(modelClass, "modelIntf must be not null");

        Class modelClassImpl = getModelImplementationMappings().get(modelClass);
        if (modelClassImpl != null) {
            return modelClassImpl;
        }

        return modelClass;
    }

    /**
     * azt az interfeszt adja vissza, amihez a mapping tablaban a parameter osztaly tartozik
     */
    public static Class getModelInterface(Class modelClass) {
        Assert.notNull(modelClass, "modelClass must be not null");

        // Reverse lookup is a linear scan matching the exact class only; superclasses are not
        // considered, and if two interfaces map to the same class the one met first in the map's
        // iteration order wins.
        for (Entry<Class, Class> entry : getModelImplementationMappings().entrySet()) {
            if (Objects.equal(modelClass, entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    public static Class switchToModelInterface(Class modelClass) {
        Class modelInterface = getModelInterface(modelClass);
        if (modelInterface != null) {
            return modelInterface;
        }
        return modelClass;
    }

    public static Field getFieldWithColumnName(Class cls, String columnName) {
        for (Field field : ReflectionUtils.getDeclaredFields(cls)) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                if (Objects.equal(columnName, column.name())) {
                    return field;
                }
            }
        }

        // Subclass fields are searched first, then each superclass in turn, stopping before
        // Object; for example a column declared only on a base entity is found on the second call.
        if (cls.getSuperclass() != null && !Objects.equal(cls.getSuperclass(), Object.class)) {
            return getFieldWithColumnName(cls.getSuperclass(), columnName);
        }
        return null;
    }

}
