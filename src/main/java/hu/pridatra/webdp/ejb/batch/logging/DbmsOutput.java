/*
 * Wraps DBMS_OUTPUT and DBMS_APPLICATION_INFO calls on one connection, using statements prepared
 * once in the constructor and reused on each call. enable or enableUnlimited sizes the output
 * buffer, setClientInfo labels the session, getLines drains the buffer in chunks and disable turns
 * it off. close releases all four statements.
 */
package hu.pridatra.webdp.ejb.batch.logging;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbmsOutput {

	private static final Logger logger = LoggerFactory.getLogger(DbmsOutput.class);

	private CallableStatement enableStmt;
	private CallableStatement disableStmt;
	private CallableStatement showStmt;
	private CallableStatement setClientInfoStmt;

	public DbmsOutput(Connection conn) throws SQLException {
		// This constructor prepares all of the statements object that we need
		// in order to use this package.

		enableStmt = (CallableStatement) conn.prepareCall("begin dbms_output.enable(:1); end;");

		disableStmt = (CallableStatement) conn.prepareCall("begin dbms_output.disable; end;");

		setClientInfoStmt = (CallableStatement) conn.prepareCall("begin dbms_application_info.set_client_info(:1); end;");

		// Appends lines, each followed by a newline, until the chunk exceeds maxSize or get_line
		// reports done = 1. The binds are addressed by position: 1 is maxSize, 2 is done and 3 is
		// buffer.
		showStmt = (CallableStatement) conn.prepareCall(
				"declare" +
						"     l_line varchar2(32767); \n" +
						"    l_done number; \n" +
						"    l_buffer clob; \n" +
						"begin \n" +
						"  loop \n" +
						"    exit when length(l_buffer) > :maxSize or l_done = 1; \n" +
						"    dbms_output.get_line( l_line, l_done ); \n" +
						"    l_buffer := l_buffer || l_line || chr(10); \n" +
						"  end loop; \n" +
						" :done := l_done; \n" +
						" :buffer := l_buffer; \n" +
						"end;");
	}

	public void enable(int size) throws SQLException {
		enableStmt.setInt(1, size);
		enableStmt.executeUpdate();
	}

	public void enableUnlimited() throws SQLException {
		// A NULL size asks DBMS_OUTPUT for an unlimited buffer.
		enableStmt.setNull(1, java.sql.Types.INTEGER);
		enableStmt.executeUpdate();
	}

	public void setClientInfo(UUID guid) throws SQLException {
		setClientInfoStmt.setString(1, guid.toString());
		setClientInfoStmt.executeUpdate();
	}

	public void disable() throws SQLException {
		disableStmt.executeUpdate();
	}

	public synchronized List<String> getLines() throws SQLException {
		int done = 0;
		showStmt.registerOutParameter(2, java.sql.Types.INTEGER);
		showStmt.registerOutParameter(3, java.sql.Types.CLOB);

		List<String> lines = new LinkedList<String>();
		// Each execution returns a chunk of a little over 32000 characters at most, and the loop
		// repeats until the block reports done = 1. The chunk is split on both \n and \r, so
		// "\r\n" yields an empty element.
		do {
			// buffer size after which the PL/SQL block returns a chunk
			showStmt.setInt(1, 32000);
			showStmt.executeUpdate();

			String line = showStmt.getString(3);
			List<String> lineDelimited = Arrays.asList(line.split("[\n\r]"));
			lines.addAll(lineDelimited);
		} while ((done = showStmt.getInt(2)) != 1);
		return lines;
	}

	public void close() throws SQLException {
		enableStmt.close();
		disableStmt.close();
		showStmt.close();
		setClientInfoStmt.close();
	}
}
