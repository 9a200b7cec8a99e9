/*
 * Forwards each job to the instance that com.solnetro.db.manager.DatabaseManager.getInstance
 * returns. Code written against the databasemanager types therefore shares that one pool and its
 * id blocks.
 */
package databasemanager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The wrapper over the original Database Manager: each method hands on to
 * com.solnetro.db.manager.DatabaseManager.getInstance().
 */
@Deprecated
public class DBManagerImpl extends DatabaseManager {

    /**
     * Looked up on every call rather than kept in a field, so this wrapper holds no connections or
     * state of its own.
     */
    private static com.solnetro.db.manager.DatabaseManager getDatabaseManager() {
        return com.solnetro.db.manager.DatabaseManager.getInstance();
    }

    public void run() {
        getDatabaseManager().run();
    }

    public Connection getConnection() throws SQLException {
        return getDatabaseManager().getConnection();
    }

    public void freeConnection(Connection connection) {
        getDatabaseManager().freeConnection(connection);
    }

    public long getNextSequenceId(String key) throws Exception {
        return getDatabaseManager().getNextSequenceId(key);
    }

    public String getDatabaseURL() {
        return getDatabaseManager().getDatabaseURL();
    }

    public void closeAllConnections() {
        getDatabaseManager().closeAllConnections();
    }

    /**
     * Closes the shared pool, so connections that other callers hold are closed too.
     */
    protected void finalized() {
        getDatabaseManager().closeAllConnections();
    }

    public long getNextSequenceIdUnbuffered(String key) throws Exception {
        return getDatabaseManager().getNextSequenceIdUnbuffered(key);
    }

    public void executeFile(String fileName) throws Exception {
        getDatabaseManager().executeFile(fileName);
    }
}
