/*
 * Builds and stores per-item error records for batch runs. The makeLogEntry overloads turn an
 * exception or message into an error text and code. buildLogEntry fills in entity name, content,
 * id, job id and status. save then writes the record in the mode read once from the application
 * properties when the bean is constructed. In EJB mode the record goes through the injected bean's
 * REQUIRES_NEW method and commits separately. In STORED_PROCEDURE mode a database procedure is
 * called on the current connection. Both modes take the job id from the MDC key
 * "batchExecutionLogID", which must be set by the caller.
 */
package hu.pridatra.webdp.ejb.batch;

import hu.pridatra.webdp.api.batch.BatchExecutionLogManagerRemote;
import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogManager;
import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogManagerRemote;
import hu.pridatra.webdp.api.batch.exception.BatchIllegalArgumentException;
import hu.pridatra.webdp.api.batch.exception.BatchMultipleValidationException;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyManager;
import hu.pridatra.webdp.api.systemproperty.SystemPropertyNotFoundException;
import hu.pridatra.webdp.api.user.UserManager;
import hu.pridatra.webdp.ejb.core.CommonAbstractManager;
import hu.pridatra.webdp.model.ModelUtils;
import hu.pridatra.webdp.model.batch.BatchItemsProcessingLog;
import hu.pridatra.webdp.model.common.AuditedEntity;
import hu.pridatra.webdp.model.common.BaseEntity;
import hu.pridatra.webdp.model.user.User;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.BaseException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.LazyInitializationException;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
@Local(BatchItemsProcessingLogManager.class)
@Remote( BatchItemsProcessingLogManagerRemote.class)
public class BatchItemsProcessingLogManagerBean 
		extends CommonAbstractManager 
		implements BatchItemsProcessingLogManager{

	private static final Logger logger = LoggerFactory
			.getLogger(BatchItemsProcessingLogManagerBean.class);
	 
	private static final String LOGGER_PACKAGE_NAME = ApplicationProperties
			.getPrefixedProperty( "batch", "logger_package_name");
	
	/**
	 * Fully qualified name of the database procedure used by callStoredProcedure.
	 */
	private static final String LOGGER_PROCEDURE = LOGGER_PACKAGE_NAME + ".create_batch_item_log_entry";
	
	@EJB
	private UserManager userManager;

	@EJB
	private SystemPropertyManager systemPropertyManager;
	
    /**
     * Calls through this container reference go through the EJB proxy, so the REQUIRES_NEW
     * attribute of saveLogInNewTransaction takes effect; a plain this call would stay in the
     * caller's transaction.
     */
    @EJB
    private BatchItemsProcessingLogManager batchItemsProcessingLogManager;

	private final BatchItemsProcessingLogManagerRemote.SaveMode saveMode; 
	
	public BatchItemsProcessingLogManagerBean(){
		// The mode is fixed for the life of the instance, and an invalid property value makes
		// construction itself fail with BaseException.
		saveMode = loadSaveMode();
	}
    
	private BatchItemsProcessingLogManagerRemote.SaveMode loadSaveMode(){
		String propertyName = "items_processing_log_savemode";
		String saveModeText = ApplicationProperties
				.getPrefixedProperty( "batch", 
						propertyName);
		if( saveModeText != null){
			// Trimming and upper-casing let a value such as " stored_procedure " match the
			// STORED_PROCEDURE constant.
			saveModeText = saveModeText.trim().toUpperCase();
		}
		// A missing property, or one that is blank after trimming, falls back to EJB mode.
		if( StringUtils.isEmpty( saveModeText)){
			return BatchItemsProcessingLogManagerRemote.SaveMode.EJB;
		}
		else{
			try{
				return BatchItemsProcessingLogManagerRemote.SaveMode.valueOf( saveModeText);
			}
			catch( IllegalArgumentException e){
				throw new BaseException( String.format( "Invalid value is set for property '%s'. The valid values are %s.",
								propertyName,
								Arrays.asList( BatchItemsProcessingLogManagerRemote.SaveMode.values())), e);
			}
		}
	}
	
	public MethodExecutionContext createMethodExecutionContext() {
		return new MethodExecutionContext(User.SYSTEM_USER);
	}

	/**
	 * Extracts an error message from an exception: the first lines of the stack trace of
	 * each throwable in the cause chain, limited to 3000 characters.
	 * 
	 * @param t
	 *            throwable
	 * @return the final error message
	 */
	public String extractErrorFromException(Throwable t) {

		// Number of leading stack-trace lines kept per throwable: its toString line plus up to
		// three frames.
		int STACK_TRACE_LINES = 4;

		// The cause chain, outermost throwable first, so each nested cause adds its own block.
		List<Throwable> throwables = ExceptionUtils.getThrowableList(t);
		StringBuilder sb = new StringBuilder();

		for (Throwable throwable : throwables) {
			StringWriter writer = new StringWriter();
			throwable.printStackTrace(new PrintWriter(writer));
			// Splitting on "\n" lets each throwable's block be cut to its first lines; for
			// example, a chain of two throwables yields up to eight lines before the total length
			// limit.
			String[] lines = writer.toString().split("\n");
			StringBuilder actualStackTrack = new StringBuilder();
			for (int i = 0; i < Math.min(STACK_TRACE_LINES, lines.length); i++) {
				actualStackTrack.append(lines[i]).append("\n");
			}
			sb.append(actualStackTrack.toString());
		}
		return StringUtils.left(sb.toString(), MAX_ERROR_MSG_LENGTH);
	}
	
	/**
	 * Returns the first BatchIllegalArgumentException or BatchMultipleValidationException in the
	 * cause chain, or t itself when neither occurs.
	 */
	private Throwable extractCauseFromException( Throwable t){
		for (Throwable throwable : ExceptionUtils.getThrowableList(t)) {
			if (throwable instanceof BatchIllegalArgumentException ||
					throwable instanceof BatchMultipleValidationException) {
				return throwable;
			}
		}
		return t;
	}

	private String extractErrorCodeFromException(Throwable t) {
		Throwable exc = extractCauseFromException( t);
		// Only BatchIllegalArgumentException carries an error code, so a validation exception or
		// any other throwable yields null.
		if (exc != null && exc instanceof BatchIllegalArgumentException) {
			return ((BatchIllegalArgumentException)exc).getErrorCode();
		}
		else {
			return null;
		}
	}

	/**
	 * Builds a log item for a failed item or list of entities.
	 * 
	 * @param itemContent
	 * @param exitCode
	 * @param errorMessage
	 * @param errorCode
	 * @param entityName
	 * @return the created error item
	 */
	public BatchItemsProcessingLog buildLogEntry( Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode, 
			String errorMessage, String errorCode, String entityName) {
		BatchItemsProcessingLog batchItemLog = ModelUtils
				.newInstance(BatchItemsProcessingLog.class);
		// Any failure while describing the item is logged and swallowed, so the entry still gets
		// its job id, error code, description and status.
		try {
			if (itemContent != null) {
				if (entityName == null) {
					if (itemContent instanceof List) {
						StringBuffer sb = new StringBuffer();
						// Each element is cast to AuditedEntity; for example, two Order entities
						// give the entity name "Order Order ".
						for (AuditedEntity<?> entity : ((List<AuditedEntity<?>>) itemContent)) {
							sb.append(entity.getClass().getSimpleName() + " ");
						}
						batchItemLog.setEntityName(sb.toString());
					}
					else {
						batchItemLog.setEntityName(itemContent.getClass()
								.getSimpleName());
					}
				}
				else {
					// An explicit entity name takes precedence over the one derived from the
					// item's class.
					batchItemLog.setEntityName(entityName);
				}

				String itemContentAsString;
				String itemIdAsString="";
				if (itemContent instanceof List) {
					StringBuffer sbItemContent = new StringBuffer();
					StringBuffer sbItemId = new StringBuffer();

					for (AuditedEntity<?> entity : (List<AuditedEntity<?>>) itemContent) {
						sbItemContent.append(ToStringBuilder.reflectionToString(entity) + " ");
						if( entity instanceof BaseEntity){
							// Only BaseEntity elements add an id, each followed by a space;
							// entities with ids 5 and 7 give "5 7 ".
							sbItemId.append( Long.toString(((BaseEntity)entity).getId()) + " ");
						}
					}
					itemContentAsString = sbItemContent.toString();
					itemIdAsString = sbItemId.toString();
				}
				else {
					try {
						itemContentAsString = ToStringBuilder.reflectionToString(itemContent);
					}
					catch( LazyInitializationException e){
						// It can happed if the item is detached or lazy attribute is included
						logger.warn( "Failed to build error log content", e);
						// Reflection can touch an uninitialised lazy association, so the content
						// is left empty rather than failing the entry.
						itemContentAsString = "";
					}
					
					// A Long item is taken to be the id itself; other non-entity types keep an
					// empty id.
					if (itemContent instanceof Long) {
						itemIdAsString = Long.toString(((Long) itemContent).longValue());	
					}
					else if( itemContent instanceof BaseEntity){
						itemIdAsString = Long.toString(((BaseEntity)itemContent).getId());
					}
				}
				batchItemLog.setItemContent(StringUtils.left(itemContentAsString, MAX_ERROR_MSG_LENGTH));
				batchItemLog.setItemId( StringUtils.left(itemIdAsString, MAX_ERROR_MSG_LENGTH));
			}
		} catch (Exception e) {
			logger.error("Failed to build error log record", e);
		}

		// Without the MDC key the job id stays unset.
		String jobId = MDC.get( "batchExecutionLogID");
		if (jobId != null) {
			batchItemLog.setJobId(Long.parseLong(jobId));
		}

		// An explicit code wins; otherwise the exit code of the given BatchJobExitCode is stored.
		if (errorCode != null) {
			batchItemLog.setErrorCode(errorCode);
		}
		else {
			batchItemLog.setErrorCode(exitCode.getExitCode());
		}

		// The untruncated text is stored only when the system property allows it, while the
		// shortened description below is always set.
		if (isFullErrorDescriptionAllowed()){
			batchItemLog.setFullErrorDescription( errorMessage);
		}
		
		batchItemLog.setErrorDescription(StringUtils.left(errorMessage, MAX_ERROR_MSG_LENGTH));
		batchItemLog.setStatus(exitCode.getItemStatus());
		
		return batchItemLog;
	}

	/**
	 * The property is read on every call; a missing property or a null value both count as false.
	 */
	public  boolean isFullErrorDescriptionAllowed(){
		 Boolean storeFullErrorDescription;
		 try {
			 storeFullErrorDescription = systemPropertyManager
					 .getPropertyValueAsBoolean(
							 "wdp", 
							 "batch",
							 "storeFullErrorDescription");
		 } catch (SystemPropertyNotFoundException e) {
			 storeFullErrorDescription = false;
		 }

		 return Boolean.TRUE.equals( storeFullErrorDescription);
	}

	/**
	 * Creates a log item for a failed item or list of entities and saves it.
	 */
	public void makeLogEntry( Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode,
			String errorMessage, String errorCode, String entityName) {

		BatchItemsProcessingLog batchItemLog = buildLogEntry( itemContent,
				exitCode, errorMessage, errorCode, entityName);

		save(batchItemLog);
	}

	public void makeLogEntry( Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode, String errorMessage) {
		makeLogEntry(itemContent, exitCode, errorMessage, null, null);
	}

	public void makeLogEntry( Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode, Throwable t,
			String entityName) {
 		// The message covers the whole cause chain of t, while the code comes from the first batch
 		// exception found in it.
 		String errorMessage = extractErrorFromException(t);
		String errorCode = extractErrorCodeFromException(t);
		makeLogEntry(itemContent, exitCode, errorMessage, errorCode, entityName);
 	}

	public void makeLogEntry( Object itemContent, BatchExecutionLogManagerRemote.BatchJobExitCode exitCode, Throwable t) {
		Object loggedItem = itemContent;
		Throwable exc = extractCauseFromException(t);
		// For a BatchIllegalArgumentException the item it carries, when set, replaces the given
		// item, and its own code is used.
		if (exc instanceof BatchIllegalArgumentException) {
			if (exc != null && ((BatchIllegalArgumentException) exc).getItem() != null) {
				loggedItem = ((BatchIllegalArgumentException) exc).getItem();
			}

			makeLogEntry( loggedItem, exitCode, extractErrorFromException(exc),
					extractErrorCodeFromException(exc), null);
		}
		else {
			// Any other throwable is logged against the original item with the NON_CRITICAL_ERROR
			// exit code, and the message starts at the found cause.
			makeLogEntry( itemContent, exitCode, extractErrorFromException(exc),
					BatchExecutionLogManagerRemote.BatchJobExitCode.NON_CRITICAL_ERROR.getExitCode(), null);
		}
	}
	
	public void save(BatchItemsProcessingLog logItem){

		BatchItemsProcessingLogManagerRemote.SaveMode saveMode = getSaveMode();
		// The stored-procedure path writes in the caller's transaction, while the EJB path commits
		// in its own.
		switch( saveMode){
			case STORED_PROCEDURE:
				// we can save directly by calling the stored procedure,
				// no new transaction is needed
				callStoredProcedure( logItem);
				break;
			case EJB:
				// using EJB logging new EJB has to be started in different
				// transaction 
				// create wrapper EJB for saving the items and inject
				batchItemsProcessingLogManager.
					saveLogInNewTransaction(logItem);
				break;
			default:
				throw new UnsupportedOperationException("Unsupported save mode " + saveMode);
		}
	}
	
	public long countItemsForJobId( Long jobId){
		// The query names the model implementation class resolved by ModelUtils rather than the
		// BatchItemsProcessingLog type, because the JPQL entity name must match the mapped class.
		String entityName = ModelUtils.
				getModelImplementation(BatchItemsProcessingLog.class).getSimpleName();
		String jpql = "select count(item.id) from " + entityName + " item " + 
				"where item.jobId = :jobId"; 
		TypedQuery<Long> query = getEntityManager().createQuery(jpql, Long.class);
		query.setParameter("jobId", jobId);
		return query.getSingleResult();
	}
	
	@Override
	@TransactionAttribute(value=TransactionAttributeType.REQUIRES_NEW)
	public BatchItemsProcessingLog saveLogInNewTransaction(
			BatchItemsProcessingLog log){
		return save( log, createMethodExecutionContext()); 
	}


	private void callStoredProcedure(final  BatchItemsProcessingLog batchItemLog){
	logger.debug("batchItemLog.getErrorDescription(): " + batchItemLog.getErrorDescription());
	// Parsed on every call, so a non-numeric value throws NumberFormatException before any
	// database work.
	int sequenceStepper = Integer.parseInt( BatchManagerBean.SEQUENCE_STEPPER);
	// A user that is not found results in a null login name being passed to the procedure.
	User user = userManager.findUserById(createMethodExecutionContext().getUserId());
	EntityManager em = getEntityManager();
	// The Hibernate Session gives access to the JDBC connection of the current persistence
	// context, so the procedure runs inside the caller's transaction.
	Session session = (Session)em.unwrap( Session.class);
	session.doWork( new Work(){
		public void execute(Connection connection) throws SQLException{
			CallableStatement stmt=null;	
			try{
				// Nine positional parameters whose order must match the procedure's signature.
				stmt = connection.prepareCall("{ call " + LOGGER_PROCEDURE + "(?, ?, ?, ?, ?, ?, ?, ?, ?) }");
				stmt.setInt( 1,	sequenceStepper);
				stmt.setString( 2, user == null ? null : user.getLoginName());
				stmt.setString( 3, batchItemLog.getEntityName());
				stmt.setString( 4, batchItemLog.getErrorCode());
				stmt.setString( 5, batchItemLog.getErrorDescription());
				stmt.setString( 6, batchItemLog.getItemContent());
				stmt.setString( 7, batchItemLog.getItemId());
				// The job id is passed as the raw MDC string and is null when the key is unset.
				stmt.setString( 8, MDC.get( "batchExecutionLogID"));
				stmt.setString( 9, batchItemLog.getStatus());
				stmt.execute();
			}
			catch(Exception exc){
				// failures of the item log are only logged
				BatchItemsProcessingLogManagerBean.logger.error("", exc);
			}	
			finally {
				// Closing in finally releases the statement even when the call failed and the
				// error was only logged.
				if (stmt != null) {
					stmt.close();
				}
			}
		}
	});
	}
	
	public BatchItemsProcessingLogManagerRemote.SaveMode getSaveMode() {
		return saveMode;
	}
}
