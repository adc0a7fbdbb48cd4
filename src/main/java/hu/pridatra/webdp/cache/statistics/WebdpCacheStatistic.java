/*
 * Holds one cache's statistics snapshot as a business entity that is not mapped by JPA. The
 * class-level annotation names a data source class by its fully qualified name, and each field's
 * annotation gives its UI field type and label. Values come in through the full constructor or the
 * setters and go out through the getters. The methods inherited from the holder interface keep
 * nothing: id, temporary id, descriptor id, state, state machine and parameter class all read as
 * null, and their setters drop the argument.
 */
package hu.pridatra.webdp.cache.statistics;

import hu.pridatra.webdp.model.annotation.CustomBusinessEntity;
import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.BusinessEntityParameter;
import hu.pridatra.webdp.model.statemachine.StateMachine;

import java.io.Serializable;

/**
 * Webdp Cache statistics entity
 */
@CustomBusinessEntity(dataSourceClassName = "hu.pridatra.webdp.cache.statistics.WebdpCacheStatisticsDataSource")
@WebdpModule(value = "wdp", defaultLabel = "Cache statisztika")
public class WebdpCacheStatistic implements WebdpCacheStatisticsIntf {
    /**
     * Every field is a boxed type, so each one stays null until it is set; nothing in this class
     * fills in defaults.
     */
    @EntityFieldType(fieldType = "StringField", defaultLabel = "cacheName")
    private String cacheName;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "numberOfEntries")
    private Integer numberOfEntries;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "hits")
    private Long hits;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "hitRatio")
    private Double hitRatio;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "stores")
    private Long stores;
    /**
     * The average read and write times are plain Longs with no unit fixed here, so the code that
     * fills them and the code that reads them must use the same unit.
     */
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "averageReadTime")
    private Long averageReadTime;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "averageWriteTime")
    private Long averageWriteTime;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "evictions")
    private Long evictions;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "removeMisses")
    private Long removeMisses;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "misses")
    private Long misses;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "timeSinceReset")
    private Long timeSinceReset;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "readWriteRatio")
    private Double readWriteRatio;
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "statisticsEnabled")
    private Boolean statisticsEnabled;
    @EntityFieldType(fieldType = "NumberField", defaultLabel = "elapsedTime")
    private Long elapsedTime;

    /**
     * Leaves every field null; the values arrive later through the setters.
     */
    public WebdpCacheStatistic() {
    }

    /**
     * Assigns the fourteen arguments one to one, in declaration order, to the fields of the same
     * name. Nine parameters are Long, so swapping two of them still compiles and only shows up as
     * wrong figures.
     */
    public WebdpCacheStatistic(String cacheName, Integer numberOfEntries, Long hits, Double hitRatio, Long stores, Long averageReadTime, Long averageWriteTime, Long evictions, Long removeMisses, Long misses, Long timeSinceReset, Double readWriteRatio, Boolean statisticsEnabled, Long elapsedTime) {
        this.cacheName = cacheName;
        this.numberOfEntries = numberOfEntries;
        this.hits = hits;
        this.hitRatio = hitRatio;
        this.stores = stores;
        this.averageReadTime = averageReadTime;
        this.averageWriteTime = averageWriteTime;
        this.evictions = evictions;
        this.removeMisses = removeMisses;
        this.misses = misses;
        this.timeSinceReset = timeSinceReset;
        this.readWriteRatio = readWriteRatio;
        this.statisticsEnabled = statisticsEnabled;
        this.elapsedTime = elapsedTime;
    }

    @Override
    public String toString() {
        // Lists every field after cacheName in declaration order inside braces, and a null field
        // prints as the text null. For example: WebdpCacheStatistic{numberOfEntries=3, hits=null,
        // ...}.
        final StringBuilder sb = new StringBuilder();
        sb.append("WebdpCacheStatistic");
        sb.append("{numberOfEntries=").append(numberOfEntries);
        sb.append(", hits=").append(hits);
        sb.append(", hitRatio=").append(hitRatio);
        sb.append(", stores=").append(stores);
        sb.append(", averageReadTime=").append(averageReadTime);
        sb.append(", averageWriteTime=").append(averageWriteTime);
        sb.append(", evictions=").append(evictions);
        sb.append(", removeMisses=").append(removeMisses);
        sb.append(", misses=").append(misses);
        sb.append(", timeSinceReset=").append(timeSinceReset);
        sb.append(", readWriteRatio=").append(readWriteRatio);
        sb.append(", statisticsEnabled=").append(statisticsEnabled);
        sb.append(", elapsedTime=").append(elapsedTime);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String getBusinessEntityDescriptorId() {
        // No descriptor id is stored, so this returns null and the matching setter ignores its
        // argument.
        return null;
    }

    @Override
    public void setBusinessEntityDescriptorId(String businessEntityDescriptor) {

    }

    @Override
    public StateMachine getStateMachine() {
        // No state machine is attached. getState likewise returns null and setState discards the
        // value.
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public void setState(String state) {

    }

    @Override
    public Class<? extends BusinessEntityParameter> getParameterClass() {
        // No parameter class exists for this entity, so callers get null.
        return null;
    }

    @Override
    public Serializable getId() {
        // No identity is stored: getId returns null and setId ignores the id, so two instances
        // cannot be told apart by id.
        return null;
    }

    @Override
    public void setId(Serializable id) {

    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public Integer getNumberOfEntries() {
        return numberOfEntries;
    }

    public void setNumberOfEntries(Integer numberOfEntries) {
        this.numberOfEntries = numberOfEntries;
    }

    public Long getHits() {
        return hits;
    }

    public void setHits(Long hits) {
        this.hits = hits;
    }

    /**
     * The ratio is stored exactly as given; this class never computes it from hits and misses, and
     * the same holds for readWriteRatio.
     */
    public Double getHitRatio() {
        return hitRatio;
    }

    public void setHitRatio(Double hitRatio) {
        this.hitRatio = hitRatio;
    }

    public Long getStores() {
        return stores;
    }

    public void setStores(Long stores) {
        this.stores = stores;
    }

    public Long getAverageReadTime() {
        return averageReadTime;
    }

    public void setAverageReadTime(Long averageReadTime) {
        this.averageReadTime = averageReadTime;
    }

    public Long getAverageWriteTime() {
        return averageWriteTime;
    }

    public void setAverageWriteTime(Long averageWriteTime) {
        this.averageWriteTime = averageWriteTime;
    }

    public Long getEvictions() {
        return evictions;
    }

    public void setEvictions(Long evictions) {
        this.evictions = evictions;
    }

    public Long getRemoveMisses() {
        return removeMisses;
    }

    public void setRemoveMisses(Long removeMisses) {
        this.removeMisses = removeMisses;
    }

    public Long getMisses() {
        return misses;
    }

    public void setMisses(Long misses) {
        this.misses = misses;
    }

    public Long getTimeSinceReset() {
        return timeSinceReset;
    }

    public void setTimeSinceReset(Long timeSinceReset) {
        this.timeSinceReset = timeSinceReset;
    }

    public Double getReadWriteRatio() {
        return readWriteRatio;
    }

    public void setReadWriteRatio(Double readWriteRatio) {
        this.readWriteRatio = readWriteRatio;
    }

    public Boolean getStatisticsEnabled() {
        return statisticsEnabled;
    }

    public void setStatisticsEnabled(Boolean statisticsEnabled) {
        this.statisticsEnabled = statisticsEnabled;
    }

    public Long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Override
    public Object getTemporaryId() {
        // Returns null, and setTemporaryId drops its argument, in the same way as the other holder
        // methods.
        return null;
    }

    @Override
    public void setTemporaryId(Object id) {

    }

}
