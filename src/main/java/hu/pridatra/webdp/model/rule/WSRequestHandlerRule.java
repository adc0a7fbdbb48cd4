/*
 * Narrows WebdpRule so that firing such a rule yields a WSResult parameterised by T.
 */
package hu.pridatra.webdp.model.rule;

import hu.pridatra.webdp.model.webservice.WSResult;

public interface WSRequestHandlerRule<T> extends WebdpRule<WSResult<T>>{
}
