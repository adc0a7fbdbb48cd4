/*
 * Persists one user's subscription to a watched entity instance, identified by its entity id and
 * descriptor id as strings, together with an active flag and a map of subscription intervals. Rows
 * are audited, and the unique constraint on user, entity id and descriptor id allows at most one
 * watcher per user for each watched instance. isInSubscriptionTime decides whether a given moment
 * is covered. It checks the stored intervals first and then, for an active watcher, whether the
 * moment falls after getLastTime().
 */
package hu.pridatra.webdp.model.streamline;

import com.google.common.collect.Maps;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import hu.pridatra.webdp.model.annotation.EntityFieldType;
import hu.pridatra.webdp.model.annotation.WebdpModule;
import hu.pridatra.webdp.model.common.NonVersionedBaseEntity;
import hu.pridatra.webdp.model.configuration.transfer.AuditedEntityConverter;
import hu.pridatra.webdp.model.page.StaticViewConfigurations;
import hu.pridatra.webdp.model.user.User;

import java.util.Date;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.envers.Audited;

@Entity
@Audited
@Table(name = "WDP_STREAMLINE_WATCHER", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "user_id", "watched_entity_id",
                "watched_descriptor_id" }) })
@WebdpModule(value = "wdp", defaultLabel = "Üzenőfal feliratkozás")
@StaticViewConfigurations(list = "staticList", edit = "staticEdit", view = "staticEdit", selector = "staticList")
public class StreamlineWatcher extends NonVersionedBaseEntity {

    @ManyToOne
    @JoinColumn(name = "user_id")
    @EntityFieldType(fieldType = "RelationField", defaultLabel = "Feliratkozó", mandatory = true, editable = false)
    @XStreamConverter(AuditedEntityConverter.class)
    private User user;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feliratkozott entitás példány azonosító", mandatory = true, editable = false)
    @Column(name = "watched_entity_id")
    private String watchedEntityId;

    @EntityFieldType(fieldType = "StringField", defaultLabel = "Feliratkozott entitás leíró", mandatory = true, editable = false)
    @Column(name = "watched_descriptor_id")
    private String watchedDescriptorId;

    // Starts as true for new instances, including those built by the no-argument constructor.
    @EntityFieldType(fieldType = "BooleanField", defaultLabel = "Aktív")
    @Column(name = "is_active")
    private Boolean active = true;

    // Maps each interval start to its end, and is loaded eagerly with the watcher; it starts as an
    // empty map so iteration also works on a newly built watcher.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "WDP_SUBSCRIPTION_TIMES", joinColumns = @JoinColumn(name = "WATCHER_ID"))
    private Map<Date, Date> subscriptionTimes = Maps.newHashMap();

    // No-argument constructor that JPA needs to instantiate the entity.
    public StreamlineWatcher() {
    }

    public StreamlineWatcher(User pUser, String pWatchedEntityId, String pWatchedDescriptorId) {
        this.user = pUser;
        this.watchedEntityId = pWatchedEntityId;
        this.watchedDescriptorId = pWatchedDescriptorId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User userId) {
        this.user = userId;
    }

    public String getWatchedEntityId() {
        return watchedEntityId;
    }

    public void setWatchedEntityId(String watchedEntityId) {
        this.watchedEntityId = watchedEntityId;
    }

    public String getWatchedDescriptorId() {
        return watchedDescriptorId;
    }

    public void setWatchedDescriptorId(String watchedDescriptorId) {
        this.watchedDescriptorId = watchedDescriptorId;
    }

    // Only an explicit FALSE yields false; a null column value reads as true, so the result is
    // never null.
    public Boolean getActive() {
        return !Boolean.FALSE.equals(active);
    }

    public void setActive(Boolean pActive) {
        this.active = pActive;
    }

    // Both interval bounds are exclusive: with an interval from 10:00 to 12:00, 11:00 matches but
    // 10:00 and 12:00 do not. The loop stops at the first matching interval.
    public boolean isInSubscriptionTime(Date notiCreation) {
        boolean found = false;
        for (Date startTime : this.subscriptionTimes.keySet()) {
            if (notiCreation.after(startTime)) {
                Date endTime = this.subscriptionTimes.get(startTime);
                if (notiCreation.before(endTime)) {
                    found = true;
                    break;
                }
            }
        }
        // an active watcher also covers everything after the last time
        if (this.getActive() && notiCreation.after(this.getLastTime())) {
            found = true;
        }
        return found;
    }

    public Map<Date, Date> getSubscriptionTimes() {
        return subscriptionTimes;
    }

    // Replaces the map reference itself rather than its contents.
    public void setSubscriptionTimes(Map<Date, Date> subscriptionTimes) {
        this.subscriptionTimes = subscriptionTimes;
    }
}
