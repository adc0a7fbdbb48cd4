package hu.pridatra.webdp.ejb.webservice;

import hu.pridatra.webdp.model.webservice.WSResponse;
import hu.pridatra.webdp.model.webservice.WSResult;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.webservice.DynamicWSMessage;

import java.util.Map;

/**
 * WSResult objektumokat állít elo.
 */
public final class WsResultCreator {

  private WsResultCreator() {
  }

  /**
   * WSResult gyartása a WSResponse-ból, tipus informaciok nelkul.
   * 
   * @param wsResponse
   *          webservice hívásból jövo valasz
   * @return WSResult a valasz tartalmaval
   */
  public static WSResult<?> toWSResult(WSResponse wsResponse) {
    // With Object.class the response is whatever Jackson builds: a Map, List, String, number or
    // Boolean.
    return toWSResult(wsResponse, Object.class);
  }

  public static WSResult<?> toWSResult(WSResponse wsResponse, boolean convertToDynWSMessage) {
    WSResult<Object> result = toWSResult(wsResponse, Object.class);

    // Only object responses are wrapped. Lists and scalar values are returned unchanged.
    if (convertToDynWSMessage && result.getResponse() instanceof Map) {
      result.setResponse(new DynamicWSMessage((Map<String, Object>) result.getResponse()));
    }

    return result;
  }

  /**
   * WSResult objektummal leirt valaszt gyart, ami egy felhasznalobarat objectum, a hivo reteg szamara.
   * 
   * @param wsResponse
   *          webservice válasza
   * @param responseClass
   *          ami jellemzi a válaszban szereplo üzenetet
   * @param <T>
   *          azon object legyen, amit a megadott responseClass jellemez
   * @return a WSResult object, ahová áttevodnek a mezok.
   */
  public static <T> WSResult<T> toWSResult(WSResponse wsResponse, Class<T> responseClass) {
    Assert.notNull(wsResponse, "wsResponse must be not null!");
    Assert.notNull(responseClass, "responseClass must be not null!");

    // An empty body gives a null response without parsing. The status and error fields are copied
    // either way.
    T response = wsResponse.getResponseBody() == null ? null : WSMessageConverter.convertJsonToObject(wsResponse.getResponseBody(), responseClass);
    return new WSResult<T>(response, wsResponse.isSuccess(), wsResponse.getErrorCode(), wsResponse.getErrorMessage());
  }
}
