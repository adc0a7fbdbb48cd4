package hu.pridatra.webdp.ejb.webservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import hu.pridatra.webdp.model.UniversalLanguage;
import hu.pridatra.webdp.util.BaseException;
import hu.pridatra.webdp.webservice.DynamicWSMessage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * WSMessage-ek szerializálását/deserializálását végzi.
 */
public class WSMessageConverter {

  /**
   * This is one shared mapper for all calls. Its modules are registered once, in the static block,
   * before any use.
   */
  public static ObjectMapper mapper = new ObjectMapper();
  static {
    SimpleModule module = new SimpleModule();
    module.addSerializer(DynamicWSMessage.class, new DynamicWSMessageSerializer());
    module.addDeserializer(DynamicWSMessage.class, new DynamicWSMessageDeserializer());
    // Serializable típusú mezok string-ként kerülnek deserializálásra
    module.addDeserializer(Serializable.class, new StringDeserializer());
    mapper.registerModule(module);
  }

  /**
   * WSMessage-et Json string-gé alakítja.
   * @param message A Json string-gé alakítandó DynamicWSMessage
   * @return Az átalakított Json string
   */
  public static String convertWSMessageToJson(Object message) {
    // Null input returns null, not the JSON text "null".
    if (message == null) {
      return null;
    }

    try {
      return mapper.writeValueAsString(message);
    } catch (JsonProcessingException e) {
      throw new BaseException(e);
    }
  }

  /**
   * Json string-et WSMessage objektummá alakít.
   * @param json A DynamicWSMessage-gé alakítandó json string
   * @return Az átalakított DynamicWSMessage
   */
  public static Object convertJsonToWSMessage(String json) {
    try {
      // The JSON is read untyped first. Top-level values that are not objects come back as Jackson
      // made them: "\"Test\"" gives a String, "1" an Integer, "[1,2,3]" a List.
      Object value = mapper.readValue(json, Object.class);
      if (!(value instanceof Map))
        return value;
      // The object map is wrapped directly, without the type-info handling of
      // DynamicWSMessageUtil.
      return new DynamicWSMessage((Map) value);
    } catch (IOException e) {
      throw new BaseException("Couldn't convert json message to DynamicWSMessage", e);
    }
  }

  /**
   * Json string-et a megadott típusúvá alakít.
   * @param json A megadott típussá alakítandó json string
   * @param valueType az ezzel a típussal fog egyezni az átalakított json
   * @return Az átalakított objektum
   */
  public static <T> T convertJsonToObject(String json, Class<T> valueType) {
    // A null input returns null without calling the mapper.
    if (json == null) {
      return null;
    }
    
    try {
      return mapper.readValue(json, valueType);
    } catch (IOException e) {
      throw new BaseException("Couldn't convert json message to " + valueType.getName(), e);
    }
  }

  /**
   * This is a standalone demo. It serializes a nested message and converts a few sample JSON
   * texts.
   */
  public static void main(String[] args) throws IOException {
    DynamicWSMessage message = new DynamicWSMessage();
    message.set("name", "Jane");
    UniversalLanguage univ = new UniversalLanguage();
    univ.setId("univ1");
    DynamicWSMessage message2 = new DynamicWSMessage();
    message2.set("age", 1);
    message.set("sub", message2);
    message.set("univ", univ);

    String s = WSMessageConverter.convertWSMessageToJson(message);
    Object dynamicWSMessage = convertJsonToWSMessage("\"Test\"");
    dynamicWSMessage = convertJsonToWSMessage("1");
    dynamicWSMessage = convertJsonToWSMessage("[1,2,3]");
    dynamicWSMessage = convertJsonToWSMessage("{\"a\": 1}");

    System.out.println(s);

    // This prints [a, b, c]. Blank parts are dropped and spaces are trimmed.
    System.out.println(Lists.newArrayList(Splitter.on(",").omitEmptyStrings().trimResults().split("a, b , c")));
  }
}
