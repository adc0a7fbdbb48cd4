/*
 * Writes a DynamicWSMessage as one flat JSON object whose keys are its dynamic property names,
 * each value serialized by Jackson's normal rules. A DynamicWSMessageWithTypeInfo also gets one
 * extra key carrying its field type map, which DynamicWSMessageUtil reads back and removes on
 * deserialization.
 */
package hu.pridatra.webdp.ejb.webservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import hu.pridatra.webdp.webservice.DynamicWSMessage;
import hu.pridatra.webdp.webservice.DynamicWSMessageWithTypeInfo;

import java.io.IOException;

import org.apache.commons.beanutils.DynaProperty;

/**
 * DynamicWSMessage szerializációját végzo osztály.
 */
public class DynamicWSMessageSerializer extends JsonSerializer<DynamicWSMessage> {

  /**
   * No property may carry this name, or the written object would hold the key twice.
   */
  public static final String FIELDTYPE_INFO_NAME = "FieldValues_fieldTypeInfo";

  @Override
  public void serialize(DynamicWSMessage value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
    jgen.writeStartObject();
    for (DynaProperty property : value.getDynaProperties()) {
      jgen.writeObjectField(property.getName(), value.get(property.getName()));
    }

    if (value instanceof DynamicWSMessageWithTypeInfo) {
      jgen.writeObjectField(FIELDTYPE_INFO_NAME, ((DynamicWSMessageWithTypeInfo) value).getFieldTypeInfo());
    }

    jgen.writeEndObject();
  }
}
