/*
 * Lazily builds one shared pool of JDBC connections for the database named in
 * DatabaseConnection_Reseller.xml, and runs SQL script files through it. getInstance creates the
 * single instance, and its constructor retries reLoad, which closes all pooled connections, reads
 * the settings, registers the driver and warms the pool with one connection. getConnection and
 * freeConnection move connections between free and allocated lists, and these lists and a
 * creation-time map form state guarded by the instance lock. Each borrowed connection goes back
 * through freeConnection; reLoad and closeAllConnections also close connections that are still
 * lent.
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
 * This class is singleton. It gets database connection from connection pool.
 */

@Deprecated
public class DBManagerReseller {
    static Logger logger = LoggerFactory.getLogger(DBManagerReseller.class);
    private static final int INITIAL_CONNECTIONS = 1;
    /**
     * This is 3,600,000 ms; getConnection closes a pooled connection older than this instead of
     * lending it.
     */
    private static final long CONNECTION_HOLD_TIME = 1000 * 60 * 60;// 1 hours
    private static volatile DBManagerReseller m_databaseManagerReseller = null;
    private DatabaseConnection m_databaseConnection;
    private final Vector<Connection> freeConnections = new Vector<Connection>();
    private final Vector<Connection> allocatedConnections = new Vector<Connection>();
    /**
     * Holds the opening time of each connection made by getConnection. Entries leave when a
     * connection ages out or the pool is closed.
     */
    private final HashMap<Connection, Long> connectionTimeMap = new HashMap<Connection, Long>();
    /**
     * Public and not final, and read on each reLoad, so setting it before getInstance or reLoad
     * selects another settings file.
     */
    public static String XML_FILE_NAME = "DatabaseConnection_Reseller.xml";

    /**
     * Up to 20 reLoad attempts, sleeping 0, 1, 2 ... 19 seconds between them. After the last
     * failure the constructor throws if no settings were read, and otherwise returns anyway.
     */
    private DBManagerReseller() {
        int i = 0;
        while (i < 20) {
            try {
                this.reLoad();
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    Thread.sleep(i * 1000L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                i++;
            }
        }
        // The settings are stored once the XML is read, so this check passes even if every attempt
        // failed later, at the driver or at the first connection.
        if (m_databaseConnection == null) {
            throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
        }
    }

    public synchronized String getDatabaseURL() {
        return m_databaseConnection.getDatabaseURL();
    }

    public static DBManagerReseller getInstance() {
        // This check runs without the lock; createDatabaseManager repeats it under the class lock
        // so only one instance is built, and the volatile field publishes it fully built.
        if (m_databaseManagerReseller == null) {
            createDatabaseManager();
        }
        return m_databaseManagerReseller;
    }

    private static synchronized void createDatabaseManager() {
        if (m_databaseManagerReseller == null) {
            m_databaseManagerReseller = new DBManagerReseller();
        }
    }

    /**
     * Closes first so no connection made with older settings survives. The getConnection and
     * freeConnection round trip leaves one fresh free connection and makes bad settings fail here,
     * which triggers the constructor's retry.
     */
    public synchronized void reLoad() throws Exception {
        try {
            this.closeAllConnections();
            DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
            m_databaseConnection = xml.getDefaultDatabaseConnection();
            DriverManager.registerDriver((Driver) Class.forName(m_databaseConnection.getDriverClassName()).newInstance());
            Connection con[] = new Connection[INITIAL_CONNECTIONS];
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                con[i] = this.getConnection();
            }
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                this.freeConnection(con[i]);
            }
        } catch (Exception ee) {
            logger.error("Exception at getting reseller connection:", ee);
            throw ee;
        }
    }

    /**
     * With no free connection it opens one through DriverManager and lists it as free. It then
     * lends the head of the list if that connection is younger than CONNECTION_HOLD_TIME, and
     * otherwise closes it and loops. Example: a connection opened at minute 0 is lent at minute 59
     * but replaced at minute 61.
     */
    public synchronized Connection getConnection() throws SQLException {
        try {
            Connection connection;
            while (true) {
                if (freeConnections.isEmpty()) {
                    if (m_databaseConnection.getUserInfo() == null) {
                        connection = DriverManager.getConnection(m_databaseConnection.getDatabaseURL());

                    } else {
                        connection = DriverManager.getConnection(m_databaseConnection.getDatabaseURL(), m_databaseConnection.getUserInfo());

                    }
                    connectionTimeMap.put(connection, System.currentTimeMillis());
                    freeConnections.add(connection);
                }
                connection = freeConnections.remove(0);
                // A null or closed head is dropped without being closed, and the loop moves on.
                if (connection != null && !connection.isClosed()) {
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
            }
            allocatedConnections.add(connection);
            return connection;
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Freeing the same connection twice still lists it only once as free.
     */
    public synchronized void freeConnection(Connection connection) {
        allocatedConnections.remove(connection);
        if (!freeConnections.contains(connection)) freeConnections.add(connection);
    }

    /**
     * Closes the free connections, then the allocated ones, and a failed close is printed and
     * skipped. Callers holding allocated connections then find them closed.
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

    protected void finalized() {
        this.closeAllConnections();
    }

    public void executeFile(String fileName) throws Exception {
        // The file is opened before a connection is borrowed, so a missing file fails with nothing
        // to return.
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
                // A line starts a statement only if, lower-cased and not trimmed, it begins with
                // one of these six verbs. Other lines, including indented ones, are skipped.
                if (!st.startsWith("create") && !st.startsWith("insert") && !st.startsWith("update") && !st.startsWith("alter") && !st.startsWith("drop")
                        && !st.startsWith("delete")) {
                    continue;
                }

                sql = s.trim();
                // Appends the following lines, trimmed and joined by single spaces, until the text
                // ends in a semicolon. For example, 'DROP TABLE' then 't;' runs as 'DROP TABLE t'.
                while (!sql.endsWith(";")) {
                    s = reader.readLine();
                    if (s == null) break;
                    sql += " " + s.trim();
                }
                // If the file ends before a closing semicolon, the partial statement is dropped
                // and reading stops.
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
