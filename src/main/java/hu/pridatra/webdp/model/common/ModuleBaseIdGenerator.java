/*
 * Keeps an id already set on the entity; otherwise it asks a ModuleSpecificEntity to compute its
 * own id, and rejects any other object with UnsupportedOperationException.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.Identifiable;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

public class ModuleBaseIdGenerator implements IdentifierGenerator {

    @Override
    public Serializable generate(SessionImplementor session, Object object) throws HibernateException {

        if (object instanceof Identifiable) {
            Identifiable idObj = (Identifiable) object;
            if (idObj.getId() != null) return idObj.getId();
        }

        if (object instanceof ModuleSpecificEntity) {
            // The same generateId result drives equals and hashCode in ModuleSpecificEntity.
            return ((ModuleSpecificEntity) object).generateId();
        }

        throw new UnsupportedOperationException();
    }
}
