/*
 * A process-wide pool of JDBC connections, built from settings read from an XML file. On first
 * use, reLoad reads the settings, registers the JDBC driver and opens a starting set of
 * connections. getConnection hands out pooled connections, opening new ones as needed and retiring
 * any that are closed or older than the hold time. freeConnection takes them back, and executeFile
 * runs statements from a SQL script on one pooled connection. All pool state is guarded by the
 * instance lock.
 */
package com.solnetro.db.manager;

import databasemanager.DatabaseConnection;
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

public class DBManagerSuccessful {

    static Logger logger = LoggerFactory.getLogger(DBManagerSuccessful.class);

    private static final int INITIAL_CONNECTIONS = 1;
    /**
     * One hour in milliseconds, 3,600,000, counted from when getConnection opened the connection.
     */
    private static final long CONNECTION_HOLD_TIME = 60 * 60 * 1000;
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully built instance
     * published by createDatabaseManager.
     */
    private static volatile DBManagerSuccessful m_databaseManagerSuccessfull = null;
    private DatabaseConnection m_databaseConnection;
    /**
     * Connections move between freeConnections and allocatedConnections, and connectionTimeMap
     * records when each connection was opened.
     */
    private final Vector<Connection> freeConnections = new Vector<>();
    private final Vector<Connection> allocatedConnections = new Vector<>();
    private final HashMap<Connection, Long> connectionTimeMap = new HashMap<>();

    public static String XML_FILE_NAME = "DatabaseConnection_Successful.xml";

    private DBManagerSuccessful() {

        // Up to 20 attempts are made. After failure i the thread sleeps i seconds (0, 1, ... 19),
        // about 190 s in all. If every attempt fails and no settings were read, it throws.
        for (int i = 0; i < 20; i++) {
            try {
                reLoad();
                break;
            } catch (Throwable ex) {
                ex.printStackTrace();
                try {
                    Thread.sleep(i * 1000);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        if (m_databaseConnection == null) {
            throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
        }

    }

    public synchronized String getDatabaseURL() {
        return this.m_databaseConnection.getDatabaseURL();
    }

    public static DBManagerSuccessful getInstance() {
        // This check skips the lock once the instance exists. createDatabaseManager checks again
        // under the class lock, so only one instance is ever built.
        if (m_databaseManagerSuccessfull == null) {
            createDatabaseManager();
        }
        return m_databaseManagerSuccessfull;
    }

    private static synchronized void createDatabaseManager() {
        if (m_databaseManagerSuccessfull == null) {
            m_databaseManagerSuccessfull = new DBManagerSuccessful();
        }
    }

    public synchronized void reLoad() throws Exception {

        try {
            // Any connection handed out before a reload is closed here, and borrowers still
            // holding one keep a closed connection.
            closeAllConnections();
            DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
            this.m_databaseConnection = xml.getDefaultDatabaseConnection();
            DriverManager.registerDriver((Driver) Class.forName(this.m_databaseConnection.getDriverClassName()).newInstance());
            Connection[] con = new Connection[INITIAL_CONNECTIONS];
            logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);
            // All starting connections are borrowed first and only then returned. Returning each
            // one straight away would let the next getConnection reuse it instead of opening a new
            // one.
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                con[i] = getConnection();
            }
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                freeConnection(con[i]);
            }

        } catch (Exception ee) {
            logger.error("Exception at getting successful connection:",ee);
            throw ee;
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        try {
            // Each pass opens a new connection if none is free, then takes the oldest free one. A
            // null or closed connection is dropped without being returned. An expired one is
            // closed, unmapped and dropped, and the loop tries again. For example, one opened at t
            // is handed out only while now is before t + 3,600,000.
            while (true) {
                if (freeConnections.isEmpty()) {
                    Connection conn;
                    if (this.m_databaseConnection.getUserInfo() == null) {
                        conn = DriverManager.getConnection(this.m_databaseConnection.getDatabaseURL());
                    } else {
                        conn = DriverManager.getConnection(this.m_databaseConnection.getDatabaseURL(), this.m_databaseConnection.getUserInfo());
                    }
                    connectionTimeMap.put(conn, System.currentTimeMillis());
                    freeConnections.add(conn);
                }
                // Removing from the front means the connection waiting longest is reused first.
                Connection connection = freeConnections.remove(0);
                if (connection != null && !connection.isClosed()) {
                    Long creationTime = connectionTimeMap.get(connection);
                    if ((creationTime + CONNECTION_HOLD_TIME) > System.currentTimeMillis()) {
                        allocatedConnections.add(connection);
                        return connection;
                    }
                    connectionTimeMap.remove(connection);
                    try {
                        connection.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The contains check keeps a connection that is freed twice from appearing twice in the free
     * list.
     */
    public synchronized void freeConnection(Connection connection) {
        allocatedConnections.remove(connection);
        if (!freeConnections.contains(connection)) {
            freeConnections.add(connection);
        }
    }

    /**
     * Close failures are printed and skipped, so every remaining connection is still tried. The
     * lists and the time map are emptied afterwards even for connections that failed to close.
     */
    public synchronized void closeAllConnections() {
        Connection con;
        for (int i = 0; i < freeConnections.size(); i++) {
            con = freeConnections.get(i);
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
            con = allocatedConnections.get(i);
            try {
                if (!con.isClosed()) {
                    con.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.allocatedConnections.removeAllElements();
        this.connectionTimeMap.clear();
    }

    protected void finalized() {
        closeAllConnections();

    }

    /**
     * Reads the script line by line. A statement starts only on a line whose lowercase text begins
     * with one of the six keywords. Other lines, including indented ones, are skipped. Following
     * lines are trimmed and joined with spaces until the text ends with ";". For example, "INSERT
     * INTO t" then "VALUES (1);" gives "INSERT INTO t VALUES (1)".
     */
    public void executeFile(String fileName) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        Connection con = null;
        Statement stmt = null;
        try {
            con = getConnection();
            stmt = con.createStatement();
            while (true) {
                String s = reader.readLine();
                if (s == null) {
                    break;
                }
                String st = s.toLowerCase();
                if (st.startsWith("create") || st.startsWith("insert") || st.startsWith("update") || st.startsWith("alter") || st.startsWith("drop") || st.startsWith("delete")) {
                    String sql = s.trim();
                    while (!sql.endsWith(";")) {
                        s = reader.readLine();
                        if (s == null) {
                            break;
                        }

                        sql += " " + s.trim();
                    }
                    // an unterminated statement at the end of the file is not executed
                    if (!sql.endsWith(";")) {
                        break;
                    }
                    // The trailing semicolon is stripped before the statement is executed.
                    sql = sql.substring(0, sql.length() - 1);
                    // A failing statement is reported and skipped, so the rest of the script still
                    // runs.
                    try {
                        stmt.execute(sql);
                        System.out.println(sql);
                    } catch (Exception e) {
                        System.out.println("Failed:" + sql + " Cause:" + e.getMessage());
                    }
                }
            }
        } finally {
            // The connection goes back to the pool rather than being closed.
            reader.close();
            if (stmt != null) {
                stmt.close();
            }
            if (con != null) {
                this.freeConnection(con);
            }
        }
    }
}
