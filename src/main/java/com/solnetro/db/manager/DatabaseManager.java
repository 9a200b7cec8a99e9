package com.solnetro.db.manager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Classloader;

/**
 * Abstract connection manager. On the first getInstance, the concrete class
 * com.solnetro.db.manager.DBManagerImpl is loaded by name through Classloader.
 */
public abstract class DatabaseManager extends Thread {

    private static final String APPLICATION_NAME = "DatabaseManager";
    private static final String VERSION = "1.2";
    private static volatile DatabaseManager m_databaseManager = null;

    public static DatabaseManager getInstance() {
        if (m_databaseManager == null) {
            createDatabaseManager();
        }
        return m_databaseManager;
    }

    @Override
    public abstract void run();

    private static synchronized void createDatabaseManager() {
        if (m_databaseManager == null) {
            // A class that cannot be loaded or instantiated ends the loop with an exception that
            // carries the cause. Trying again at once would not mend it.
            while (true) {
                try {
                    ClassLoader loader = new Classloader(APPLICATION_NAME, VERSION);
                    Class<?> databaseManagerClass = loader.loadClass("com.solnetro.db.manager.DBManagerImpl");
                    m_databaseManager = (DatabaseManager) databaseManagerClass.newInstance();
                    break;
                } catch (Exception e) {
                    throw new IllegalStateException("com.solnetro.db.manager.DBManagerImpl could not be created", e);
                }
            }
        }
    }

    public abstract Connection getConnection() throws SQLException;

    public abstract void freeConnection(Connection connection);

    public abstract long getNextSequenceId(String sequenceName) throws Exception;

    public abstract String getDatabaseURL();

    public abstract void closeAllConnections();

    protected abstract void finalized();

    public abstract long getNextSequenceIdUnbuffered(String sequenceName) throws Exception;

    public abstract void executeFile(String fileName) throws Exception;
}
