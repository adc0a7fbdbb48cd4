/*
 * Relays log lines written by database code during one batch call into an SLF4J logger. The
 * constructor prepares a DbmsOutput on the given connection and a LogReader on the main session,
 * then stores the job id, sequence stepper and log level in the database context through
 * procedures of the configured logger package. beforeCall must run before the database call: it
 * enables the output buffer, writes this instance's guid as client info and starts a timer that
 * polls log rows for that guid. afterCall stops the polling and drains the remaining lines, either
 * from the polling view or from the DBMS_OUTPUT buffer. Both paths feed processLogEntries, which
 * turns bracketed prefixes into logger levels.
 */
package hu.pridatra.webdp.ejb.batch.logging;

import com.google.common.collect.Lists;

import hu.pridatra.webdp.api.batch.BatchItemsProcessingLogManager;
import hu.pridatra.webdp.api.eod.EODUtil;
import hu.pridatra.webdp.util.ApplicationProperties;
import hu.pridatra.webdp.util.CollectionUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.MDC;

public class DbLogProcessor {
	/**
	 * Non-greedy, so each bracketed segment is captured on its own, e.g. "[7][info] ok [x]" yields
	 * the parts 7, info and x.
	 */
	public static Pattern LOG_PATTERN = Pattern.compile("\\[(.*?)\\]");

	private static String LOGGER_PACKAGE_NAME = ApplicationProperties.getPrefixedProperty("batch",
			"logger_package_name");

	/**
	 * Both statement texts are built once, when the class loads, from the configured package name.
	 */
	private static String CTX_JOB_ID_SET_STMT = "begin " + LOGGER_PACKAGE_NAME + ".set_ctx_job_id(:1); end;";

	private static String CTX_VAR_SET_STMT = "begin " + LOGGER_PACKAGE_NAME + ".set_ctx_var(:1, :2); end;";

	public static String CTX_VAR_SEQUENCE_STEPPER = "sequenceStepper";

	public static String CTX_VAR_LOG_LEVEL = "logLevel";

	protected Connection connection;

	protected Logger logger;

	protected DbmsOutput dbmsOutput;

	protected BatchItemsProcessingLogManager batchItemsProcessingLogManager;

	private static String LOG_POLLING_FREQUENCY_PARAM = "logPollingFrequency";

	// secs
	private static final long DEFAULT_LOG_POLLING_FREQUENCY = 30;

	protected Timer logPollingtimer;

	protected LogReader logReader;

	/**
	 * The same value is written as session client info in beforeCall and used by LogReader to
	 * filter rows, so it links polled rows to this processor.
	 */
	protected UUID guid = UUID.randomUUID();

	public DbLogProcessor(Connection connection, Session mainSession, Logger logger) {
		this(connection, mainSession, logger, null);
	}

