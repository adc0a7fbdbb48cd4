/*
 * Sequence-based generator for numeric ids, whose increment size, initial value and optional extra
 * last digit come from application properties. An audited entity that already has an id keeps it.
 * Otherwise the next sequence value is taken and, when sequence_stepper is 0 or more, multiplied
 * by ten with the stepper added. Values produced with different steppers from 0 to 9 therefore
 * never collide.
 */
package hu.pridatra.webdp.model.common;

import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.io.Serializable;
import java.util.Properties;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.enhanced.SequenceStyleGenerator;

public class ProfileAwareIdGenerator extends SequenceStyleGenerator {

    private int sequenceStepper;
    private int sequenceIncrementSize;

    public ProfileAwareIdGenerator() {

        try {
            // A missing property gives -1, which turns the extra digit off; a non-numeric value
            // makes the constructor throw BaseException.
            sequenceStepper = Integer.parseInt(ApplicationProperties.getProperty("sequence_stepper", "-1"));
        } catch (Exception e) {
            throw new BaseException("Invalid sequence_stepper:" + ApplicationProperties.getProperty("sequence_stepper"));
        }

        try {
            // There is no default, so a missing property ends in BaseException.
            sequenceIncrementSize = Integer.parseInt(ApplicationProperties.getProperty("sequence_incrementSize"));
        } catch (Exception e) {
            throw new BaseException("Invalid sequence_incrementSize:" + ApplicationProperties.getProperty("sequence_incrementSize"));
        }
    }

    @Override
    public Serializable generate(SessionImplementor session, Object obj) {

        if (obj instanceof AuditedEntity && ((AuditedEntity)obj).getId() != null) {
            // The existing id must be a Long, because it is cast after a raw AuditedEntity check.
            return (Long) ((AuditedEntity)obj).getId();
        }

        Long id = (Long) super.generate(session, obj);

        if (sequenceStepper < 0) {
            return id;
        }

        // For example, sequence value 42 with stepper 3 gives 423.
        id = (id * 10) + sequenceStepper;

        return id;
    }

    /**
     * The property value overrides any increment size given in the mapping's params.
     */
    protected int determineIncrementSize(Properties params) {
        return sequenceIncrementSize;
    }

    protected int determineInitialValue(Properties params) {
        // Defaults to 1 when unset; a non-numeric value throws NumberFormatException.
        Integer sequence_initialValue = Integer.valueOf(ApplicationProperties.getProperty("sequence_initialValue", "1"));
        return sequence_initialValue;
    }

}
