/*
 * Saves an event entity through the generic CrudManager after stamping new entities with a
 * creation system date and validating them. saveEventEntity first resolves the date from the
 * system-date property, then calls validate. For new entities that carry a main-entity last time,
 * validate delegates a creation check to EventEntityManager. Finally the entity is cast to
 * AuditedEntity and passed to CrudManager.save.
 */
package hu.pridatra.webdp.ejb.evententity;

import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.evententity.EventEntityManager;
import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.systemproperty.SysDateUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManagerUtil;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.ejb.core.CrudManager;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.event.EventEntity;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Date;

import javax.enterprise.inject.Default;

@Default
public class EventEntityOperations {

    public EventEntity saveEventEntity(EventEntity eventEntity, MethodExecutionContext executionContext) {
        // Új esemény entitás esetén beállítjuk a létrehozás rendszerdátumát.
        if (eventEntity.getId() == null) {
            Date systemDate = null;
            try {
                SystemPropertyEntity sysDateProperty = EJBHelper.getInstance().getEjb(SystemPropertyManager.class)
                        .getSystemProperty(SysDateUtil.SYSDATE_SYSPROP_ID);
                // If the property's actual-date flag is TRUE, the current clock time is used. A
                // null or FALSE flag falls back to the date stored in the property, so a
                // configured fixed date replaces the clock.
                systemDate = Boolean.TRUE.equals(sysDateProperty.getActualDate())
                        ? new Date()
                        : SystemPropertyManagerUtil.getSystemPropertyValueAsDate(sysDateProperty);
            } catch (SystemPropertyNotFoundException e) {
                // Nem lesz a createSystemDate beállítva
            }
            // When the property is missing or yields no date, createSystemDate is left as it was.
            if (systemDate != null) {
                eventEntity.setCreateSystemDate(systemDate);
            }
        }

        validate(eventEntity);
        return (EventEntity) EJBHelper.getInstance().getEjb(CrudManager.class).save((AuditedEntity) eventEntity, executionContext, false, true);
    }

    /**
     * Validálja az adott eseményt.
     * @param eventEntity    az esemény
     */
    protected void validate(EventEntity eventEntity) {
        Assert.notNull(eventEntity, "eventEntity must be not null!");
        ValidationException validationException = new ValidationException();

        // Létrehozás esetén validáljuk a létrehozhatóságát
        boolean validateStart = eventEntity.getId() == null && eventEntity.getMainEntityLastTime() != null;
        // Only entities without an id and with a non-null main-entity last time are checked. The
        // timestamp is passed as epoch milliseconds via getTime.
        if (validateStart) {
            EJBHelper.getInstance().getEjb(EventEntityManager.class).validateCreateEventEntity(eventEntity.getMainEntityDescrId(), eventEntity.getMainEntityId(),
                    eventEntity.getMainEntityLastTime().getTime());
        }

        validationException.throwThis();
    }

}
