/*
 * Declares a page-type business method keyed "cacheStatistics", labelled by the universal-language
 * key "WDP/360".
 */
package hu.pridatra.webdp.ejb.cache;

import hu.pridatra.webdp.ejb.webdpbusinessmethod.WebdpPageMethod;
import hu.pridatra.webdp.model.annotation.BusinessMethodDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.common.BusinessMethodType;
import hu.pridatra.webdp.model.page.WebdpPageId;

import java.io.Serializable;

public class WebdpCacheBusinessMethods implements Serializable {


    public static final String CACHE_STATISTICS = "cacheStatistics";

    @BusinessMethodDescriptor(methodKey = CACHE_STATISTICS, type = BusinessMethodType.PAGE, nameUniv = "WDP/360")
    WebdpPageMethod cacheStatistics() {
        return new WebdpPageMethod(CACHE_STATISTICS) {
            @Override
            protected WebdpPageId process(BusinessEntityHolder input) {
                // The input holder is ignored; the page id always carries the same key, with the
                // flag set to true.
                return new WebdpPageId(CACHE_STATISTICS,true);
            }
        };
    }

}
