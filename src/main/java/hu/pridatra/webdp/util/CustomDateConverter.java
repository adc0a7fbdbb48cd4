/*
 * XStream converter that writes java.util.Date values as text in the pattern "yyyy-MM-dd
 * HH:mm:ss.S" and parses them back with the same single formatter instance.
 */
package hu.pridatra.webdp.util;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomDateConverter implements Converter {
    
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, which is why marshal and
     * unmarshal are synchronized on this converter.
     */
    private SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            
    public CustomDateConverter() {
        dateFormat.setLenient( true );
    }

    @Override
    public boolean canConvert(Class type) {
        // Matches Date exactly, not its subclasses such as java.sql.Timestamp.
        return type.equals(Date.class);
    }

    @Override
    public synchronized void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext mc) {

        Date date = (Date) o;

        writer.setValue(dateFormat.format(date));
    }

    @Override
    public synchronized Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext uc) {
        try {
            return dateFormat.parse(reader.getValue());
        } catch (ParseException ex) {
            // Text that cannot be parsed becomes a null field instead of failing deserialization.
            return null;
        }
    }
}
