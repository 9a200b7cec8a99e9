package com.solnetro.db.manager;

import databasemanager.DatabaseConnection;
import databasemanager.xml.DatabaseXMLDAO;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The manager of the default database, which DatabaseManager.getInstance loads by name: a pool of
 * JDBC connections whose settings are read from XML_FILE_NAME, and table id sequences kept in
 * vbSequencer. The instance is registered as a shutdown hook, so run closes the pool when the
 * program exits.
 */
public class DBManagerImpl extends DatabaseManager {

    static Logger logger = LoggerFactory.getLogger(DBManagerImpl.class);

    private static final int INITIAL_CONNECTIONS = 1;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour, counted from when a connection was opened.
     */
    private static final long CONNECTION_HOLD_TIME = 60 * 60 * 1000;
    /**
     * Size of the id block reserved per read of vbSequencer.
     */
    public static final int JUMP_RANGE = 100;
    private DatabaseConnection m_databaseConnection;
    private final Vector<Connection> freeConnections = new Vector<>();
    private final Vector<Connection> allocatedConnections = new Vector<>();
    private final HashMap<Connection, Long> connectionTimeMap = new HashMap<>();
    private final HashMap<String, SequenceDTO> nextIDMap = new HashMap<>(64);
    boolean isOracle = false;

    public static String XML_FILE_NAME = "DatabaseConnection.xml";

    public DBManagerImpl() {

        // Up to 20 attempts are made. After failure i the thread sleeps i seconds (0, 1, ... 19),
        // about 190 s in all. If every attempt fails and no settings were read, it throws.
        for (int i = 0; i < 20; i++) {
            try {
                reLoad();
                break;
            } catch (Throwable ex) {
                ex.printStackTrace();
                try {
                    Thread.sleep(i * 1000L);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        if (m_databaseConnection == null) {
            throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
        }
        Runtime.getRuntime().addShutdownHook(this);
    }

    @Override
    public void run() {
        closeAllConnections();
    }

    @Override
    public synchronized String getDatabaseURL() {
        return this.m_databaseConnection.getDatabaseURL();
    }

    public synchronized void reLoad() throws Exception {

        try {
            closeAllConnections();
            DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
            this.m_databaseConnection = xml.getDefaultDatabaseConnection();
            if (this.m_databaseConnection.getDatabaseURL().contains("oracle")) {
                isOracle = true;
            }
            DriverManager.registerDriver((Driver) Class.forName(this.m_databaseConnection.getDriverClassName()).newInstance());
            Connection[] con = new Connection[INITIAL_CONNECTIONS];
            logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                con[i] = getConnection();
            }
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                freeConnection(con[i]);
            }

        } catch (Exception ee) {
            logger.error("Exception at getting connection:", ee);
            throw ee;
        }
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        try {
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
                // The oldest free connection is taken first. A closed one is dropped and an
                // expired one closed, then the loop tries again.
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

    @Override
    public synchronized void freeConnection(Connection connection) {
        allocatedConnections.remove(connection);
        if (!freeConnections.contains(connection)) {
            freeConnections.add(connection);
        }
    }

    /**
     * This also closes allocated connections that callers may still be using.
     */
    @Override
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

    @Override
    protected void finalized() {
        closeAllConnections();
    }

    /**
     * Returns the next id for the table from a block of JUMP_RANGE ids reserved in vbSequencer.
     * The database is read only when the table's block is used up.
     */
    @Override
    public synchronized long getNextSequenceId(String tableName) throws Exception {
        SequenceDTO dto = nextIDMap.get(tableName);
        if (dto == null || dto.currentID == dto.maxID) {
            if (dto == null) {
                dto = new SequenceDTO();
                nextIDMap.put(tableName, dto);
            }
            reserve(tableName, dto, JUMP_RANGE);
        }
        return dto.currentID++;
    }

    /**
     * Returns the table's next_id and stores next_id + 1, with no cache.
     */
    @Override
    public synchronized long getNextSequenceIdUnbuffered(String tableName) throws Exception {
        SequenceDTO dto = new SequenceDTO();
        reserve(tableName, dto, 1);
        return dto.currentID;
    }

    /**
     * Reads the table's next_id into dto.currentID and stores next_id + range, under a write lock
     * on vbSequencer and in one transaction. With no row for the table, or when the update fails,
     * it throws and dto keeps no block.
     */
    private void reserve(String tableName, SequenceDTO dto, int range) throws Exception {
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            connection.setAutoCommit(false);
            if (!isOracle) {
                stmt.execute("lock table vbSequencer WRITE");
            }
            try {
                try (PreparedStatement select = connection.prepareStatement("select next_id from vbSequencer where table_name = ?")) {
                    select.setString(1, tableName);
                    try (ResultSet r = select.executeQuery()) {
                        if (r.next()) {
                            dto.currentID = r.getLong("next_id");
                            dto.maxID = dto.currentID + range;
                        } else {
                            throw new SQLException("No row for " + tableName + " in vbSequencer");
                        }
                    }
                }
                try (PreparedStatement update = connection.prepareStatement("update vbSequencer set next_id = ? where table_name = ?")) {
                    update.setLong(1, dto.maxID);
                    update.setString(2, tableName);
                    update.executeUpdate();
                }
            } catch (Exception ex) {
                dto.maxID = dto.currentID;
                connection.rollback();
                throw ex;
            } finally {
                if (!isOracle) {
                    stmt.execute("unlock tables");
                }
                connection.commit();
                // The connection goes back to the pool as it came out of it.
                connection.setAutoCommit(true);
            }
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                freeConnection(connection);
            }
        }
    }

    /**
     * Runs a script line by line. Only lines starting, in any case, with create, insert, update,
     * alter, drop or delete begin a statement; continuation lines are joined until one ends with
     * ';'. A failed statement is printed and the script goes on.
     */
    @Override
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
                    sql = sql.substring(0, sql.length() - 1);
                    try {
                        stmt.execute(sql);
                        System.out.println(sql);
                    } catch (Exception e) {
                        System.out.println("Failed:" + sql + " Cause:" + e.getMessage());
                    }
                }
            }
        } finally {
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
