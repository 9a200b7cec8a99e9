/*
 * Lazily builds one shared pool of JDBC connections for the database named in
 * DatabaseConnection_Failed.xml, and runs SQL script files through it. getInstance creates the
 * single instance, and its constructor retries reLoad. reLoad closes every pooled connection,
 * reads the settings, registers the driver and opens one connection to warm the pool.
 * getConnection and freeConnection move connections between a free list and an allocated list, and
 * these two lists and a creation-time map are state guarded by the instance lock. Callers give
 * each connection back with freeConnection; reLoad and closeAllConnections also close connections
 * that callers still hold.
 */
package databasemanager;

import databasemanager.xml.DatabaseXMLDAO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is singleton. gets database connection from connection pool.
 */

@Deprecated
public class DBManagerFailed {
    static Logger logger = LoggerFactory.getLogger(DBManagerFailed.class);
    private static final int INITIAL_CONNECTIONS = 1;
    /**
     * This is 3,600,000 ms; getConnection closes a pooled connection older than this instead of
     * lending it.
     */
    private static final long CONNECTION_HOLD_TIME = 1000 * 60 * 60;// 1 hours
    private static volatile DBManagerFailed m_databaseManagerFailed = null;
    private DatabaseConnection m_databaseConnection;
    /**
     * getConnection takes connections from index 0 and freeConnection appends them, so idle
     * connections are lent again in the order they were returned.
     */
    private final Vector<Connection> freeConnections = new Vector<Connection>();
    private final Vector<Connection> allocatedConnections = new Vector<Connection>();
    /**
     * Holds the opening time of each connection that getConnection creates, for the age check. An
     * entry goes when its connection is aged out or the pool is closed.
     */
    private final HashMap<Connection, Long> connectionTimeMap = new HashMap<Connection, Long>();
    /**
     * Public and not final, and read again on each reLoad, so a value set before getInstance or
     * reLoad chooses the settings file.
     */
    public static String XML_FILE_NAME = "DatabaseConnection_Failed.xml";

