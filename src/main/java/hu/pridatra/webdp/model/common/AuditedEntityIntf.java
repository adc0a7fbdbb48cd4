/*
 * The audit contract: last and creation time and user, last transition, and the deleted flag, on
 * top of BusinessEntityHolder.
 */
package hu.pridatra.webdp.model.common;

import java.io.Serializable;
import java.util.Date;

public interface AuditedEntityIntf<ID extends Serializable> extends BusinessEntityHolder<ID> {

    Date getLastTime();

    void setLastTime(Date lastTime);

    String getLastTransition();

    void setLastTransition(String lastTransition);

    String getLastUser();

    void setLastUser(String lastUser);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    String getCreateUser();

    void setCreateUser(String createUser);

    Boolean getDeleted();

    void setDeleted(Boolean deleted);

}
