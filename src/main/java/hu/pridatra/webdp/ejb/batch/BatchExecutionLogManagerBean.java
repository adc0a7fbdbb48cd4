/*
 * Records the outcome of a batch job run on its BatchExecutionLog row. The row is found by the
 * "batchExecutionLogID" key in the SLF4J MDC of the current thread, so that key must be set before
 * the lookup or any failure update. The failure updates log the error, set the exit status and a
 * shortened error text, and then save the row. Each public save or update runs under REQUIRES_NEW,
 * so the log row commits on its own and survives a rollback of the caller's transaction.
 */
package hu.pridatra.webdp.ejb.batch;

import hu.pridatra.webdp.api.batch.BatchExecutionLogManager;
import hu.pridatra.webdp.api.batch.BatchExecutionLogManagerRemote;
import hu.pridatra.webdp.api.businessmethod.MethodExecutionContext;
import hu.pridatra.webdp.ejb.core.CommonAbstractManager;
import hu.pridatra.webdp.model.batch.BatchExecutionLog;
import hu.pridatra.webdp.model.user.User;

import java.math.BigDecimal;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Stateless
@Local({ BatchExecutionLogManager.class })
@Remote({ BatchExecutionLogManagerRemote.class })
public class BatchExecutionLogManagerBean extends CommonAbstractManager implements
		BatchExecutionLogManager {

	private static final Logger logger = LoggerFactory.getLogger(BatchExecutionLogManagerBean.class);

	public MethodExecutionContext getMethodExecutionContext() {
		return methodExecutionContext;
	}

	// Built once per bean instance and reused by every save that is not given a context, so those
	// writes are attributed to the system user.
	private final MethodExecutionContext methodExecutionContext = new MethodExecutionContext(User.SYSTEM_USER);

	public BatchExecutionLog findBatchExecutionLog() {
		// With no "batchExecutionLogID" in the MDC, Long.parseLong receives null and throws
		// NumberFormatException instead of returning null.
		return find(BatchExecutionLog.class, Long.parseLong(MDC.get("batchExecutionLogID")));
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void save(BatchExecutionLog batchExecutionLog) {
		// Calls through this reach the other method without the container proxy, so the new
		// transaction is the one started for this entry method.
		this.save(batchExecutionLog, getMethodExecutionContext());
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void save(BatchExecutionLog entity, MethodExecutionContext executionContext) {
		super.save(entity, executionContext);
	}

	/**
	 * Updates the batch log
	 * 
	 * @param batchExecutionLog
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateBatchExecutionLog( BatchExecutionLog batchExecutionLog) {
		this.save(batchExecutionLog, getMethodExecutionContext());
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateBatchExecutionLog( BatchExecutionLog batchExecutionLog, MethodExecutionContext executionContext) {
		this.save(batchExecutionLog, executionContext);
	}
	
	private BatchExecutionLog findAndUpdateExecutionLog( BatchExecutionLogManagerRemote.BatchJobExitCode jobExitCode, String errMsg, Exception exc){
		// The error is written to the application log before the row is touched, so it is kept
		// even if the lookup or the save fails.
		logger.error(errMsg, exc);
		BatchExecutionLog batchExecutionLog = findBatchExecutionLog();
		batchExecutionLog.setStatus(jobExitCode.getStatus());
		// exc must be non-null, because toString is called on it directly.
		String errorDescription = errMsg + " Exception details: " + exc.toString();
		// Keeps at most the first 4000 characters; for example, a 4500-character text keeps
		// characters 0 to 3999, and shorter texts are kept whole.
		batchExecutionLog.setErrorDescription(StringUtils
				.substring(errorDescription, 0, 4000));
		return batchExecutionLog;
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateBatchExecutionLog(BatchExecutionLogManagerRemote.BatchJobExitCode jobExitCode, 
			String errMsg, Exception exc, int processedRecordCount) {
		BatchExecutionLog batchExecutionLog = findAndUpdateExecutionLog( jobExitCode, errMsg, exc);
		batchExecutionLog.setItemCount(BigDecimal.valueOf(processedRecordCount));
		// The entity changes above are persisted only by this save, which runs in the transaction
		// of this method.
		updateBatchExecutionLog(batchExecutionLog);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateBatchExecutionLog(BatchExecutionLogManagerRemote.BatchJobExitCode jobExitCode, 
			String errMsg, Exception exc) {
		BatchExecutionLog batchExecutionLog = findAndUpdateExecutionLog( jobExitCode, errMsg, exc);
		updateBatchExecutionLog(batchExecutionLog);
	}
	
	/**
	 * Returns the latest batch execution log of the named job if it has not finished yet.
	 */
	public List<BatchExecutionLog> findRunningBatchExecution(String jobName) {
		// The result is empty or holds one row: the named job's log with the highest id, and only
		// while its finished is null.
		return runJPQLQuery("select log from BatchExecutionLog log where log.finished is null and log.jobName = ?1 "
				+ "and log.id = (select max(l.id) from BatchExecutionLog l where l.jobName = ?1)", BatchExecutionLog.class, jobName);
	}

}
