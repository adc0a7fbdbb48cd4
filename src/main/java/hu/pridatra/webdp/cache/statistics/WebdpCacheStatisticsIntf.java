package hu.pridatra.webdp.cache.statistics;

import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;

/**
 * WebdpCacheStatisticsInterface
 */
@WebdpModule(value = "wdp")
public interface WebdpCacheStatisticsIntf extends BusinessEntityHolder {
}