	public DbLogProcessor(Connection connection, Session mainSession, Logger logger,
			BatchItemsProcessingLogManager batchItemsProcessingLogManager) {
		this.logger = logger;
		this.batchItemsProcessingLogManager = batchItemsProcessingLogManager;
		try {
			// Only a failure to prepare the DbmsOutput statements aborts construction; the three
			// context setters below catch their own errors and only log a warning.
			this.dbmsOutput = new DbmsOutput(connection);
			this.logReader = new LogReader(mainSession);
			setJobId(connection);
			setSequenceStepper(connection);
			setLogLevel(connection, logger);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private void startLogPolling() {
		// Any failure in a poll logs a warning and cancels the timer, so polling stops after the
		// first error.
		TimerTask logPollingTask = new TimerTask() {

			@Override
			public void run() {
				try {
					List<String> lines = logReader.getLines(guid);
					if (!lines.isEmpty()) {
						processLogEntries(lines);
					}
				} catch (Exception e) {
					logger.warn("Error occured during log poll processing in DbLogProcessor", e);
					cancelLogPolling();
				}
			}
		};

		logPollingtimer = new Timer("logPolling");
		// The period is in seconds; a value that cannot be parsed is logged and the default of 30
		// is kept. For example "5" runs the first poll at once and then one every 5000 ms.
		long intevalPeriod = DEFAULT_LOG_POLLING_FREQUENCY;
		try {
			String freq = ApplicationProperties.getPrefixedProperty("batch", LOG_POLLING_FREQUENCY_PARAM);
			if (freq != null) {
				intevalPeriod = Long.parseLong(freq);
			}
		} catch (Exception e) {
			logger.info("Failed to read the log polling parameter.", e);
		}
		logPollingtimer.scheduleAtFixedRate(logPollingTask, 0, intevalPeriod * 1000);
	}

	private void setJobId(Connection conn) {
		try (CallableStatement setJobIdStmt = conn.prepareCall(CTX_JOB_ID_SET_STMT)) {
			// The MDC entry must hold a number; if it is absent or not numeric, the exception is
			// caught and the job id is left unset.
			setJobIdStmt.setLong(1, Long.parseLong(MDC.get("batchExecutionLogID")));
			setJobIdStmt.executeUpdate();
		} catch (Exception e) {
			logger.warn("Failed to set job id in database context.", e);
		}
	}

	private void setSequenceStepper(Connection conn) {
		// The parse runs before the try, and the constructor catches only SQLException, so a
		// missing or non-numeric property escapes construction as an unchecked exception.
		int sequenceStepper = Integer.parseInt(ApplicationProperties.getProperty("sequence_stepper"));
		try (CallableStatement setSequenceStepperStmt = conn.prepareCall(CTX_VAR_SET_STMT)) {
			setSequenceStepperStmt.setString(1, CTX_VAR_SEQUENCE_STEPPER);
			setSequenceStepperStmt.setInt(2, sequenceStepper);
			setSequenceStepperStmt.executeUpdate();
		} catch (Exception e) {
			logger.warn("Failed to set sequence stepper (" + CTX_VAR_SEQUENCE_STEPPER + " variable) in database context.", e);
		}
	}

	private void setLogLevel(Connection conn, Logger logger) {
		try (CallableStatement setLogLevelStmt = conn.prepareCall(CTX_VAR_SET_STMT)) {
			setLogLevelStmt.setString(1, CTX_VAR_LOG_LEVEL);
			setLogLevelStmt.setString(2, EODUtil.getLogLevel(logger));
			setLogLevelStmt.executeUpdate();
		} catch (Exception e) {
			logger.warn("Failed to set log level (" + CTX_VAR_LOG_LEVEL + " variable) in database context.", e);
		}
	}

	public void beforeCall() {
		try {
			dbmsOutput.enableUnlimited();
			dbmsOutput.setClientInfo(guid);
			startLogPolling();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized because both the timer thread and afterCall call this method, which keeps their
	 * lines from interleaving.
	 */
	private synchronized void processLogEntries(List<String> lines) {
		for (String line : lines) {
			String level = null;
			String finalMessage = null;

			Matcher m = LOG_PATTERN.matcher(line);
			List<String> parts = Lists.newArrayList();

			while (m.find()) {
				parts.add(m.group(1));
			}

			// A line needs at least two bracketed segments: the first is skipped and the second is
			// the level. The message is the text after those two segments written back to back,
			// e.g. "[42][info] done" gives INFO and " done".
			if (CollectionUtils.isNotEmpty(parts) && parts.size() >= 2) {
				level = parts.get(1);
				finalMessage = StringUtils.substringAfter(line, "[" + parts.get(0) + "][" + parts.get(1) + "]");
			}

			if (level != null) {
				level = level.toUpperCase();
			}

			// Lines with any level other than DEBUG, INFO, WARNING or ERROR, and lines with fewer
			// than two segments, are dropped.
			if (finalMessage != null) {
				if (level.equals("DEBUG")) {
					logger.debug(finalMessage);
				} else if (level.equals("INFO")) {
					logger.info(finalMessage);
				} else if (level.equals("WARNING")) {
					logger.warn(finalMessage);
				} else if (level.equals("ERROR")) {
					logger.error(finalMessage);
				}
			}
		}

	}

	private void cancelLogPolling() {
		if (logPollingtimer != null) {
			logPollingtimer.cancel();
			logger.info("Log polling stopped.");
		}
	}

	public synchronized void afterCall() {
		boolean logPollingCanceled = false;
		try {
			List<String> lines = null;
			// Once a poll query has completed, the timer is cancelled first, and the remaining
			// rows come from the view, starting after the last id already read. Otherwise the
			// lines come from the DBMS_OUTPUT buffer.
			if (logReader.hasPolledLog()) {
				cancelLogPolling();
				logPollingCanceled = true;
				lines = logReader.getLines(guid);
			} else {
				lines = dbmsOutput.getLines();
			}
			if (lines != null && !lines.isEmpty()) {
				processLogEntries(lines);
			}
			// Errors here are only logged, never rethrown; the finally block cancels the timer on
			// every path.
			dbmsOutput.disable();
		} catch (Exception e) {
			logger.error("Error occured during processing DbLogProcessor.afterCall()", e);
		} finally {
			if (!logPollingCanceled) {
				cancelLogPolling();
			}
		}
	}
}
