package com.obs.desktopclient.core.database;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.DesktopStartupException;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.utils.DigestUtils;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.Logger;

import java.io.File;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.derby.iapi.error.StandardException;
import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * Manager class for database interactions. Includes methods for searching and
 * for creating the underlying structure of the data store.
 * 
 */

public class DatabaseManager {
    private static Logger LOG = new Logger(DatabaseManager.class.getName());

    /**
     * Creates and instantiates the embedded database for use by this
     * application. Errors are logged and suppressed, except when another
     * instance already holds the database.
     * 
     * @throws DesktopStartupException
     *             if there already exists another running instance of the same
     *             application run as the same user.
     */
    public DatabaseManager(DesktopClient client) throws DesktopStartupException {
        // make sure the database directory exists
        File databaseDirectory = FileSystemManager.getFileSystem().getDatabaseDir();
        // A failure here is only logged, and construction continues to the connection attempt
        // below.
        if (!databaseDirectory.exists()) {
            if (!databaseDirectory.mkdirs()) {
                LOG.fatal("Unable to create database directory: " + databaseDirectory.getAbsolutePath());
            }
        }

        // instantiate the Derby embedded JDBC Driver
        try {
            // Loading the class registers the embedded driver with DriverManager. If the class is
            // missing, the problem shows up as a failed getConnection below.
            Class.forName(EmbeddedDriver.class.getName());
        } catch (ClassNotFoundException e) {
        }

        // create the database using the specified properties.
        Connection conn = null;
        try {
            // create=true creates the database on first run and opens it on later runs.
            // dataEncryption applies when the database is created, and bootPassword is needed
            // every time the encrypted database is booted.
            Properties p = new Properties();
            p.setProperty("create", "true");
            p.setProperty("dataEncryption", "true");
            // The boot password comes from the preferences certificate. A different certificate
            // cannot boot the database unless changeBootPassword was run first.
            p.setProperty("bootPassword", generatePassword(client.getCertificateManager()
                    .getPreferencesCertificate()));
            // This connection boots the database in this JVM. Closing it does not shut the
            // database down, which is why getConnection can later connect without the boot
            // password.
            conn = DriverManager.getConnection("jdbc:derby:desktopclient", p);
        } catch (Exception e) {
            LOG.error("Error instantiating database ", e);
            // Derby reports the lock failure two causes deep. Message id XSDB6 means another JVM
            // has already booted this database. Any other error is only logged, so the manager is
            // still constructed and later connections fail.
            if (e.getCause() != null && e.getCause().getCause() != null
                    && StandardException.class.isAssignableFrom(e.getCause().getCause().getClass())) {
                if ("XSDB6.D".equals(((StandardException) e.getCause().getCause()).getMessageId())) {
                    throw new DesktopStartupException(
                            "Unable to start application, another instance of this application is already running as the current user.");
                }
            }
        } finally {
            if (conn != null) {
                cleanup(conn, LOG);
            }
        }
    }

    /**
     * Gets a connection using the embedded database driver.
     * 
     * @return Connection based on the embedded database engine
     * @throws SQLException
     */
    public Connection getConnection() throws SQLException {
        // Passes no boot password, so it only works after the constructor has booted the database
        // in this JVM.
        return DriverManager.getConnection("jdbc:derby:desktopclient");
    }

