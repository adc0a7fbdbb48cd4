/*
 * Runs as a startup singleton that backs the AbstractCacheManager registry with Infinispan caches
 * from the shared InfinispanCacheManagerFactory. On construction it starts the container, points
 * existing wrappers at its caches and reloads or clears every registered cache. On destruction it
 * stops the container, which the factory recreates on the next request. Statistics are read for
 * each registered cache from the platform MBean server.
 */
package hu.pridatra.webdp.cache;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.cache.WebdpCacheManagerRemote;
import hu.pridatra.webdp.cache.impl.InfinispanCache;
import hu.pridatra.webdp.cache.statistics.WebdpCacheStatistic;
import hu.pridatra.webdp.cache.statistics.WebdpCacheStatisticsIntf;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.infinispan.manager.DefaultCacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache manager for Web Dynamic Painter.
 */
@Singleton
@Startup
@Local(WebdpCacheManager.class)
@Remote(WebdpCacheManagerRemote.class)
public class WebdpCacheManagerBean extends AbstractCacheManager implements WebdpCacheManager, Serializable {

	/**
	 * Logger for the cache manager.
	 */
	private static final Logger logger = LoggerFactory.getLogger(WebdpCacheManagerBean.class);

	@Override
	public WebdpCache getUnderlyingCache(final String cacheName) {
		// Creates the named Infinispan cache if the container lacks it and wraps it; the manager
		// registers the wrapper under that name.
		return new InfinispanCache<Object, Object>(getCacheManager().getCache(cacheName, true));
	}

	@PostConstruct
	public void start() {
		getCacheManager().start();
		// After a stop() the wrappers already handed out take the new manager's caches of their
		// names, and the caches with a loader are loaded again.
		for (final String cacheName : getCacheNames()) {
			((InfinispanCache) getCache(cacheName)).setInfiniSpanCache(getCacheManager().getCache(cacheName, true));
		}
		// Clears loader-less caches and runs each distinct loader once, so every cache starts out
		// empty or freshly loaded.
		clearAllCache();
	}

	@PreDestroy
	public void stop() {
		// Stops the container and drops the factory's reference; the wrappers stay registered and
		// are rebound by the next start().
		InfinispanCacheManagerFactory.getInstance().destroyCacheManager();
		logger.info("Cache manager stopped");
	}

	private DefaultCacheManager getCacheManager() {
		// Always resolved through the factory and never held in a field, so calls after a stop and
		// restart reach the current container.
		return InfinispanCacheManagerFactory.getInstance().getCacheManager();
	}

	@Override
	public List<WebdpCacheStatisticsIntf> getStatistics() {
		List<WebdpCacheStatisticsIntf> cacheStatistics = Lists.newArrayList();
		MBeanServerConnection mBeanServer = ManagementFactory.getPlatformMBeanServer();

		String cacheMode = getCacheMode();

		// One entry per registered name, in registration order; an entry is null when no matching
		// MBean is found.
		for (final String cacheName : getCacheNames()) {
			cacheStatistics.add(getWebdpCacheStatistic(cacheName, mBeanServer, cacheMode));
		}

		return cacheStatistics;
	}

	private WebdpCacheStatistic getWebdpCacheStatistic(final String cacheName, final MBeanServerConnection mBeanServer, final String cacheMode) {
		WebdpCacheStatistic statistic = null;
		try {
			// Infinispan names a cache's MBean "cacheName(mode)", e.g. "Users(local)".
			String jmxQuery = MessageFormat.format("org.infinispan:type=Cache,name=\"{0}({1})\",manager=\"DefaultCacheManager\",component=Statistics", cacheName, cacheMode);
			Set<ObjectInstance> queryResults = mBeanServer.queryMBeans(new ObjectName(jmxQuery), null);
	
			// An ObjectName without wildcards matches at most one MBean, so the first result is
			// the only one.
			if (!queryResults.isEmpty()) {
				ObjectInstance objectInstance = queryResults.iterator().next();
				ObjectName cacheObjectName = objectInstance.getObjectName();
	
				// A missing attribute or a value of another type ends in the catch below.
				Integer numberOfEntries = (Integer) mBeanServer.getAttribute(cacheObjectName, "numberOfEntries");
				Long hits = (Long) mBeanServer.getAttribute(cacheObjectName, "hits");
				Double hitRatio = (Double) mBeanServer.getAttribute(cacheObjectName, "hitRatio");
				Long stores = (Long) mBeanServer.getAttribute(cacheObjectName, "stores");
				Long averageReadTime = (Long) mBeanServer.getAttribute(cacheObjectName, "averageReadTime");
				Long averageWriteTime = (Long) mBeanServer.getAttribute(cacheObjectName, "averageWriteTime");
				Long evictions = (Long) mBeanServer.getAttribute(cacheObjectName, "evictions");
				Long removeMisses = (Long) mBeanServer.getAttribute(cacheObjectName, "removeMisses");
				Long misses = (Long) mBeanServer.getAttribute(cacheObjectName, "misses");
				Long timeSinceReset = (Long) mBeanServer.getAttribute(cacheObjectName, "timeSinceReset");
				Double readWriteRatio = (Double) mBeanServer.getAttribute(cacheObjectName, "readWriteRatio");
				Boolean statisticsEnabled = (Boolean) mBeanServer.getAttribute(cacheObjectName, "statisticsEnabled");
				Long elapsedTime = (Long) mBeanServer.getAttribute(cacheObjectName, "elapsedTime");
	
				statistic = new WebdpCacheStatistic(cacheName, numberOfEntries, hits, hitRatio, stores, averageReadTime,
	                                                averageWriteTime, evictions, removeMisses, misses, timeSinceReset,
	                                                readWriteRatio, statisticsEnabled, elapsedTime);
			}
			return statistic;
		} catch (Exception e) {
			// Any JMX failure, bad object name or cast error is rethrown unchecked, so one failing
			// cache aborts the whole statistics list.
			throw new BaseException("Cannot get cache statistics", e);
		}
	}

	private String getCacheMode() {
		// The mode comes from the default configuration, so a cache's MBean is found only when its
		// own mode matches it; for example, LOCAL becomes local.
		return getCacheManager().getDefaultCacheConfiguration().clustering().cacheMode().toString().toLowerCase();
	}
}
