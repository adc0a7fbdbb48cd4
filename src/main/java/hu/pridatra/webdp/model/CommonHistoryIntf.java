/*
 * Accessor contract for a history record with a Long id, tied to a master audited entity. It
 * records descriptor ids for the master and slave entities, the slave's id, the operation and
 * description, a current and previous revision pair, and create and last-change times and users.
 */
package hu.pridatra.webdp.model;

import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.history.HistoryOperation;

import java.util.Date;

public interface CommonHistoryIntf<T extends AuditedEntity<Long>> extends Identifiable<Long> {
    T getMasterEntity();

    void setMasterEntity(T masterEntity);

    String getMasterEntityDescriptorId();

    void setMasterEntityDescriptorId(String id);

    String getSlaveEntityDescriptorId();

    void setSlaveEntityDescriptorId(String id);

    Long getSlaveEntityId();

    void setSlaveEntityId(Long id);

    HistoryOperation getHistoryOperation();

    void setHistoryOperation(HistoryOperation historyOperation);

    String getHistoryDescription();

    void setHistoryDescription(String historyDescription);

    /**
     * Together with getPreviousRevision, this brackets the change the record describes.
     */
    Long getCurrentRevision();

    void setCurrentRevision(Long currentVersion);

    Long getPreviousRevision();

    void setPreviousRevision(Long previousVersion);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    Date getLastTime();

    void setLastTime(Date lastTime);

    String getCreateUser();

    void setCreateUser(String user);

    String getLastUser();

    void setLastUser(String user);
}
