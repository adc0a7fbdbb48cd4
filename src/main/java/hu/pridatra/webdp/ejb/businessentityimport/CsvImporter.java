package hu.pridatra.webdp.ejb.businessentityimport;

import au.com.bytecode.opencsv.CSVReader;

import hu.pridatra.webdp.api.businessentityimport.BusinessEntityImportException;
import hu.pridatra.webdp.api.data.valueconverter.ValueConversionException;
import hu.pridatra.webdp.api.fieldtypeprovider.FieldTypeProviderManager;
import hu.pridatra.webdp.api.statemachine.StateMachineManager;
import hu.pridatra.webdp.ejb.businessentity.BusinessEntityDescriptorItemCollector;
import hu.pridatra.webdp.ejb.listcontentexport.OpenCsvUtil;
import hu.pridatra.webdp.ejb.ruleexecutor.executorimpl.MVELRuleUtil;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptor;
import hu.pridatra.webdp.model.businessentity.BusinessEntityDescriptorItem;
import hu.pridatra.webdp.model.businessentity.field.FieldType;
import hu.pridatra.webdp.model.businessentity.field.descriptor.RelationFieldDescriptor;
import hu.pridatra.webdp.model.common.BusinessEntityHolder;
import hu.pridatra.webdp.model.statemachine.StateMachine;
import hu.pridatra.webdp.util.Assert;
import hu.pridatra.webdp.util.BeanUtils;
import hu.pridatra.webdp.util.EJBHelper;
import hu.pridatra.webdp.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BusinessEntityImporter} implementation for importing entities from CSV file.
 * 
 * @param <T>
 *            The type of the business entity holder
 */
public class CsvImporter<T extends Serializable> implements BusinessEntityImporter<ImportedEntityInfo<T>> {
	/**
	 * Slf4j logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CsvImporter.class);

	/**
	 * The {@link FieldTypeProviderManager} needed to convert string value to the expected java object.
	 */
	private FieldTypeProviderManager fieldTypeProviderManager;

	/**
	 * The {@link StateMachine} of the processed entity type.
	 */
	private StateMachine stateMachine;

	/**
	 * {@link CSVReader} instance used for reading CSV file.
	 */
	private CSVReader reader;

	/**
	 * {@link InputStream} holding the CSV file.
	 */
	private InputStream inputStream;

	/**
	 * Number of the lines processed.
	 */
	private int linesProcessed = 0;

	/**
	 * The {@link BusinessEntityDescriptor} that defines the data format of the imported entities.
	 */
	private BusinessEntityDescriptor entityDescriptor;

	/**
	 * Map of {@link BusinessEntityDescriptorItem}s that describes the columns of the input CSV file.
	 */
	private Map<String, BusinessEntityDescriptorItem> descriptorItems;

	/**
	 * The list of property ids detected during processing the header row of the input CSV file.
	 */
	private final List<String> propertyIds = new ArrayList<String>();

	/**
	 * Initializes the importer with the given parameters.
	 * 
	 * @param entityDescriptor
	 *            The {@link BusinessEntityDescriptor} that defines the data format of the imported entities
	 * @param inputStream
	 *            {@link InputStream} holding the CSV file.
	 */
	@Override
	public void init(final BusinessEntityDescriptor entityDescriptor, final InputStream inputStream) {
		// Only stores the arguments. Nothing is read until the first readNext call, which also
		// reads the header row.
		Assert.notNull(entityDescriptor, "entityDescriptor must be not null!");
		Assert.notNull(inputStream, "inputStream must be not null!");

		this.inputStream = inputStream;
		this.entityDescriptor = entityDescriptor;
	}

