package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Runs a {@link StagingTableProcess} on the staging table that the selection table names for its
 * process id. The selection table has the columns process_id and active_table.
 */
public class StagingTableWriterSyb implements StagingTableWriter
{
	static final Logger logger = Logger.getLogger(StagingTableWriterSyb.class);

	private static final String classLogName = "StagingTableWriterSyb";

	private String d_url;
	private String d_username;
	private String d_password;
	private String d_selectionTable;
	private StagingTableProcess d_process;

	/**
	 * @param url the JDBC URL of the database
	 * @param username the user name
	 * @param password the password of the user
	 * @param selectionTable the table naming the active staging table of each process
	 * @param process the process to run
	 */
	public StagingTableWriterSyb(String url, String username, String password,
		String selectionTable, StagingTableProcess process)
	{
		d_url = url;
		d_username = username;
		d_password = password;
		d_selectionTable = selectionTable;
		d_process = process;
	}

	/**
	 * Reads the active table of the process from the selection table, sets it on the process and
	 * runs the process.
	 * 
	 * @throws SQLException if the selection table cannot be read, names no table for the process,
	 *             or the process rolls back
	 * @throws DAOException generic data access object error raised by the process
	 */
	public void process() throws SQLException, DAOException
	{
		String methodLogName = classLogName + "::process()";
		logger.trace(methodLogName + " - called.");
		// The id is read once, so the lookup and every log message use the same value.
		String processId = d_process.getProcessId();
		String activeTable;
		Connection conn;
		try
		{
			conn = SybaseConnectionService.getConnection(d_url, d_username, d_password);
		} catch (ConnectionServiceException e)
		{
			// Rewrapped because process() declares no ConnectionServiceException; the original
			// stays reachable as the cause.
			throw new SQLException(e.getMessage(), e);
		}
		try
		{
			// The table name is joined into the text because a placeholder stands only for a
			// value, not an identifier; the process id goes through a parameter.
			PreparedStatement stmt = conn.prepareStatement(
				"SELECT active_table FROM " + d_selectionTable + " WHERE process_id = ?");
			stmt.setString(1, processId);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is used; no row at all is an error rather than a null
			// table.
			if (!rs.next())
				throw new SQLException(methodLogName + " - no active table for process [" + processId
					+ "] in " + d_selectionTable);
			// Trimmed so blanks padding a fixed-width column do not end up in the table name.
			activeTable = rs.getString(1).trim();
		} finally
		{
			// The lookup connection is closed before the process runs, so none is held while the
			// process writes.
			conn.close();
		}
		logger.debug(methodLogName + " - process [" + processId + "] writes to " + activeTable);
		d_process.setActiveTable(activeTable);
		// A false result means the process rolled back; it becomes an exception so callers have a
		// single failure path.
		if (!d_process.process())
			throw new SQLException(methodLogName + " - process [" + processId + "] failed on table "
				+ activeTable + "; its work was rolled back.");
	}
}