    /**
     * Method to allow the change of the database password (i.e. change in
     * certificates).
     * 
     * @param oldPassword
     *            old certificate password
     * @param newPassword
     *            new certificate password
     * @throws Exception
     */
    public void changeBootPassword(X509Certificate oldPassword, X509Certificate newPassword) throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        try {
            conn = getConnection();
            // Derby expects the value in the form "oldPassword , newPassword". From the next boot
            // on, the preferences certificate must be the new one.
            String sql = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('bootPassword', ?)";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, generatePassword(oldPassword) + " , " + generatePassword(newPassword));
            pstmt.executeUpdate();
        } finally {
            cleanup(pstmt, conn, LOG);
        }
    }

    /**
     * Method to register a table for use by this database.
     * <p>
     * If the table is a new table it will be created.
     * <p>
     * If the table already exists, then it will be parsed to see if any of the
     * indicated columns are missing or have changed and supplemental SQL
     * statements required will be run to bring the table up to date.
     * <p>
     * The following table changes are supported:
     * <ul>
     * <li>Adding new tables</li>
     * <li>Adding new columns to existing tables</li>
     * <li>Removing columns from a table</li>
     * </ul>
     * <p>
     * Changing the type of an existing column is not supported and results in
     * an error.
     * 
     * @param tableName
     *            Name of table to be registered
     * @param columns
     *            Array of columns specifying all of the columns of that table.
     *            This method will parse through the columns and if the column
     *            exists in the database with the same type, it will be left
     *            alone, if the column has changed type, an error is thrown, if
     *            the column does not exist, it will be added, if another column
     *            exists in the database but not in this list, it will be
     *            removed.
     * @throws Exception
     */
    public void registerTable(String tableName, Column[] columns) throws Exception {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            DatabaseMetaData metadata = null;

            // so this method starts with checking whether the table specified
            // exists
            conn = getConnection();
            metadata = conn.getMetaData();
            // Searches tables in all schemas. The match is case-insensitive because Derby stores
            // unquoted identifiers in upper case.
            rs = metadata.getTables(null, null, null, new String[] { "TABLE" });

            boolean exists = false;
            while (rs.next() && !exists) {
                exists = tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"));
            }
            // Closed here because rs is reused for the column metadata below.
            rs.close();

            if (exists) {
                // table exists check if any systems need to change
                LOG.info("Updating table: " + tableName);
                metadata = conn.getMetaData();
                // getColumns matches the stored, upper-cased name. Locale.ENGLISH keeps case
                // conversion independent of the default locale, for example the Turkish dotless i.
                rs = metadata.getColumns(null, null, tableName.toUpperCase(Locale.ENGLISH), null);

                Map<String, Integer> nameToType = new HashMap<>();
                while (rs.next()) {
                    // Columns 4 and 5 of getColumns are COLUMN_NAME and DATA_TYPE.
                    String name = rs.getString(4);
                    int type = rs.getInt(5);
                    nameToType.put(name.toUpperCase(Locale.ENGLISH), type);
                }

                // Each declared column that matches is removed from nameToType, so whatever
                // remains after this loop is dropped below. If a name is declared twice, the
                // second occurrence is no longer in the map and an ADD COLUMN is attempted for a
                // column that already exists.
                for (int i = 0; i < columns.length; i++) {
                    boolean columnExists = nameToType.containsKey(columns[i].getName().toUpperCase(Locale.ENGLISH));
                    if (columnExists) {
                        int existingType = nameToType.remove(columns[i].getName().toUpperCase(Locale.ENGLISH));
                        // Only type codes are compared. Varchar length, NOT NULL, default and
                        // primary key changes go unnoticed. Columns added before this throw stay
                        // added.
                        if (existingType != columns[i].getType().getSqlType()) {
                            throw new SQLException("Cannot change column type definition for column "
                                    + columns[i].getName());
                        }
                    } else {
                        // it does not exist, add it
                        StringBuffer sql = new StringBuffer();
                        sql.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ")
                                .append(columns[i].getName()).append(" ")
                                .append(columns[i].getType().toSqlString());
                        if (columns[i].isRequired()) {
                            sql.append(" NOT NULL");
                        }
                        if (columns[i].getDefaultValue() != null) {
                            if (columns[i].getType() == Column.Type.String) {
                                sql.append(" DEFAULT '").append(columns[i].getDefaultValue()).append("' ");
                            } else {
                                sql.append(" DEFAULT ").append(columns[i].getDefaultValue()).append(" ");
                            }
                        }
                        if (columns[i].isPrimaryKey()) {
                            // Constraint names follow table_column_PK, e.g. test_c_sequence_PK.
                            sql.append(" CONSTRAINT ").append(tableName).append("_").append(columns[i].getName())
                                    .append("_PK PRIMARY KEY");
                        }
                        LOG.debug(sql.toString());
                        pstmt = conn.prepareStatement(sql.toString());
                        pstmt.executeUpdate();
                        pstmt.close();
                    }
                }
                // Drops every column in the database that is not declared in columns, together
                // with its data. Drops run after all additions.
                Iterator<String> i = nameToType.keySet().iterator();
                while (i.hasNext()) {
                    String columnName = i.next();
                    String sql = "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
                    LOG.info(sql);
                    pstmt = conn.prepareStatement(sql);
                    pstmt.executeUpdate();
                    pstmt.close();
                }
            } else {
                // table does not exist create it.
                LOG.info("Creating table: " + tableName);
                StringBuffer sql = new StringBuffer();
                // Builds the full column list in one statement, e.g. "CREATE TABLE t ( \na int,\nb
                // varchar(32672))".
                sql.append("CREATE TABLE ").append(tableName).append(" ( \n");
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) {
                        sql.append(",\n");
                    }
                    sql.append(columns[i].getName()).append(" ").append(columns[i].getType().toSqlString());
                    if (columns[i].isRequired()) {
                        sql.append(" NOT NULL");
                    }
                    if (columns[i].getDefaultValue() != null) {
                        if (columns[i].getType() == Column.Type.String) {
                            sql.append(" DEFAULT '").append(columns[i].getDefaultValue()).append("' ");
                        } else {
                            sql.append(" DEFAULT ").append(columns[i].getDefaultValue()).append(" ");
                        }
                    }
                    if (columns[i].isPrimaryKey()) {
                        sql.append(" CONSTRAINT ").append(tableName).append("_").append(columns[i].getName())
                                .append("_PK PRIMARY KEY");
                    }
                }
                sql.append(")");
                LOG.debug(sql.toString());
                pstmt = conn.prepareStatement(sql.toString());
                pstmt.executeUpdate();
            }
        } catch (Exception ex) {
            LOG.error("Error checking table existence: " + ex.getMessage(), ex);
            // Logged here and rethrown unchanged to the caller.
            throw ex;
        } finally {
            // Only the last statement is still open. The ones created in the loops were closed as
            // they ran.
            cleanup(rs, pstmt, conn, LOG);
        }

    }

    /**
     * Method to construct a prepared statement using the search clauses
     * provided. The search values are passed as statement parameters rather
     * than being inserted into the SQL text.
     * <p>
     * The final parameter <b>order</b> is generally used to sort the results.
     * The <b>sql </b> parameter must be at least a valid sql query with or
     * without a search WHERE clause. If one or more search terms are specified,
     * a search WHERE clause will be added. If sorting is to be used, the ORDER
     * BY clause will be added.
     * <p>
     * The responsibility for closing this prepared statement is with the caller
     * of this method.
     * 
     * @param conn
     *            the JDBC connection to be used
     * @param sql
     *            the SQL to which this method will append the WHERE clause and
     *            the final ORDER BY clause if present
     * @param searches
     *            one or more (in any order) serach clauses used to filter the
     *            result from the database
     * @param order
     *            field used to sort the return results from this query
     * @return the parepared statement containing the SQL and parameters
     *         requested
     */
    public PreparedStatement prepareSearch(Connection conn, String sql, Collection<SearchClause> searches, String order)
            throws SQLException {
        // construct the query with parameterized values from the searches
        StringBuffer sb = new StringBuffer(sql);
        if (searches != null && searches.size() > 0) {
            // An existing WHERE is detected case-insensitively, and the match needs a space on
            // both sides. When one is found, the new terms are joined to it with AND.
            if (sql.toLowerCase(Locale.ENGLISH).indexOf(" where ") != -1) {
                sb.append(" AND ");
            } else {
                sb.append(" WHERE ");
            }
            Iterator<SearchClause> i = searches.iterator();
            while (i.hasNext()) {
                SearchClause clause = i.next();
                // Each clause adds exactly one ? placeholder, so the parameter index below equals
                // the clause's position in searches.
                sb.append(clause.getComparison().getClauseSql(clause.getColumn(), clause.isCaseSensitive()))
                        .append(" ");

                if (i.hasNext()) {
                    sb.append(" AND ");
                }
            }
        }

        if (order != null) {
            // The order text is appended to the SQL exactly as given.
            sb.append(" ORDER BY ").append(order);
        }

        LOG.debug(sb.toString());
        PreparedStatement pstmt = conn.prepareStatement(sb.toString());

        // This second pass must visit the clauses in the same order as the first one so that each
        // value lands on its own placeholder. An empty collection binds nothing.
        if (searches != null) {
            int index = 1; // remember JDBC parameters are 1-based indices

            Iterator<SearchClause> i = searches.iterator();
            while (i.hasNext()) {
                SearchClause clause = i.next();
                clause.getComparison().populate(pstmt, index, clause.getSqlType(), clause.getValue(),
                        clause.isCaseSensitive());
                index++;
            }
        }

        return pstmt;
    }

    /**
     * Convenience method to safely cleanup JDBC resources.
     * 
     * @param rs
     *            JDBC ResultSet to close
     * @param stmt
     *            JDBC Statement to close
     * @param conn
     *            JDBC Connection to close
     * @param LOG
     *            Logger used to output any errors that occur while closing the
     *            JDBC resources
     */
    public static void cleanup(ResultSet rs, Statement stmt, Connection conn, Logger LOG) {
        // Each close has its own try block, so a failure on one resource is logged and the
        // remaining resources are still closed. Null arguments are skipped.
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
    }

    /**
     * Convenience method to safely cleanup JDBC resources.
     * 
     * @param stmt
     *            JDBC Statement to close
     * @param LOG
     *            Logger used to output any errors that occur while closing the
     *            JDBC resources
     */
    public static void cleanup(Statement stmt, Logger LOG) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
    }

    /**
     * Convenience method to safely cleanup JDBC resources.
     * 
     * @param conn
     *            JDBC Connection to close
     * @param LOG
     *            Logger used to output any errors that occur while closing the
     *            JDBC resources
     */
    public static void cleanup(Connection conn, Logger LOG) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
    }

    /**
     * Convenience method to safely cleanup JDBC resources.
     * 
     * @param stmt
     *            JDBC Statement to close
     * @param conn
     *            JDBC Connection to close
     * @param LOG
     *            Logger used to output any errors that occur while closing the
     *            JDBC resources
     */
    public static void cleanup(Statement stmt, Connection conn, Logger LOG) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
    }

    /**
     * Convenience method to safely cleanup JDBC resources.
     * 
     * @param rs
     *            JDBC ResultSet to close
     * @param stmt
     *            JDBC Statement to close
     * @param LOG
     *            Logger used to output any errors that occur while closing the
     *            JDBC resources
     */
    public static void cleanup(ResultSet rs, Statement stmt, Logger LOG) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            LOG.error("Error closing database resources.", e);
        }
    }

    /**
     * Method to generate the database password based on the specified
     * certificate.
     * 
     * @param cert
     *            certificate to be used.
     * @return password generated from the specified certificate
     */
    private String generatePassword(X509Certificate cert) throws Exception {
        // Ties the database password to the certificate, so the same certificate has to be
        // presented on every boot.
        return DigestUtils.encodeBase64(EncryptionUtils.getEncryptionKeyFromCertificate(cert));
    }

}
