/*
 * Lazily builds one shared pool of JDBC connections for the database named in
 * DatabaseConnection_PinProtector.xml. It also hands out numeric ids for each table in blocks of
 * 100, reserved from the vbSequencer table. getInstance creates the single instance, and its
 * constructor retries reLoad, which closes every pooled connection, reads the settings, notes
 * whether the URL is an Oracle one, registers the driver and warms the pool with one connection.
 * getConnection and freeConnection move connections between free and allocated lists, and these
 * lists and a creation-time map are state guarded by the instance lock. getNextSequenceId borrows
 * a connection only when a table's block runs out.
 */
package databasemanager;

import com.solnetro.db.manager.SequenceDTO;

import databasemanager.xml.DatabaseXMLDAO;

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
 * This class is singleton. It gets database connection from connection pool.
 */

@Deprecated
public class DBManagerPinProtector {
    static Logger logger = LoggerFactory.getLogger(DBManagerPinProtector.class);
    private static final int INITIAL_CONNECTIONS = 1;
    /**
     * This is 3,600,000 ms; getConnection closes a pooled connection older than this instead of
     * lending it.
     */
    private static final long CONNECTION_HOLD_TIME = 1000 * 60 * 60;// 1 hours
    private static volatile DBManagerPinProtector m_databaseManagerPinProtector = null;
    private DatabaseConnection m_databaseConnection;
    /**
     * Connections are taken from index 0 and appended on return, so idle ones are lent again in
     * the order they came back.
     */
    private final Vector<Connection> freeConnections = new Vector<Connection>();
    private final Vector<Connection> allocatedConnections = new Vector<Connection>();
    private final HashMap<Connection, Long> connectionTimeMap = new HashMap<Connection, Long>();
    /**
     * Maps each table name to its cached id block. The cache lives only in memory, so ids that
     * were reserved but not handed out before the process ends are never used.
     */
    private final HashMap<String, SequenceDTO> nextIDMap = new HashMap<String, SequenceDTO>(64);
    /**
     * Public and not final, and read on each reLoad, so a value set before getInstance or reLoad
     * picks the settings file.
     */
    public static String XML_FILE_NAME = "DatabaseConnection_PinProtector.xml";
    /**
     * reLoad sets this to true when the URL contains the lower-case text oracle. It turns off the
     * MySQL-style table lock in getNextSequenceId.
     */
    boolean isOracle = false;

    /**
     * The constructor never completes without settings, so this gives the URL from the latest
     * reLoad.
     */
    public synchronized String getDatabaseURL() {
        return m_databaseConnection.getDatabaseURL();
    }

    /**
     * Tries reLoad up to 20 times, waiting 0, 1, 2 ... 19 seconds between tries. After the last
     * failure the constructor throws if no settings were read, and otherwise completes.
     */
    private DBManagerPinProtector() {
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
        // The settings are assigned as soon as the XML is read, so this check passes even when
        // every attempt failed later, at the driver or at the first connection.
        if (m_databaseConnection == null) {
            throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
        }
    }

    public static DBManagerPinProtector getInstance() {
        // This check runs without the lock; createDatabaseManager checks again under the class
        // lock so racing callers build only one instance, and volatile publishes it fully built.
        if (m_databaseManagerPinProtector == null) {
            createDatabaseManager();
        }
        return m_databaseManagerPinProtector;
    }

    private static synchronized void createDatabaseManager() {
        if (m_databaseManagerPinProtector == null) {
            m_databaseManagerPinProtector = new DBManagerPinProtector();
        }
    }

