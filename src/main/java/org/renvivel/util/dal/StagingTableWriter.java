package org.renvivel.util.dal;

import java.sql.SQLException;

/**
 * Runs a {@link StagingTableProcess} on the staging table that is active for it.
 */
public interface StagingTableWriter
{
	/**
	 * Finds the active staging table of the process, hands it to the process and runs it.
	 * 
	 * @throws SQLException if the active table cannot be found or the process fails
	 * @throws DAOException generic data access object error raised by the process
	 */
	public void process() throws SQLException, DAOException;
}