	/**
	 * Processes the input CSV input stream
	 * 
	 * @return The list of {@link ImportedEntityInfo}s resulted from import of the input CSV file.
	 * 
	 * @see BusinessEntityImporter#readAll()
	 */
	@Override
	public List<ImportedEntityInfo<T>> readAll() {
		final List<ImportedEntityInfo<T>> entities = new ArrayList<ImportedEntityInfo<T>>();

		ImportedEntityInfo<T> newEntity = null;
		// Stops at the first null, which marks the end of the stream. Any import exception aborts
		// the whole call, and no partial list is returned.
		while ((newEntity = readNext()) != null) {
			entities.add(newEntity);
		}
		return entities;
	}

	/**
	 * Reads the next row of the input CSV stream.
	 * 
	 * @return Object of type {@link ImportedEntityInfo}, that wraps the newly created instance of the exported entity.
	 * 
	 * @see BusinessEntityImporter#readNext()
	 */
	@Override
	public ImportedEntityInfo<T> readNext() {
		final String[] row = readNextLine();
		if (row == null) {
			return null;
		}

		final ImportedEntityInfo<T> entity = toEntity(row);
		// The header row is counted too, so linesProcessed + 1 is always the 1-based number of the
		// line being read. For example, after the header and two data rows, an error reports line
		// 4.
		linesProcessed++;
		return entity;
	}

	/**
	 * Reads the next line of the CSV file.
	 * 
	 * @return the next line read from the CSV file, or <code>null</code> if the end of the file is already reached.
	 */
	private String[] readNextLine() {
		try {
			// On the first call getReader reads the header row, so this returns the first data
			// row.
			return getReader().readNext();
		} catch (final IOException e) {
			final int lineNumber = linesProcessed + 1;
			throw createException("error while reading line " + lineNumber, e, lineNumber, null);
		}
	}

	/**
	 * Returns the initialized {@link CSVReader} instance.
	 */
	private CSVReader getReader() {
		if (reader == null) {
			try {
				// The reader must be assigned before readNextLine is called on the next line. That
				// call re-enters getReader, and a null field here would recurse forever.
				reader = OpenCsvUtil.createReader(new InputStreamReader(inputStream, "UTF-8"));
				final String[] headerRow = readNextLine();
				processHeaderRow(headerRow);
			} catch (final UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this branch is not expected to run.
				throw createException("Cannot instantiate reader class " + CSVReader.class
						+ ": unsupported encoding!", e, null, null);
			}
		}

		return reader;
	}

	/**
	 * Processes the header row of the input CSV file.
	 * 
	 * @param headerRow
	 *            the content of the header row
	 */
	private void processHeaderRow(final String[] headerRow) {
		if (headerRow == null) {
			// An empty stream has no header row, and this error reports line 1.
			throw createException("The header row is missing!", null, linesProcessed + 1, null);
		}

		for (int i = 0; i < headerRow.length; i++) {
			if (StringUtils.isEmpty(headerRow[i])) {
				// Columns are reported 1-based. A blank header cell at index 0 is reported as
				// column 1.
				throw createException("Header column is missing!", null, linesProcessed + 1, i + 1);
			}

			try {
				propertyIds.add(BusinessEntityImportUtil.getPropertyIdFromCsvHeaderColumn(headerRow[i]));
			} catch (final BusinessEntityImportException e) {
				// Adds the header position to exceptions thrown while parsing a column name.
				e.setLineNumber(linesProcessed + 1);
				e.setColumnNumber(i + 1);
				throw e;
			}
		}

		final Set<String> itemIds = new HashSet<String>(propertyIds);
		// These two ids are always collected, even when they have no header column.
		// fillEntityProperties checks for them to decide whether to set the descriptor id and the
		// initial state.
		itemIds.add("businessEntityDescriptorId");
		itemIds.add("state");

		descriptorItems = BusinessEntityDescriptorItemCollector.collectDescriptors(entityDescriptor, itemIds, null,
				false).getItemDescriptors();

		// Unknown header columns only produce a warning. Their values are skipped later because no
		// descriptor item is found for them.
		if (!descriptorItems.keySet().containsAll(propertyIds)) {
			final StringBuilder warnMessageBuilder = new StringBuilder(
					"Invalid header columns: cannot find descriptor item for property ids ");
			int counter = 0;
			for (final String propId : propertyIds) {
				if (!descriptorItems.containsKey(propId)) {
					if (counter > 0) {
						warnMessageBuilder.append(", ");
					}
					warnMessageBuilder.append("'").append(propId).append("'");
					counter++;
				}
			}
			warnMessageBuilder.append("!");

			logger.warn(warnMessageBuilder.toString());
		}

		// Counts the header as a processed line so that data line numbers match the file.
		linesProcessed++;
	}

