/*
 * Writes keywords to a database table through SQL text statements built by formatForInsert and run
 * through SybaseConnectionService. A list insert first counts existing rows for the first
 * keyword's dp id and stops if there are any. It then runs all inserts as one batch with
 * auto-commit off, committing at the end or rolling back on SQLException. A connection is either
 * opened per call from the url, user and password, or supplied once in the constructor;
 * getConnection and closeConnection together close only the per-call ones. Failures are rethrown
 * as DAOException with the original message.
 */
package org.renvivel.extractkeywords.dal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.renvivel.util.dal.ConnectionServiceException;
import org.renvivel.util.dal.DAOException;
import org.renvivel.util.dal.SybaseConnectionService;

/**
 * This class is the implementation of the KeywordsDAO interface in order to
 * store the keywords of a data package into a Sybase database table
 * 
 */
public class KeywordsDAOSyb implements KeywordsDAO {

    static final Logger logger = Logger.getLogger(KeywordsDAOSyb.class);

    /**
     * Column names of the target table; formatForInsert pairs each one with one Keyword getter.
     */
    private static final String DP_KW = "dp_id";
    private static final String DPPREFIX_KW = "dp_prefix";
    private static final String DPTIME_KW = "dp_time";
    private static final String DPIDVERSION_KW = "dp_id_version";
    private static final String NAME_KW = "kw_name";
    private static final String VALUE_KW = "kw_value";
    private static final String VALUEDATETIME_KW = "kw_value_datetime";
    private static final String VALUENUMERIC_KW = "kw_value_numeric";
    private static final String COMMENT_KW = "kw_comment";
    private static final String TYPE_KW = "kw_type";
    private static final String INDEX_KW = "kw_ind";
    private static final String EXTENSIONINDEX_KW = "ext_id";

    private String d_url;
    private String d_username;
    private String d_password;
    private final String d_table;
    private Connection d_connection;

    public KeywordsDAOSyb(String url, String username, String password,
            String table) throws DAOException {
        d_url = url;
        d_username = username;
        d_password = password;
        d_table = table;
        d_connection = null;
    }

    /**
     * With a supplied connection the url, user and password stay null, so getConnection always
     * returns this connection and closeConnection never closes it.
     */
    public KeywordsDAOSyb(Connection connection, String table) throws DAOException {
        d_table = table;
        d_connection = connection;
    }

