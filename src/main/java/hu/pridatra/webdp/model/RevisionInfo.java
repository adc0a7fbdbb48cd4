/*
 * Maps the Envers revision entity to the table WDP_REVINFO. On each revision, Envers fills the
 * number from the named generator and stamps the time in milliseconds. getRevisionDate turns that
 * stored number back into a Date.
 */
package hu.pridatra.webdp.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Envers revision entity. The audit cleaner reads the table WDP_REVINFO by its id and TIMESTAMP
 * (epoch milliseconds) columns in native SQL.
 */
@Entity
@RevisionEntity
@Table(name = "WDP_REVINFO")
public class RevisionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by the strategy class named in GenericGenerator; as a primitive long, an unsaved
     * instance holds 0.
     */
    @Id
    @GeneratedValue(generator = "revision_id_generator")
    @GenericGenerator(name = "revision_id_generator", strategy = "hu.pridatra.webdp.model.common.ProfileAwareIdGenerator")
    @RevisionNumber
    @Column(name = "id")
    private long id;

    @RevisionTimestamp
    @Column(name = "TIMESTAMP")
    private long timestamp;

    public long getId() {
        return id;
    }

    public Date getRevisionDate() {
        // Builds a new Date on each call from the stored milliseconds; a revision never stamped
        // holds 0 and so gives the epoch start.
        return new Date(timestamp);
    }
}
