/*
 * Hibernate generator for string ids made of the entity's module prefix, a slash and a number. An
 * id already set on the entity is returned as it is. Otherwise the number comes from the parent
 * sequence generator, gets an optional extra last digit, and is joined to the prefix.
 * buildDatabaseStructure turns a String id type into Long, so the sequence yields numbers that
 * generate can format.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.model.Identifiable;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.util.Properties;

import org.hibernate.boot.model.relational.QualifiedName;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.enhanced.DatabaseStructure;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

public class ModulBasedProfileAwareIdGenerator extends ProfileAwareIdGenerator {

    private final int sequenceIncrementSize;
    private int sequenceStepper;

    /**
     * The implicit parent constructor has already run the same property checks. sequence_stepper
     * defaults to -1 when missing, while sequence_incrementSize has no default, so a missing or
     * non-numeric value ends in BaseException.
     */
    public ModulBasedProfileAwareIdGenerator() {

        try {
            sequenceStepper = Integer.parseInt(ApplicationProperties.getProperty("sequence_stepper", "-1"));
        } catch (Exception e) {
            throw new BaseException("Invalid sequence_stepper:" + ApplicationProperties.getProperty("sequence_stepper"));
        }

        try {
            sequenceIncrementSize = Integer.parseInt(ApplicationProperties.getProperty("sequence_incrementSize"));
        } catch (Exception e) {
            throw new BaseException("Invalid sequence_incrementSize:" + ApplicationProperties.getProperty("sequence_incrementSize"));
        }
    }

    @Override
    public Serializable generate(SessionImplementor session, Object obj) {

        if (obj instanceof Identifiable) {
            Identifiable idObj = (Identifiable) obj;
            // A preset id is kept and no sequence value is used for it.
            if (idObj.getId() != null) return idObj.getId();
        }

        // The cast to Long holds because buildDatabaseStructure forces a LongType structure.
        Long id = (Long) super.generate(session, obj);

        if (sequenceStepper >= 0) {
            // Applies only when the stepper is 0 or more; for example, 42 with stepper 3 becomes
            // 423.
            id = (id * 10) + sequenceStepper;
        }

        // The entity must extend ModuleSpecificEntityWithGenId, or the cast throws
        // ClassCastException; for example, prefix "ABC" and number 423 give "ABC/423".
        return ((ModuleSpecificEntityWithGenId) obj).getModulePrefix() + "/" + id;
    }

    @Override
    protected DatabaseStructure buildDatabaseStructure(final Type type, final Properties params, final JdbcEnvironment jdbcEnvironment, boolean forceTableUse, QualifiedName sequenceName, int initialValue, int incrementSize) {
        // Csak számokat generalunk, nem Stringeket!
        Type typeValue = type;
        // Without this swap, a String id mapping would give the sequence structure a string type.
        if (type instanceof StringType) {
            typeValue = new LongType();
        }
        return super.buildDatabaseStructure(typeValue, params, jdbcEnvironment, forceTableUse, sequenceName, initialValue, incrementSize);
    }
}
