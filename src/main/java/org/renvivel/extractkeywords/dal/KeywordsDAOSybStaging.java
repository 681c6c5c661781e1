package org.renvivel.extractkeywords.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.util.dal.ConnectionServiceException;
import org.renvivel.util.dal.DAOException;
import org.renvivel.util.dal.StagingTableProcess;
import org.renvivel.util.dal.StagingTableWriter;
import org.renvivel.util.dal.StagingTableWriterSyb;
import org.renvivel.util.dal.SybaseConnectionService;

/**
 * This implements the DAO interface of the staging version
 * for an Association Block.
 * 
 */

public class KeywordsDAOSybStaging 
	implements KeywordsDAO, StagingTableProcess
{

	static final Logger logger =
		Logger.getLogger(KeywordsDAOSybStaging.class);

	/**
	 * Column names of the keywords table, used both in the lookup in findDpId and in the column
	 * list built by formatForInsert.
	 */
	public static final String DP_KW = "dp_id";
	public static final String DPPREFIX_KW = "dp_prefix";
	public static final String DPTIME_KW ="dp_time";
	public static final String DPIDVERSION_KW = "dp_id_version"; 
	public static final String NAME_KW = "kw_name";
	public static final String VALUE_KW = "kw_value";
	public static final String VALUEDATETIME_KW = "kw_value_datetime";
	public static final String VALUENUMERIC_KW = "kw_value_numeric";
	public static final String COMMENT_KW ="kw_comment";
	public static final String TYPE_KW = "kw_type";
	public static final String INDEX_KW ="kw_ind";
	public static final String EXTENSIONINDEX_KW = "ext_id";
	
	private String d_url;		// connection url
	private String d_username;	// Sybase username
	private String d_password;	// Sybase password
	private final String d_selectionTable;	// selection table name in the DB
	private String d_table;			// keywords table name in the DB
	private Connection d_connection;

	private List<Keyword> d_keywordsToProcess;
	private String d_processId;
	
	/**
	 * Creates a new instance according to the specified parameters (they are stored
	 * in class variables).
	 * 
	 * @param url the connection url, this should be of type 
	 * jdbc:sybase:Tds:dbhost.example:5000/database-name (using jConnect 3.0 notation)
	 * @param username the Sybase username used to connect to the DB
	 * @param password the Sybase password corresponding to 'username'
	 * @param selectionTable the selection table name in the DB
	 * @param processId an unique process id
	 * @throws DAOException generic data access object error
	 */
	public KeywordsDAOSybStaging(
		final String url, final String username,
		final String password, final String selectionTable,
		final String processId
		) throws DAOException 
	{
        // With this constructor d_connection stays null, so every DB call opens its own connection
        // from url, username and password and closes it afterwards.
        d_url = url;
		d_username = username;
        d_password = password;
        d_selectionTable = selectionTable;
        d_processId = processId;
        d_connection = null;
	}
	
	/**
	 * Creates a new instance according to the specified parameters (they are stored
	 * in class variables).
	 * 
	 * @param connection the database connection to be used
	 * @param selectionTable the selection table name in the DB
	 * @param processId an unique process id
	 * @throws DAOException generic data access object error
	 */
	public KeywordsDAOSybStaging(
		final Connection connection, final String selectionTable,
		final String processId
		) throws DAOException 
	{
		d_selectionTable = selectionTable;
		d_processId = processId;
		// A connection given here is reused by every call and is never closed by this class; the
		// caller owns it.
		d_connection = connection;
		
	}
	
	
	/**
	 * Inserts an array of {@link Keyword}s into the DB, using the staging
	 * table facility. In case of failure, keywords are not stored 
	 * and an exception is thrown.
	 * 
	 * @param keywords the list of keywords to write into the DB
	 * @throws DAOException generic data access object error
	 */
	public void insert(List<Keyword> keywords) throws DAOException 
	{
		// The writer is handed this object; the list is kept in a field because process() reads
		// the keywords from here, not from a parameter.
		d_keywordsToProcess = keywords;
		StagingTableWriter stw = 
			new StagingTableWriterSyb(
											d_url,
											d_username,
											d_password,
											d_selectionTable,
											this);
		try {
			stw.process();	
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		}								
	}
	
	/**
	 * Checks if the <code>dp_id</code> has been already processed.
	 * Matches the <code>dp_id</code> with the relative field in the DB.
	 * If <code>dp_id</code> is found returns true, false otherwise.
	 * 
	 * @param dpId data product identifier
	 * @return boolean
	 * @throws DAOException generic data access object error
	 */
	public boolean findDpId(final String dpId) throws DAOException{
		// Stays false when the count query returns no row.
		boolean result = false;
		Connection conn = getConnection();
		String query = 
			"SELECT COUNT(*) AS total_count FROM " +  
			d_table + " WHERE " + DP_KW + "='" + String.valueOf(dpId).replace("'", "''") + "'";
		
		try {
		  ResultSet rs = SybaseConnectionService.executeStatement(conn,query);
		  if (rs.next()){
		     result = rs.getInt("total_count")>0;
		  }  
		} catch (SQLException e) {
			throw new DAOException(e.getMessage());
		} catch (IllegalArgumentException e){
		    throw new DAOException(e.getMessage());
	    } catch(ConnectionServiceException e) {
	        throw new DAOException(e.getMessage());
	    } finally {
		    // Closes the connection only if it was opened by this call, not one given to the
		    // constructor.
		    closeConnection(conn);
	    }
	        
		return result;
	}
	
	
	/**
	 * Returns a String containing a SQL INSERT statement based on 
	 * the fields of the specified Keyword.
	 * 
	 * @param  kw the (Keyword) to be inserted
	 * @return a string containing a SQL insert statement
	 */
	public static String formatForInsert(Keyword kw){
		
	     // Each value is appended before its column name, so if building the value throws, both
	     // are skipped and the two lists stay aligned.
	     String fields = "";
	     String values = "";
	     
	     // dp_id
	     try {
	       values += "'" + String.valueOf(kw.getDpId()).replace("'", "''") + "'," ;
	       fields += DP_KW + ",";
	     }catch(Exception e) {
	     }
	     // dp_prefix
	     try {
	        values += "'" + String.valueOf(kw.getDpPrefix()).replace("'", "''") + "'," ;
	        fields += DPPREFIX_KW + ",";
	     } catch (Exception e){
	     }
	     // dp_time
	     try {
	       values +=  "'" + kw.getDpTime().toString() + "'," ;
	       fields += DPTIME_KW + ",";
	     } catch ( Exception e){
	     }
	     // dp_id_version
	     try {
	        values +=  kw.getDpIdVersion() + "," ;
	        fields +=  DPIDVERSION_KW +  ",";
	     } catch ( Exception e){
	     }
	     // kw_name
	     try {
	       values += "'" + String.valueOf(kw.getName()).replace("'", "''") + "'," ;
	       fields += NAME_KW + ",";
	     } catch ( Exception e){
	     }
	     // kw_value
	     try {
	    	 // A null value omits the kw_value column, unlike dp_id, name and type, which are
	    	 // written as the text null.
	    	 if (kw.getValue() == null)throw new Exception();
	       values += "'" + kw.getValue().replace("'", "''") + "'," ;
	       fields += VALUE_KW + ",";
	     } catch(Exception e) {
	     }
	     // kw_value_datetime
	     try {
	     	 // A null date makes toString() throw, so kw_value_datetime is then left out.
	     	 values +=  "'" + kw.getValueDateTime().toString() + "'," ;
	     	 fields +=  VALUEDATETIME_KW + ",";
	     } catch ( Exception e){
	     }
	     // kw_value_numeric
	     try {
	    	 // Numeric columns are written unquoted.
	    	 values +=  kw.getValueNumeric() + "," ;
	     	 fields +=  VALUENUMERIC_KW + ",";
	     } catch (Exception e){
	     }
	     // kw_comment
	     try {
	    	values += "'" + kw.getComment().replace("'", "''") + "'," ;
	        fields += COMMENT_KW + ",";
	     }catch(Exception e) {
	     }
	     // kw_type
	     try {
	    	 values +=  "'" + String.valueOf(kw.getType()).replace("'", "''") + "'," ;
	     	 fields +=  TYPE_KW + ",";
	     } catch ( Exception e){
	     }
	     // kw_ind
	     try {
	    	 values +=  kw.getIndex() + ", " ;
	     	 fields +=  INDEX_KW + ",";
	     } catch ( Exception e){
	     }
	     // ext_id
	     try {
	    	 values +=  kw.getExtensionIndex()  + "," ;
	     	 fields +=  EXTENSIONINDEX_KW + ",";
	     } catch ( Exception e){
	     }
	    
	     // removes the last comma
	     fields = fields.substring(0,fields.length()-1);
	     // Drops the trailing comma; if no column was appended the string is empty and
	     // substring(0, -1) throws StringIndexOutOfBoundsException.
	     values = values.substring(0,values.length()-1);	
	     // For example "( dp_id,kw_name ) VALUES ( 'X','Y' )"; process() prefixes it with INSERT
	     // INTO and the table name.
	     return "( " + fields + " ) VALUES ( " + values + " )"; 
	}
	
	/**
	 * Creates a new connection only if d_connection has not been
	 * set in the constructor.
	 * 
	 * @return a connection to the Sybase DBMS
	 * @throws DAOException generic data access object error
	 */
	private Connection getConnection() throws DAOException{
		
		if (d_connection == null){
			try {
	            return SybaseConnectionService.getConnection(
							    d_url, 
								d_username, 
								d_password); 
			} catch (Exception e) {
				throw new DAOException(e.getMessage());
			}
		} 
		return d_connection;
	}
	
	/**
	 * @param conn the connection to eventually close
	 * @throws DAOException generic data access object error
	 */
	private void closeConnection(Connection conn) throws DAOException{
		
		// Identity check: the connection supplied at construction is left open, any other one is
		// closed.
		if (d_connection != conn ) {
			try{
				SybaseConnectionService.closeConnection(conn);
			}catch(ConnectionServiceException e) {
				throw new DAOException(e.getMessage());
			}
		}
	}

	/**
	 * Returns the unique process id assigned to the staging process.
	 * 
	 * @return the string representing the process id
	 */
	public String getProcessId() {
		return d_processId;
	}
	
	/**
	 * Insert a set of AB keywords into the DB using instantiated connection.
	 * The transaction is composed by a set of INSERT statements; it will be either
	 * committed (COMMIT) or aborted (ROLLBACK).
	 * 
	 *  @return true if transaction is successful, false otherwise.
	 *  @throws DAOException generic data access object error
	 */
	public boolean process() throws DAOException 
	{
		Connection conn = null;
		// Only the first keyword's dp_id is checked, so the whole list is handled as one data
		// product; an empty list throws IndexOutOfBoundsException.
		String dpId = d_keywordsToProcess.get(0).getDpId();
		if(findDpId(dpId)){
			logger.info(dpId + " has already been processed");			
			// A dp_id already present inserts nothing and still counts as success.
			return true;
		}
		try {
	        conn = getConnection(); 	   
			// With autocommit off, all INSERTs of this list are committed together or rolled back
			// together.
			conn.setAutoCommit(false);
			
			List<String> statements = new ArrayList<String>();
	        
			
	        Iterator<Keyword> iterator = d_keywordsToProcess.iterator();        
	        while (iterator.hasNext()) {
				Keyword kw = iterator.next();
				// d_table must have been set with setActiveTable before this runs.
				statements.add("INSERT INTO " + d_table + " " + formatForInsert(kw));
	    	}
			SybaseConnectionService.executeBatchedStatement(conn, statements);
	        
	        conn.commit();
		} catch (SQLException e) {
			if (conn != null)
				try {
					conn.rollback();
					// A SQL failure is reported by returning false after the rollback, not by an
					// exception.
					return false;
                } catch (SQLException e1) {
                	throw new DAOException(e1.getMessage());
                }
		} catch (IllegalArgumentException e){
		    throw new DAOException(e.getMessage());
	    } catch(ConnectionServiceException e) {
	        throw new DAOException(e.getMessage());
	    } finally {
	        closeConnection(conn);
	    }
		
		return true;
	}

	/**
	 * Sets the active table name. This means that instances of this
	 * class will write to table activeTable.
	 * 
	 * @param activeTable the active table name
	 */
	public void setActiveTable(String activeTable) {
		d_table  = activeTable;
	}

	/**
	 * @return the active table name
	 */
	public String getActiveTable() {
		return d_table;
	}
	
}