    /**
     * Only one keyword at the time
     * 
     */
    public void insert(Keyword kw) throws DAOException {
        // No duplicate check is made here, unlike the list insert, and the statement runs under
        // whatever commit mode the connection has.
        String query = "INSERT INTO " + d_table + " " + formatForInsert(kw);
        Connection conn = null;
        try {
            logger.debug("KeywordsDAOSyb::insert: executing query [ " + query
                    + " ]");
            conn = getConnection();
            SybaseConnectionService.executeStatement(conn, query);
        } catch (IllegalArgumentException e) {

            throw new DAOException(e.getMessage());
        } catch (ConnectionServiceException e) {

            throw new DAOException(e.getMessage());
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * Multiple keyword at the same time for the same dp_id and version
     */
    @Override
    public void insert(List<Keyword> keywords) throws DAOException {
        if (keywords.size() == 0) {
            return;
        }
        // First check if the keywords corresponding to that package are already
        // there
        String dpId = keywords.get(0).getDpId();
        // Only the first keyword's dp id is checked, which relies on the interface rule that the
        // whole list shares one dp id and version.
        if (findDpId(dpId)) {
            logger.info(dpId + " has already been processed");
            return;
        }
        Connection conn = null;
        try {
            conn = getConnection();
            // We deal with the problem in a transactional way in order not to
            // insert a partial set of keywords
            conn.setAutoCommit(false);
            List<String> statements = new ArrayList<String>();
            // Create the list of insert statements
            for (Keyword kw : keywords) {
                statements.add("INSERT INTO " + d_table + " "
                        + formatForInsert(kw));
            }
            // Insert the statements into the database, into the same
            // transaction
            SybaseConnectionService.executeBatchedStatement(conn, statements);
            // Commit the transaction
            conn.commit();
        } catch (SQLException e) {
            // In case there are exceptions rollback the transaction
            if (conn != null) {
                // If the rollback itself fails, its message replaces the original SQL error in the
                // thrown DAOException.
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    throw new DAOException(e1.getMessage());
                }
            }
            throw new DAOException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new DAOException(e.getMessage());
        } catch (ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } finally {
            closeConnection(conn);
        }
    }

    /**
     * This method checks whether keywords of a datapackage are already in
     * the table
     * 
     * @throws DAOException
     */
    @Override
    public boolean findDpId(String dpId) throws DAOException {
        boolean result = false;
        Connection conn = getConnection();
        // Example: dp id "A'1" becomes WHERE dp_id='A''1' after escaping. The count is above zero
        // when any row, of any version, holds this id.
        String query = "SELECT COUNT(*) AS total_count FROM " + d_table
                + " WHERE " + DP_KW + "='" + escape(dpId) + "'";
        try {
            ResultSet rs = SybaseConnectionService.executeStatement(conn,
                    query);
            // If the result has no row, the answer stays false.
            if (rs.next()) {
                result = rs.getInt("total_count") > 0;
            }
        } catch (SQLException e) {
            throw new DAOException(e.getMessage());
        } catch (IllegalArgumentException e) {
            throw new DAOException(e.getMessage());
        } catch (ConnectionServiceException e) {
            throw new DAOException(e.getMessage());
        } finally {
            closeConnection(conn);
        }
        return result;
    }

    /**
     * @param kw
     * @return a formatted string without the 'INSERT INTO' part
     */
    public static String formatForInsert(Keyword kw) {
        // Each column is added in its own try block, and the value is appended before the column
        // name. Any exception while building the value therefore drops both and keeps the two
        // lists aligned. A null dp time, value, date-time value or comment throws and leaves that
        // column out. Example: a keyword with no dp time gives "(
        // dp_id,dp_prefix,dp_id_version,... ) VALUES ( ... )" without dp_time.
        String fields = "";
        String values = "";
        try {
            values += "'" + escape(kw.getDpId()) + "',";
            fields += DP_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += "'" + escape(kw.getDpPrefix()) + "',";
            fields += DPPREFIX_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += "'" + kw.getDpTime().toString() + "',";
            fields += DPTIME_KW + ",";

        } catch (Exception e) {
        }
        ;
        try {
            values += kw.getDpIdVersion() + ",";
            fields += DPIDVERSION_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += "'" + escape(kw.getName()) + "',";
            fields += NAME_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            if (kw.getValue() == null)
                throw new Exception();
            values += "'" + escape(kw.getValue()) + "',";
            fields += VALUE_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += "'" + kw.getValueDateTime().toString() + "',";
            fields += VALUEDATETIME_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            // A null numeric value is not skipped: it is written as the bare word null, which SQL
            // reads as NULL.
            values += kw.getValueNumeric() + ",";
            fields += VALUENUMERIC_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += "'" + kw.getComment().replace("'", "''") + "',";
            fields += COMMENT_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += "'" + kw.getType() + "',";
            fields += TYPE_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += kw.getIndex() + ", ";
            fields += INDEX_KW + ",";
        } catch (Exception e) {
        }
        ;
        try {
            values += kw.getExtensionIndex() + ",";
            fields += EXTENSIONINDEX_KW + ",";
        } catch (Exception e) {
        }
        ;
        // The int columns at the end never throw, so both strings are non-empty and end with a
        // comma, which this removes.
        fields = fields.substring(0, fields.length() - 1);
        values = values.substring(0, values.length() - 1);
        return "( " + fields + " ) VALUES ( " + values + " )";
    }

    // Doubles single quotes so the text can be placed in a SQL string literal
    private static String escape(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Opens a new connection on each call when none was supplied; otherwise hands back the shared
     * one.
     */
    private Connection getConnection() throws DAOException {
        Connection conn;
        if (d_connection == null) {
            try {
                conn = SybaseConnectionService.getConnection(d_url, d_username,
                        d_password);
            } catch (Exception e) {
                throw new DAOException(e.getMessage());
            }
        } else {
            conn = d_connection;
        }
        return conn;
    }

    private void closeConnection(Connection conn) throws DAOException {
        // Compared by identity, so the supplied connection stays open for its owner and only
        // connections opened by getConnection are closed.
        if (d_connection != conn) {
            try {
                SybaseConnectionService.closeConnection(conn);
            } catch (ConnectionServiceException e) {
                throw new DAOException(e.getMessage());
            }
        }
    }

}
