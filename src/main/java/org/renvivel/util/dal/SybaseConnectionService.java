package org.renvivel.util.dal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Opens, uses and closes JDBC connections to the database. The connection is made through
 * DriverManager from the URL, so any driver on the class path serves it: jTDS for a Sybase server
 * (jdbc:jtds:sybase://host:port/database), H2 for the stand-in database (jdbc:h2:path).
 */
public class SybaseConnectionService
{
	static final Logger logger = Logger.getLogger(SybaseConnectionService.class);

	private static final String classLogName = "SybaseConnectionService";

	/**
	 * Opens a connection.
	 * 
	 * @param url the JDBC URL of the database
	 * @param user the user name
	 * @param password the password of the user
	 * @return the open connection, in autocommit mode
	 * @throws ConnectionServiceException if no connection can be made
	 */
	public static Connection getConnection(String url, String user, String password)
		throws ConnectionServiceException
	{
		String methodLogName = classLogName + "::getConnection()";
		logger.trace(methodLogName + " - called.");
		try
		{
			// DriverManager picks the driver by the URL's prefix, so the driver only has to be on
			// the class path.
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException e)
		{
			// The message names the URL and the user but not the password, because it is also
			// logged.
			String message = methodLogName + " - unable to connect to [" + url + "] as [" + user + "]: "
				+ e.getMessage();
			logger.error(message);
			throw new ConnectionServiceException(message, e);
		}
	}

	/**
	 * Runs one statement.
	 * 
	 * @param conn an open connection
	 * @param statement the SQL statement
	 * @return the result set of a query (open until the connection is closed), or null for an
	 *         update
	 * @throws ConnectionServiceException if the statement fails
	 */
	public static ResultSet executeStatement(Connection conn, String statement)
		throws ConnectionServiceException
	{
		String methodLogName = classLogName + "::executeStatement()";
		logger.trace(methodLogName + " - called.");
		try
		{
			Statement stmt = conn.createStatement();
			// execute() is true only when the first result is a result set; the statement then
			// stays open, since closing it would close that result set.
			if (stmt.execute(statement))
				return stmt.getResultSet();
			// An update gives no result set, so its statement can be closed at once.
			stmt.close();
			return null;
		} catch (SQLException e)
		{
			String message = methodLogName + " - statement [" + statement + "] failed: " + e.getMessage();
			logger.error(message);
			throw new ConnectionServiceException(message, e);
		}
	}

	/**
	 * Runs a list of statements as one batch. Committing or rolling back is left to the caller.
	 * 
	 * @param conn an open connection
	 * @param statements the SQL statements, run in their order
	 * @throws SQLException if a statement of the batch fails
	 * @throws ConnectionServiceException if the connection cannot give a statement
	 */
	public static void executeBatchedStatement(Connection conn, List<String> statements)
		throws SQLException, ConnectionServiceException
	{
		String methodLogName = classLogName + "::executeBatchedStatement()";
		logger.trace(methodLogName + " - called.");
		Statement stmt;
		try
		{
			// Only this failure is wrapped; a failure of the batch itself leaves as SQLException,
			// so the caller can decide to roll back.
			stmt = conn.createStatement();
		} catch (SQLException e)
		{
			String message = methodLogName + " - unable to create a statement: " + e.getMessage();
			logger.error(message);
			throw new ConnectionServiceException(message, e);
		}
		try
		{
			for (String statement : statements)
				stmt.addBatch(statement);
			stmt.executeBatch();
		} catch (SQLException e)
		{
			logger.error(methodLogName + " - batch of " + statements.size() + " statements failed: "
				+ e.getMessage());
			// Rethrown unchanged after logging, so a BatchUpdateException from the driver reaches
			// the caller with its update counts.
			throw e;
		} finally
		{
			// Closed on success and failure alike; the connection stays open for the caller's
			// commit or rollback.
			stmt.close();
		}
	}

	/**
	 * Closes a connection.
	 * 
	 * @param conn the connection to close
	 * @throws ConnectionServiceException if closing fails
	 */
	public static void closeConnection(Connection conn) throws ConnectionServiceException
	{
		String methodLogName = classLogName + "::closeConnection()";
		logger.trace(methodLogName + " - called.");
		try
		{
			conn.close();
		} catch (SQLException e)
		{
			String message = methodLogName + " - unable to close the connection: " + e.getMessage();
			logger.error(message);
			throw new ConnectionServiceException(message, e);
		}
	}
}
