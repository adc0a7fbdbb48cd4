/*
 * Creates system properties from the module's csv/<reference name>-systempropertyentity.csv,
 * following CsvProcessor's file naming. A line whose id already resolves through
 * SystemPropertyManager is left alone, so existing values are never overwritten. A missing id gets
 * a new entity filled from ten fixed columns. Validation failures on save are logged with their
 * translated messages and that line is skipped, while other runtime errors propagate to
 * CsvProcessor.run.
 */
package hu.pridatra.webdp.ejb.configuration;

import hu.pridatra.webdp.api.exception.ValidationException;
import hu.pridatra.webdp.api.exception.ValidationMessage;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.univ.UniversalLanguageManager;
import hu.pridatra.webdp.model.BusinessModuleEntity;
import hu.pridatra.webdp.model.SystemPropertyEntity;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.statemachine.DefaultStateMachine;
import hu.pridatra.webdp.util.EJBHelper;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The system properties are loaded on module initializing by this class.<br>
 * It expects the following header fields.<br>
 * 	id, fieldType,section, referenceName, value, actualDate, description, displayNameUniv, fieldTypeXml, environmentSpecific 
 *
 */
public class SystemPropertyCsvProcessor extends CsvProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(SystemPropertyCsvProcessor.class);
	
	private final SystemPropertyManager systemPropertyManager;
	
	private final UniversalLanguageManager univManager;
	
	public SystemPropertyCsvProcessor(BusinessModuleEntity businessModuleEntity) {
		super(SystemPropertyEntity.class, businessModuleEntity);
		this.systemPropertyManager = EJBHelper.getInstance().getEjb(SystemPropertyManager.class);
		this.univManager = EJBHelper.getInstance().getEjb(UniversalLanguageManager.class);
	}

	@Override
	public void handleLine(String[] nextLine) {
		// Columns are read by position and the header names are not consulted; a line with fewer
		// than ten columns fails with an index error, which CsvProcessor.run logs with the line
		// number and rethrows.
		String systemPropertyId = nextLine[0];
		
		try {
			systemPropertyManager.getSystemProperty(systemPropertyId);
		} catch (SystemPropertyNotFoundException exeption) {
			// the property does not exist yet
			
			SystemPropertyEntity entity = new SystemPropertyEntity();
			entity.setId(systemPropertyId);
			// valueOf needs the exact enum constant name; anything else throws
			// IllegalArgumentException and stops the file.
			entity.setType(FieldType.valueOf(nextLine[1]));
			entity.setSection(nextLine[2]);
			entity.setReferenceName(nextLine[3]);
			entity.setValue(nextLine[4]);
			// The actualDate column is read as a boolean flag through parseBoolean, not as a date.
			entity.setActualDate(parseBoolean(nextLine[5]));
			entity.setDescription(nextLine[6]);
			entity.setDisplayNameUniv(nextLine[7]);
			entity.setFieldTypeXml(nextLine[8]);
			entity.setEnvironmentSpecific(parseBoolean(nextLine[9]));
			entity.setState(DefaultStateMachine.Status.CREATED.name());
			entity.setBusinessModule(businessModuleEntity);
			try {
				systemPropertyManager.saveSystemProperty(entity, executionContext);
			} catch (ValidationException e) {
			    List<ValidationMessage> messages = e.getValidationMessages();
                String fieldValidationErrors = "";
                if ( (messages != null) && (!messages.isEmpty())) {
                    // Builds, for example, "\nFieldDTO validation errors:\nfield 'Value':
                    // <message>", with a newline between entries and none after the last; texts
                    // are resolved in English, and the raw field name is used when no field text
                    // key exists.
                    StringBuilder sb = new StringBuilder().append("\nFieldDTO validation errors:\n");
                    Iterator<ValidationMessage> iter = messages.iterator();
                    while(iter.hasNext()) {
                        ValidationMessage msg = iter.next();
                        sb.append("field '")
                          .append(msg.getFieldNameUniv() != null ? univManager.getValue(msg.getFieldNameUniv(), "en", new Object[0]) : msg.getFieldName())
							.append("': ")
                          .append(univManager.getValue(msg.getMessageUnivId(), "en", msg.getParameters()));
                        if (iter.hasNext()) {
                            sb.append("\n");
                        }
                    }
                    fieldValidationErrors = sb.toString();
                }
                // Logged rather than rethrown, so one invalid property does not stop the remaining
                // lines.
                logger.error("Cannot create system property '"+ systemPropertyId + "' from csv. The system property is not valid!" + fieldValidationErrors, e);
			}
		}
		
	}

	private Boolean parseBoolean(String booleanAsString) {
		// Null arrives when the column said null in any case, because CsvProcessor maps that word
		// to null before handleLine runs.
		if (booleanAsString == null) {
			return null;
		}
		
		try {
			// Integers map zero to false and any other value to true, so "0" is false and "2" is
			// true; other text falls back to Boolean.parseBoolean, where only "true" in any case
			// is true, so an empty column becomes false.
			int integer = Integer.parseInt(booleanAsString);
			return integer == 0 ? Boolean.FALSE : Boolean.TRUE;
		} catch (NumberFormatException nExeption) {
			return Boolean.parseBoolean(booleanAsString);
		}
	}

}
