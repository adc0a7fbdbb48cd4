/*
 * Serializes a List as a JSON array, and is used for PagedResultDTO's result field.
 */
package hu.pridatra.webdp.mobile.api.model;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.List;

public class ResultSerializer extends StdSerializer<List> {

    protected ResultSerializer() {
        super(List.class);
    }

    @Override
    public void serialize(List value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
        // Each element goes through writeObject, so its serializer is chosen from its runtime
        // class; for a list [a, b] the output is [a-json, b-json], and for an empty list it is [].
        jgen.writeStartArray();
        for (Object data : value) {
            jgen.writeObject(data);
        }
        jgen.writeEndArray();
    }
}