    /**
     * Closing first keeps connections made with older settings from being reused. The closing
     * getConnection and freeConnection pair leaves one fresh free connection, and bad settings
     * fail here, which triggers the constructor's retry.
     */
    public synchronized void reLoad() throws Exception {
        try {
            this.closeAllConnections();
            DatabaseXMLDAO xml = new DatabaseXMLDAO(XML_FILE_NAME);
            m_databaseConnection = xml.getDefaultDatabaseConnection();
            if (m_databaseConnection.getDatabaseURL().contains("oracle")) {
                isOracle = true;
            }
            DriverManager.registerDriver((Driver) Class.forName(m_databaseConnection.getDriverClassName()).newInstance());
            Connection con[] = new Connection[INITIAL_CONNECTIONS];
            logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                con[i] = this.getConnection();
            }
            for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
                this.freeConnection(con[i]);
            }
        } catch (Exception ee) {
            logger.error("Databasemanager pin protector  connection exception:", ee);
            throw ee;
        }
    }

    /**
     * Loops until a usable connection is found. With the free list empty it opens a connection,
     * with Properties from getUserInfo when there are any, and lists it as free. Then it lends the
     * head of the list if it is younger than CONNECTION_HOLD_TIME, and otherwise closes it and
     * loops. Example: a connection opened at minute 0 is lent at minute 59 but closed at minute
     * 61.
     */
    public synchronized Connection getConnection() throws SQLException {
        Connection connection;
        try {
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
                // A null or closed head falls through without being closed, and the loop takes the
                // next connection or opens a new one.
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
        } catch (Exception ee) {
            logger.error("Exception at getting successful connection:",ee);
            throw ee;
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
     * Closes free connections, then allocated ones, and prints and skips each failure to close.
     * Borrowers of allocated connections then find them closed.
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


    /**
     * Reserves a block only when the table has none or has used it up. Example: next_id 500 gives
     * the block 500 to 599 and stores 600. Calls then return 500 to 599, and the call after 599
     * finds currentID equal to maxID and reserves again from 600. Because the method is
     * synchronized, the check and the increment run as one step on the instance.
     */
    public synchronized long getNextSequenceId(String tableName)
            throws Exception {
        SequenceDTO dto = nextIDMap.get(tableName);
        if (dto == null || dto.currentID == dto.maxID) {
            if (dto == null) {
                dto = new SequenceDTO();
                // The entry is cached before the database read, so it exists even if this first
                // reservation fails.
                nextIDMap.put(tableName, dto);
            }
            Connection connection = null;
            Statement stmt = null;
            try {
                connection = this.getConnection();
                stmt = connection.createStatement();
                // Autocommit is off so the select and the update form one transaction, which the
                // commit in the inner finally ends.
                connection.setAutoCommit(false);
                if (!isOracle) {
                    // A WRITE lock keeps other sessions from reading or changing vbSequencer until
                    // the unlock, so two processes cannot take the same next_id; it is skipped on
                    // Oracle.
                    stmt.execute("lock table vbSequencer WRITE");
                }
                try {
                    String query = "select next_id from vbSequencer where table_name = ?";
                    try (PreparedStatement ps = connection.prepareStatement(query)) {
                        ps.setString(1, tableName);
                        ResultSet r = ps.executeQuery();

                        // With no row for the table no block can be reserved, and the call fails.
                        if (r.next()) {
                            dto.currentID = r.getLong("next_id");
                            dto.maxID = dto.currentID + 100;
                        } else {
                            throw new SQLException("No row for " + tableName + " in vbSequencer");
                        }
                        r.close();
                    }
                    // Moves the stored next_id to the end of this block, so the next reservation
                    // starts at maxID.
                    query = "update vbSequencer set next_id = ? where table_name = ?";
                    try (PreparedStatement ps = connection.prepareStatement(query)) {
                        ps.setLong(1, dto.maxID);
                        ps.setString(2, tableName);
                        ps.executeUpdate();
                    }
                } catch (Exception ex) {
                    // Rolls back, and the block read is dropped, so the next call reserves again.
                    // The finally block still unlocks and commits before the exception propagates.
                    dto.maxID = dto.currentID;
                    connection.rollback();
                    throw ex;
                } finally {
                    // Runs after success and after the rollback alike; after a rollback the commit
                    // has nothing to write.
                    if (!isOracle) {
                        stmt.execute("unlock tables");
                    }
                    connection.commit();
                    connection.setAutoCommit(true);
                }
            } finally {
                // A failure to close is ignored so that the connection is still returned to the
                // pool.
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ee) {
                    }
                }
                if (connection != null) {
                    this.freeConnection(connection);
                }
            }
        }

        // The post-increment returns the current id and then advances the cache, so currentID
        // reaching maxID marks the block as spent.
        return dto.currentID++;
    }
}