	/**
	 * Creates bean instances from the property values provided in the input parameter.
	 * 
	 * @param line
	 *            property values read from the input CSV file
	 * @return the newly created instance of the entity
	 */
	private ImportedEntityInfo<T> toEntity(final String[] line) {
		if (line == null) {
			return null;
		}

		// Every data row must have exactly as many columns as the header, whether it has fewer or
		// more.
		if (line.length != propertyIds.size()) {
			final int lineNumber = linesProcessed + 1;
			throw createException("There are " + propertyIds.size() + " header columns but line " + lineNumber
					+ " contains only " + line.length + " columns!", null, lineNumber, null);
		}

		// create a new entity
		@SuppressWarnings("unchecked")
		final BusinessEntityHolder<T> entity = (BusinessEntityHolder<T>) BeanUtils.instantiate(entityDescriptor
				.getJavaClass());
		// Each row produces a new instance of the descriptor's Java class, wrapped so that
		// import-only ids can travel with it.
		final ImportedEntityInfo<T> entityInfo = new ImportedEntityInfo<T>(entity);

		// fill the entity's properties
		fillEntityProperties(line, entityInfo);

		return entityInfo;
	}

	/**
	 * Fills the properties of the wrapped entity from the values provided in the input CSV file.
	 * 
	 * @param properties
	 *            property values read from the input CSV file
	 */
	private void fillEntityProperties(final String[] properties, final ImportedEntityInfo<T> entityInfo) {
		for (int i = 0; i < properties.length; i++) {

			// trim
			final String stringValue = properties[i] == null ? null : properties[i].trim();

			// Index i matches the header column i. The length check in toEntity guarantees this
			// index exists.
			final String propId = propertyIds.get(i);
			final BusinessEntityDescriptorItem item = descriptorItems.get(propId);

			if (item != null) {
				try {
					// The id column is never converted or set on the entity. Its trimmed text is
					// kept only as the row's import-local id.
					if ("id".equals(propId)) {
						// store the dummy (not final) value of the entity's id
						entityInfo.setDummyEntityId(stringValue);
					} else {
						final Object fieldValue = fieldValueFromString(stringValue, item);

						// A non-empty relation value that converts to null is kept as a dummy
						// relation, keyed by property id, with the target descriptor id. It is not
						// treated as a missing value.
						if (FieldType.RelationField.name().equals(item.getFieldType()) && StringUtils.isNotEmpty(stringValue)
								&& (fieldValue == null)) {

							// store the dummy value of the target entity's id that will be resolved later
							Map<String, ImportedEntityInfo.DummyRelation> dummyRelations = entityInfo.getDummyRelations();
							// The map is created only when needed, so getDummyRelations returns
							// null for rows without such relations.
							if (dummyRelations == null) {
								dummyRelations = new HashMap<String, ImportedEntityInfo.DummyRelation>();
								entityInfo.setDummyRelations(dummyRelations);
							}

							final ImportedEntityInfo.DummyRelation rel = new ImportedEntityInfo.DummyRelation(stringValue, 
									((RelationFieldDescriptor) item.getDescriptor()).getTargetBusinessEntityId());
							dummyRelations.put(propId, rel);

						} else {

							// store the value of the property
							if ((fieldValue == null) && Boolean.TRUE.equals(item.getDbMandatory())) {
								throw createException("The column '" + propId + "' is mandatory in the database!",
										null, null, null);
							}

							MVELRuleUtil.setValueForBusinessEntityItem(entityInfo.getEntity(), item, fieldValue);
						}
					} // if-else
				} catch (final BusinessEntityImportException e) {
					e.setLineNumber(linesProcessed + 1);
					e.setColumnNumber(i + 1);
					throw e;
				} catch (final Exception e) {
					throw createException("Cannot convert string value to the expected format!", e, linesProcessed + 1, i + 1);
				}
			}
		}

		// should we set the entity descriptor id property?
		if (descriptorItems.containsKey("businessEntityDescriptorId")) {
			// Always set from the descriptor, whatever the row contains.
			entityInfo.getEntity().setBusinessEntityDescriptorId(entityDescriptor.getId());
		}
		// should we set the state property?
		if (descriptorItems.containsKey("state")) {
			// This runs after the column loop, so it replaces any value read from a state column
			// with the initial transition's target node id.
			entityInfo.getEntity().setState(getStateMachine().getInitialTransition().getFinalNode().getId());
		}
	}