    /**
     * Tries reLoad up to 20 times, waiting 0, 1, 2 ... 19 seconds between tries (190 s in all).
     * After the last failure the constructor throws if no settings were read, so no instance is
     * stored; otherwise it returns anyway.
     */
    private DBManagerFailed() {
        int i = 0;
        while (i < 20) {
            try {
                this.reLoad();
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    Thread.sleep(i * 1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                i++;
            }
        }
        // m_databaseConnection is set as soon as the XML is read, so this check passes even when
        // every attempt failed later, at driver registration or at the first connection.
        if (m_databaseConnection == null) {
            throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
        }
    }

    /**
     * The constructor never completes without settings, so on the instance this gives the URL from
     * the latest reLoad.
     */
    public synchronized String getDatabaseURL() {
        return m_databaseConnection.getDatabaseURL();
    }

    public static DBManagerFailed getInstance() throws Exception {
        // The first check runs without the lock. createDatabaseManager checks again under the
        // class lock, so two racing callers build only one instance, and the volatile field
        // publishes it fully built.
        if (m_databaseManagerFailed == null) {
            createDatabaseManager();
        }
        return m_databaseManagerFailed;
    }

    private static synchronized void createDatabaseManager() {
        if (m_databaseManagerFailed == null) {
            m_databaseManagerFailed = new DBManagerFailed();
        }
    }

    /**
     * Closing comes first, so connections made with older settings are not lent again. The
     * getConnection and freeConnection round trip leaves one fresh connection in the free list,
     * and bad settings fail here, which triggers the constructor's retry.
     */
    public synchronized void reLoad() throws Exception {
        try {
            this.closeAllConnections();
            DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
            m_databaseConnection = xml.getDefaultDatabaseConnection();
            DriverManager.registerDriver((Driver) Class.forName(m_databaseConnection.getDriverClassName()).newInstance());
            Connection con[] = new Connection[INITIAL_CONNECTIONS];
            logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                con[i] = this.getConnection();
            }
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                this.freeConnection(con[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loops until a usable connection is found. With the free list empty it opens a connection and
     * lists it as free, then takes the head of the list and lends it if it is younger than
     * CONNECTION_HOLD_TIME. Example: a connection opened at minute 0 is lent again at minute 59,
     * but at minute 61 it is closed and the loop opens a new one.
     */
    public synchronized Connection getConnection() throws SQLException {
        try {
            Connection connection;

            while (true) {
                if (freeConnections.isEmpty()) {
                    // Without user info the URL alone carries any credentials; otherwise the
                    // two-argument DriverManager call passes them as connection Properties.
                    if (m_databaseConnection.getUserInfo() == null) {
                        connection = DriverManager.getConnection(m_databaseConnection.getDatabaseURL());
                        connectionTimeMap.put(connection, System.currentTimeMillis());
                        freeConnections.add(connection);
                    } else {
                        connection = DriverManager.getConnection(m_databaseConnection.getDatabaseURL(), m_databaseConnection.getUserInfo());
                        connectionTimeMap.put(connection, System.currentTimeMillis());
                        freeConnections.add(connection);
                    }
                }

                connection = freeConnections.remove(0);
                // A null or closed head is dropped from the list without being closed, and the
                // loop tries the next one.
                if (connection == null || connection.isClosed()) continue;
                Long creationTime = connectionTimeMap.get(connection);
                if (creationTime + CONNECTION_HOLD_TIME > System.currentTimeMillis()) {
                    break;
                }
                connectionTimeMap.remove(connection);
                try {
                    connection.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            allocatedConnections.add(connection);
            return connection;
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A connection freed twice is still listed only once in the free list.
     */
    public synchronized void freeConnection(Connection connection) {
        allocatedConnections.remove(connection);
        if (!freeConnections.contains(connection)) freeConnections.add(connection);
    }

    /**
     * Closes free connections, then allocated ones, and prints and skips any failure to close so
     * the rest still get closed. Borrowers of allocated connections then find them closed.
     */
    public synchronized void closeAllConnections() {
        for (int i = 0; i < freeConnections.size(); i++) {
            Connection con = freeConnections.get(i);
            try {
                if (!con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        freeConnections.removeAllElements();


        for (int i = 0; i < allocatedConnections.size(); i++) {
            Connection con = allocatedConnections.get(i);
            try {
                if (!con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        allocatedConnections.removeAllElements();
        connectionTimeMap.clear();
    }

    /**
     * Only closes the pool; the instance stays usable, because getConnection opens new connections
     * on demand.
     */
    protected void finalized() {
        this.closeAllConnections();
    }

    /**
     * Runs a SQL script on one pooled connection and one Statement, which are returned when the
     * file is done, also when reading it fails.
     */
    public void executeFile(String fileName) throws Exception {
        // The file is opened before a connection is borrowed, so a missing file fails with nothing
        // to give back to the pool.
        BufferedReader reader = new BufferedReader(new FileReader(fileName));

        Connection connection = null;
        Statement stmt = null;
        try {
            connection = this.getConnection();
            stmt = connection.createStatement();

            String s;
            String st;
            String sql;

            while ((s = reader.readLine()) != null) {
                st = s.toLowerCase();
                // A statement starts only on a line that, lower-cased with its leading whitespace
                // kept, begins with one of these six verbs. Blank, comment, select and indented
                // lines are skipped.
                if (!st.startsWith("create") && !st.startsWith("insert") && !st.startsWith("update") && !st.startsWith("alter") && !st.startsWith("drop")
                        && !st.startsWith("delete")) {
                    continue;
                }

                sql = s.trim();
                // Joins the following lines, each trimmed and separated by one space, until the
                // text ends in a semicolon. For example, 'CREATE TABLE t (' and then 'id INT);'
                // runs as 'CREATE TABLE t ( id INT)'.
                while (!sql.endsWith(";")) {
                    s = reader.readLine();
                    if (s == null) break;
                    sql += " " + s.trim();
                }
                // At end of file with no closing semicolon, the unfinished statement is dropped
                // unexecuted and reading stops.
                if (s == null) break;
                sql = sql.substring(0, sql.length() - 1);
                try {
                    stmt.execute(sql);
                    System.out.println(sql);
                } catch (Exception e) {
                    System.out.println("Failed:" + sql + " Cause:" + e.getMessage());
                }
            }
        } finally {
            reader.close();
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                this.freeConnection(connection);
            }
        }
    }
}
