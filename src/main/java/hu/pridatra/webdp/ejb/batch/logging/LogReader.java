/*
 * Reads log messages for one guid from log_polling_v incrementally. Each call opens a fresh
 * session from the main session's factory and closes it afterwards. lastLogId records the highest
 * id seen, so each later call returns only newer rows. foundPolledLog records that a query has
 * completed, and DbLogProcessor uses it to choose where to read the final lines.
 */
package hu.pridatra.webdp.ejb.batch.logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

public class LogReader {

	private static String LOG_POLLING_VIEW = "log_polling_v";

	private static String FIRST_LOG_READ_STMT = "select id, message from " + LOG_POLLING_VIEW
			+ " where guid = ? order by id asc";

	private static String LOG_READ_STMT = "select id, message from " + LOG_POLLING_VIEW
			+ " where guid = ? and id > ? order by id asc";

	/**
	 * Not keyed by guid, so one instance should serve a single guid.
	 */
	private long lastLogId;

	private boolean foundPolledLog = false;

	private Session mainSession;

	public LogReader(Session mainSession) throws SQLException {
		this.mainSession = mainSession;
	}

	/**
	 * Synchronized because the polling timer and afterCall both call it and both update lastLogId.
	 */
	public synchronized List<String> getLines(final UUID guid) throws SQLException {
		Session logReaderSession = mainSession.getSessionFactory().openSession();
		try {
			return logReaderSession.doReturningWork(new ReturningWork<List<String>>() {
				@Override
				public List<String> execute(Connection conn) throws SQLException {
					List<String> lines = new LinkedList<String>();
					PreparedStatement logReaderStmt = null;
					ResultSet rs = null;
					try {
						// Zero means no row has been read yet, so the whole history is fetched.
						// After rows 5, 6 and 7 are read, lastLogId is 7 and the next query asks
						// for ids above 7.
						if (lastLogId == 0) {
							logReaderStmt = conn.prepareStatement(FIRST_LOG_READ_STMT);
							logReaderStmt.setString(1, guid.toString());
						} else {
							logReaderStmt = conn.prepareStatement(LOG_READ_STMT);
							logReaderStmt.setString(1, guid.toString());
							logReaderStmt.setLong(2, lastLogId);
						}
	
						rs = logReaderStmt.executeQuery();
						while (rs.next()) {
							lastLogId = rs.getLong("id");
							String logEntry = rs.getString("message");
							lines.add(logEntry);
						}
	
						// Set even when the query returns no rows.
						foundPolledLog = true;
					} finally {
						if (logReaderStmt != null) {
							logReaderStmt.close();
						}
	
						if (rs != null) {
							rs.close();
						}
					}
	
					return lines;
				}
			});
		} finally {
			logReaderSession.close();
		}
	}
	
	public boolean hasPolledLog() {
		return foundPolledLog;
	}
}
