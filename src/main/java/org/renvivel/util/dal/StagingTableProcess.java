package org.renvivel.util.dal;

/**
 * A process that writes into a staging table. The table it must write to is chosen by a
 * {@link StagingTableWriter}, which looks it up for the process id and sets it before it runs
 * the process.
 */
public interface StagingTableProcess
{
	/**
	 * Sets the staging table that the process writes to.
	 * 
	 * @param activeTable the name of the active staging table
	 */
	public void setActiveTable(String activeTable);

	/**
	 * @return the name of the active staging table, null until it is set
	 */
	public String getActiveTable();

	/**
	 * @return the id under which the selection table names this process's active table
	 */
	public String getProcessId();

	/**
	 * Writes into the active table.
	 * 
	 * @return true if the work was committed, false if it was rolled back
	 * @throws DAOException generic data access object error
	 */
	public boolean process() throws DAOException;
}
