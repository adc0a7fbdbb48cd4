/*
 * Turns a JSON object into a DynamicWSMessage for Jackson. The object is first read as a plain
 * map, and DynamicWSMessageUtil.createDynamicWSMessageFromJsonMap then picks the message class and
 * restores typed values.
 */
package hu.pridatra.webdp.ejb.webservice;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import hu.pridatra.webdp.webservice.DynamicWSMessage;

import java.io.IOException;
import java.util.Map;

/**
 * DynamicWSMessage deserializációját végzo osztály.
 */
public class DynamicWSMessageDeserializer extends JsonDeserializer<DynamicWSMessage> {
  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  @Override
  public DynamicWSMessage deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    // The parser's codec reads the whole current object, so nested values arrive here as generic
    // maps, lists and scalars.
    Map<String, Object> map = jp.getCodec().readValue(jp, Map.class);
    return DynamicWSMessageUtil.createDynamicWSMessageFromJsonMap(map);
  }
}
