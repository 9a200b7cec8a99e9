package databasemanager;

import java.io.PrintStream;
import java.util.Properties;

/**
 * This is a helper class that manages parameters and attributes of a Database connection object
 */
@Deprecated
public class DatabaseConnection{
    
    /** Driver Class Name  */
    private final String m_driverClassName;
    
    /** Database URL  */
    private String m_databaseURL;  
    
    /** An properties object to store user name and password */
    private Properties info;     
    
    /** If set, this database connection is considered as the default database */
    private boolean m_isDefault;
    
    /** Database Record ID */
    private long m_id;
    
    /** Tags for user name and Password */
    public static final String USER = "user";
	/**
	 * Keys in info. info is the Properties object the managers pass to
	 * DriverManager.getConnection.
	 */
	public static final String PASSWORD = "password";
	
    
	/**
	 * Constructor.
	 * Initializes all private variables to empty values.
	 */
    public DatabaseConnection() {
        m_driverClassName = null;
        m_databaseURL = null;
        info = null;
        m_isDefault = false;
        // -1 marks an ID that has not been set.
        m_id = -1L;
    }
    
    
	/**
     * Constructor.
     * @param driverClassName The driver class name for database.
     * @param databaseURL The database URL String.
     */
    public DatabaseConnection(String driverClassName, String databaseURL) { 
        m_driverClassName = driverClassName;
        m_databaseURL = databaseURL;
        info = null;
        m_isDefault = false;
        m_id = -1L;
    }
    
    
	/**
	 * Constructor.
	 * @param driverClassName The driver class name for database.
	 * @param databaseURL The database URL String.
	 * @param userName The User name to connect to DB.
	 * @param password The password to connect to DB.
	 */
    public DatabaseConnection(String driverClassName, String databaseURL,
            				  String userName, String password) {      
        // Null user or password is ignored. With both null, info stays null, and the managers
        // connect with the URL alone.
        this(driverClassName, databaseURL);
        setUserName(userName);
        setPassword(password);
        
    }
    
    
    /**
	 * Constructor.
	 * @param driverClassName The driver class name for database.
	 * @param databaseURL The database URL String.
	 * @param userName The User name to connect to DB.
	 * @param password The password to connect to DB.
	 * @param isDefault true if this connection is  set to default database.
	 */
    public DatabaseConnection(String driverClassName, String databaseURL,
            				  String userName, String password, boolean isDefault) {
        this(driverClassName, databaseURL, userName, password);
        m_isDefault = isDefault;
    }
    
    
	/**
	 * 
	 * @param driverClassName The driver class name for database.
	 * @param databaseURL The database URL String.
	 * @param userName The User name to connect to DB.
	 * @param password The password to connect to DB.
	 * @param isDefault true if this connection is  set to default database.
	 * @param id the Database ID.
	 */
    public DatabaseConnection(String driverClassName, String databaseURL,
    		  				  String userName, String password, boolean isDefault, long id) {
        this(driverClassName, databaseURL, userName, password, isDefault);
        m_id = id;
    }
    
	/**
	 * Sets the user name of this connection to DB.
	 * @param userName The user name to connect to DB.
	 */
	public void setUserName(String userName) {
		// The first non-null user or password creates info. Nothing sets it back to null.
		if(userName != null) {
			if(info == null)
				info = new Properties();				
			info.setProperty(USER, userName);			
		}
	}
	
	/**
	 * Sets the Database Id 
	 * @param id Database ID.
	 */
	public void setID(long id) {
		m_id = id;
	}
	
	/**
	 * Returns the Database ID.
	 * @return Database ID.
	 */
	public long getID() {
		return m_id;
	}
	
	
	/**
	 * Returns the name of the user to connect to database or null 
	 * if no user name has been set for this connection.
	 * @return the name of the user to connect to database or null
	 */
	public String getUserName() {
		// Null when info is absent or holds no user entry.
		return (info == null) ? null : info.getProperty(USER);
	}
	