	/**
	 * Converts the input string value to a Java object that is type compatible with the input
	 * {@link BusinessEntityDescriptorItem}.
	 * 
	 * @param stringValue
	 *            The string representation of the property value read form the input CSV file
	 * @param item
	 *            The field descriptor of the field corresponding to the value read from the input CSV file
	 * @return The Java object representation of the string value read form the input CSV file
	 */
	private Object fieldValueFromString(final String stringValue, final BusinessEntityDescriptorItem item) {
		try {
			return getFieldTypeProviderManager().fieldValueFromString(stringValue, item);
		} catch (final ValueConversionException e) {
			// The conversion exception's own cause becomes the cause, not the exception itself.
			// The caller adds the line and column.
			throw createException(e.getMessage(), e.getCause(), null, null);
		}
	}

	/**
	 * Creates the corresponding {@link BusinessEntityImportException} and sets line and column number information.
	 * 
	 * @param message
	 *            the message of exception
	 * @param cause
	 *            the cause
	 * @param lineNumber
	 *            the number of the line where the exception was thrown
	 * @param columnNumber
	 *            the number of the column where the exception was thrown
	 * @return the created exception
	 */
	private BusinessEntityImportException createException(final String message, final Throwable cause,
			final Integer lineNumber, final Integer columnNumber) {
		final BusinessEntityImportException e = new BusinessEntityImportException(message, cause);

		// A null argument leaves that position unset on the exception.
		if (lineNumber != null) {
			e.setLineNumber(lineNumber);
		}
		if (columnNumber != null) {
			e.setColumnNumber(columnNumber);
		}

		return e;
	}

	/**
	 * Returns the {@link StateMachine} referenced from the input {@link BusinessEntityDescriptor}.
	 * 
	 * @return The {@link StateMachine} referenced from the input {@link BusinessEntityDescriptor}.
	 */
	private StateMachine getStateMachine() {
		if (stateMachine == null) {
			// Looked up once per importer and cached. A missing state machine fails the current
			// row.
			stateMachine = EJBHelper.getInstance().getEjb(StateMachineManager.class).getStateMachine(entityDescriptor, null);
			if (stateMachine == null) {
				throw createException(
						"The state machine of the entity descriptor '" + entityDescriptor.getId() + "' is missing!",
						null, null, null);
			}
		}

		return stateMachine;
	}

	/**
	 * Returns the {@link FieldTypeProviderManager} EJB instance.
	 * 
	 * @return the fieldTypeProviderManager.
	 */
	private FieldTypeProviderManager getFieldTypeProviderManager() {
		if (fieldTypeProviderManager == null) {
			// Looked up on first use and reused for all later rows.
			fieldTypeProviderManager = EJBHelper.getInstance().getEjb(FieldTypeProviderManager.class);
		}
		return fieldTypeProviderManager;
	}
}
