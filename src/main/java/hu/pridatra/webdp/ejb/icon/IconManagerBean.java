/*
 * Manages IconEntity records and keeps them in a cache keyed by icon key. init fetches the cache
 * by name. loadCaches installs a loader that reads every icon from the database and replaces the
 * cache contents; reloadMap reruns that installed loader, so loadCaches has to run first.
 * findByKey and the list getters read only the cache, and save writes to both the database and the
 * cache. getIconList and checkExists query the database directly. addIconZip imports each zip
 * entry through IconLoader.
 */
package hu.pridatra.webdp.ejb.icon;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.cache.AbstractCacheLoader;
import hu.pridatra.webdp.api.cache.WebdpCache;
import hu.pridatra.webdp.api.cache.WebdpCacheManager;
import hu.pridatra.webdp.api.icon.IconManager;
import hu.pridatra.webdp.api.icon.IconManagerRemote;
import hu.pridatra.webdp.ejb.configuration.IconLoader;
import hu.pridatra.webdp.ejb.core.AbstractManager;
import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.Assert;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Az Icon entitás mûveleteit végzô osztály.
 */
@Stateless
@Local(IconManager.class)
@Remote(IconManagerRemote.class)
public class IconManagerBean extends AbstractManager implements IconManager {

    private static final Logger logger = LoggerFactory.getLogger(IconManagerBean.class);

    /**
     * Képi állományok kiterjesztései.
     */
    private final Set<String> IMAGE_EXTENSIONS = Sets.newHashSet("png", "jpg", "jpeg", "gif");

    /**
     * Cache kezelô.
     */
    @EJB
    private WebdpCacheManager cacheManager;

    /**
     * Ikonok cache-eben tárolására szolgáló Map, az ikon azonosítója (key) az egyedi azonosító.
     */
    private WebdpCache<String, IconEntity> iconCacheByKey;

    @PostConstruct
    public void init() {
        // Runs after injection, so cacheManager is set when the cache is fetched here.
        this.iconCacheByKey = cacheManager.getCache("IconCacheByKey");
    }

    /**
     * Visszaadja az összes ikot a cache alapján.
     *
     * @return Ikonok listája.
     */
    @Override
    public List<IconEntity> getCachedList() {
        return getFilteredCachedList(null);
    }

    /**
     * Visszaadja a rendszer által használt ikonokat.
     *
     * @return Ikonok listája.
     */
    public List<IconEntity> getSystemIcons() {
        // Boolean.TRUE.equals counts an icon whose system flag is null as not a system icon.
        return getFilteredCachedList((IconEntity icon) -> Boolean.TRUE.equals(icon.getSystemIcon()));
    }

    /**
     * Visszaadj az ikonok szûrt listáját a cache alapján.
     *
     * @return Ikonok listája.
     */
    private List<IconEntity> getFilteredCachedList(Predicate<IconEntity> filter) {
        // A null filter returns every cached icon. Both branches build a new list, so changes to
        // the returned list do not alter the cache.
        if (filter != null) {
            return iconCacheByKey.values().stream().filter(filter).collect(Collectors.toList());
        }
        return Lists.newArrayList(iconCacheByKey.values());
    }

    /**
     * Cache újratöltés.
     */
    public void reloadMap() {
        // Runs the loader installed by loadCaches, which clears the cache and refills it from the
        // database.
        iconCacheByKey.getCacheLoader().load();
    }

    /**
     * Visszaadja az ikonok listáját.
     *
     * @return Ikonok listája.
     */
    public List<IconEntity> getIconList() {
        // Reads from the database, not from the cache.
        String jpql = "select iconEntity from IconEntity iconEntity";
        return runJPQLQuery(jpql, IconEntity.class);
    }

    @Override
    public Boolean addIconZip(String zipFile) {
        // Each image of the zip is stored as the module icon folders are, keyed by its file name.
        IconLoader iconLoader = new IconLoader(null, new MethodExecutionContext(User.SYSTEM_USER));
        // Try-with-resources closes the zip whether the loop finishes or throws.
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // The directory part of the entry name is dropped, so "icons/a/save.png" is stored
                // as "save.png". Each entry is read fully into memory before loading.
                iconLoader.loadIcon(new File(entry.getName()).getName(), ByteSource.wrap(ByteStreams.toByteArray(zip.getInputStream(entry))));
            }
            return true;
        } catch (IOException e) {
            logger.error("Failed to load icon zip " + zipFile, e);
            return false;
        }
    }

    /**
     * The cache is updated with the instance returned by super.save, under its icon key, so
     * findByKey sees it without a reload.
     */
    @Override
    public IconEntity save(IconEntity entity, MethodExecutionContext executionContext) {
        // Mentés
        IconEntity icon = super.save(entity, executionContext);
        // Cache elemmentés
        iconCacheByKey.put(icon.getIconKey(), icon);
        return icon;
    }

    /**
     * Key alapján ikon keresés.
     *
     * @param key Ikon kulcsa.
     * @return Ikon
     */
    @Override
    public IconEntity findByKey(String key) {
        // A null key returns null without touching the cache.
        if (key == null) {
            return null;
        }

        // Looks only in the cache, so an icon stored in the database but not yet loaded into the
        // cache is not found.
        return iconCacheByKey.get(key);
    }

    @Override
    public boolean checkExists(String key) {
        // Counts matching rows in the database rather than the cache. A null count is treated as
        // not existing.
        Long count = (Long) runJPQLQueryWithSingleResult("select count(iconEntity) from IconEntity iconEntity where iconKey = ?", key);
        return count != null && count > 0;
    }

    @Override
    public boolean checkImageExtension(String fileName) {
        Assert.notNull(fileName, "File name must be not null!");
        for (String extension : IMAGE_EXTENSIONS) {
            // Matching ignores case and needs the dot: "Logo.PNG" matches, but a file named just
            // "png" does not.
            if (fileName.toLowerCase().endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadCaches() {
        // The loader builds the whole new map before clearing the cache, so a failing query leaves
        // the old contents in place. If two icons share a key, the later one in the list wins.
        AbstractCacheLoader iconCacheLoader = new AbstractCacheLoader() {
            @Override
            public void load() {
                List<IconEntity> allIcons = findAll(IconEntity.class);
                Map<String, IconEntity> newValues = Maps.newHashMap();
                for (IconEntity icon : allIcons) {
                    newValues.put(icon.getIconKey(), icon);
                }
                iconCacheByKey.clear();
                iconCacheByKey.putAll(newValues);
            }
        };
        // The loader is stored on the cache so that reloadMap can run it again later.
        this.iconCacheByKey.setCacheLoader(iconCacheLoader);
        // Fills the cache right away.
        iconCacheLoader.load();
    }
}