	/**
	 * Sets the password of user for this database connection.
	 * @param password The password to connect to DB.
	 */
	public void setPassword(String password) {
		if(password != null) {
			if(info == null)
				info = new Properties();	
			info.setProperty(PASSWORD, password);				
		}
	}
	
	
	/**
	 * Returns the password of user for this database connection or null to indicates that 
	 * no password has been set for this connection.
	 * @return The password to connect to DB or null.
	 */
	public String getPassword() {
		return (info == null) ? null : info.getProperty(PASSWORD);
	}
	
	
	/**
	 * Sets this database connection to be default database.
	 * @param isDefault True if new database is to set as default.
	 */
	public void setDefaultDatabase(boolean isDefault) {
		m_isDefault = isDefault;
	}
	
	
	/**
	 * Checks whether this database connection is the default database.
	 * @return True if this database connection is default, false otherwise. 
	 */
	public boolean isDefaultDatabase() {
		return m_isDefault;
	}
	
	
	/**
	 * Compares another Object with this Object to check for equality.
	 * @param other Another Object.
	 * @return True if both Objects describe the same connection.
	 */
    public boolean equals(Object other) {
    	// Compares by URL, driver class, user and password. ID and default flag are ignored. This
    	// instance's URL and driver class must be non-null, or a NullPointerException is thrown.
    	if(!(other instanceof DatabaseConnection))	
    		return false;
    	   	
    	DatabaseConnection otherDatabase = (DatabaseConnection)other;
    	/*
    	 * Compare Database Host parameters
    	 */
    	if(!m_databaseURL.equals(otherDatabase.m_databaseURL))
    		return false;
    	
    	if(!m_driverClassName.equals(otherDatabase.m_driverClassName))
    		return false;
    	
    	/*
    	 * Compare User name and password
    	 */
    	if(info == null && otherDatabase.info != null)
    		return false;
    	
    	if(info != null && otherDatabase.info == null)
    		return false;
    	
    	// Neither side has user info, so the two are equal.
    	if(info == null)
    		return true;
    	
    	String user1 = info.getProperty(USER);
    	String user2 = otherDatabase.info.getProperty(USER);
    		
    	// Two null user names count as equal.
    	if(user1 == null && user2 != null)
    		return false;
    	
    	if(user1 != null && user2 == null)
    		return false;    	
    		
    	if(user1 != null && !user1.equals(user2))
    		return false;
    	
    	// The same two variables now hold the passwords.
    	user1 = info.getProperty(PASSWORD);
    	user2 = otherDatabase.info.getProperty(PASSWORD);
    		
    	if(user1 == null && user2 != null)
    		return false;
    	
    	if(user1 != null && user2 == null)
    		return false;
    	
    	// Two null passwords count as equal.
    	return user1 == null || user1.equals(user2);
    }
    
    
    /**
     * Sets the Database URL String.
     * @param databaseURL Database URL String.
     */
    public void setDatabaseURL(String databaseURL) {
    	m_databaseURL = databaseURL;
    }
    
    
    /**
     * Returns the Database URL String.
     * @return Database URL String.
     */
    public String getDatabaseURL() {
		return m_databaseURL;
	}
        
	
	/**
	 * Returns the Driver Class name.
	 * @return The Driver Class name.
	 */
	public String getDriverClassName() {
		return m_driverClassName;
	}
	
	
	/**
	 * Returns the User information of database.
	 * @return The User information of database.
	 */
	public Properties getUserInfo() {
		// Returns the stored Properties itself. Changes made by the caller alter this connection's
		// login.
		return info;
	}
	
	
	/**
	 * Prints the Database Connection parameters to the given stream.
	 * @param out The stream to print to.
	 */
	public void print(PrintStream out) {
		out.println("ID=" + m_id);
		out.println("DRIVER CLASS NAME=" + m_driverClassName);
		out.println("DATABASE URL=" + m_databaseURL);
		out.println("IS DEFAULT=" + m_isDefault);
		
		// User and password lines are printed only when info exists.
		if(info != null) {
			out.println("USER NAME=" + info.getProperty(USER));
			out.println("PASSWORD=" + info.getProperty(PASSWORD));
		}
	}
	
}
