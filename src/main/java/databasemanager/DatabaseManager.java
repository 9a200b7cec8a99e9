package databasemanager;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Classloader;

/**
 * This abstract class creates a Wrapper over original Database Manager using the ClassLoader.
 */
@Deprecated
public abstract class DatabaseManager extends Thread{
    /** Database Manager Application Name */
    private static final String APPLICATION_NAME = "DatabaseManager";
    /** Version of Database Manager */
    private static final String VERSION = "1.2";
    /** The singleton object */
    private static volatile DatabaseManager m_databaseManager = null;
    
    
    /**
     * This method returns a DatabaseManager object.
     * @return DatabaseManager object.
     */
    public static DatabaseManager getInstance() {
        // The unlocked check is repeated under the class lock, so only one instance is assigned.
        if( m_databaseManager == null ) {
            createDatabaseManager();    
        }
        return m_databaseManager;
    }
    
    
    /**
     * Required by the extended class 
     */
    public abstract void run();
    
    
    /**
     *  Loads the Database Manager implementation through a Classloader.
     *  A failure is thrown, with its cause, as an IllegalStateException.
     */
    private synchronized static void createDatabaseManager() {
        if( m_databaseManager == null ) {
            // A failure ends the loop with an exception that carries the cause. Trying again at
            // once would not mend it, and would hold the calling thread and the class lock.
            while( true ) {
                try {
                    // A new loader is built from APPLICATION_NAME and VERSION.
                    ClassLoader loader = new Classloader(APPLICATION_NAME,VERSION);
                    Class databaseManagerClass = loader.loadClass("databasemanager.DBManagerImpl");
                    // The loaded class must extend DatabaseManager and have an accessible
                    // no-argument constructor. Otherwise the cast or instantiation throws.
                    m_databaseManager = (DatabaseManager)databaseManagerClass.newInstance();
                    break;
                }catch(Exception e) {
                    throw new IllegalStateException("databasemanager.DBManagerImpl could not be created", e);
                }
            }
        }
    }
    
    
    /**
     * Method to get the Database Connection object
     * @return Database Connection object.
     * @exception SQLException Thrown to indicate any SQLException.
     */
    public abstract Connection getConnection() throws SQLException;
    
    /**
     * Method to free the Database Connection Object.
     * @param connection The Database Connection object to free.
     */
    public abstract void freeConnection(Connection connection);
    
    /**
     * This method returns the next available free unique Id.
     * @param key The Table name.
     * @return Next available free unique Id.
     */
    public abstract long getNextSequenceId(String key) throws Exception;
    
    /**
     * This method returns Database JDBC URL.
     * @return Database JDBC URL
     */
    public abstract String getDatabaseURL();
        
    /**
     * This method closes all the free and allocated connections.
     */
    public abstract void closeAllConnections();
    
    
    /**
     * This method frees all free and allocated connections, and reclaim memory.
     */
    protected abstract void finalized();
    
    /**
     * This method returns the next available free unique Id without using Cache.
     * @param key The Table name.
     * @return Next available free unique Id.
     */
    public abstract long getNextSequenceIdUnbuffered(String key) throws Exception;
    
    /**
     * This method executes the sql file.
     * @param fileName the full qualified file name to sql file.
     */
    public abstract void executeFile(String fileName) throws Exception;
}
