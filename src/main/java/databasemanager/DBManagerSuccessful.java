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
 * Active Connection Caching.
 */
@Deprecated
public class DBManagerSuccessful {
	/** Logger Object */
	static Logger logger = LoggerFactory.getLogger(DBManagerSuccessful.class);

	/** Initial connection count */
	private static final int INITIAL_CONNECTIONS = 1;

	/** Connection hold time */
	private static final long CONNECTION_HOLD_TIME = 60 * 60 * 1000; /*
																		 * One
																		 * hour
																		 */

	/** The singleton instance */
	private static volatile DBManagerSuccessful m_databaseManagerSuccessfull = null;

	/** Database Connection object */
	private DatabaseConnection m_databaseConnection;

	/** Free connection list. */
	private final Vector<Connection> freeConnections = new Vector<>();

	/** Allocted Connection List */
	private final Vector<Connection> allocatedConnections = new Vector<>();

	/** Connection Creation Time Map */
	private final HashMap<Connection, Long> connectionTimeMap = new HashMap<>();
	/**
	 * Read only inside reLoad. A new value takes effect on the next reload.
	 */
	public static String XML_FILE_NAME = "DatabaseConnection_Successful.xml";

	/**
	 * Constructor.
	 */
	private DBManagerSuccessful() {

		// Up to 20 attempts, sleeping i seconds after failure i. After the last failure the
		// constructor throws if no settings were read, and otherwise returns with an empty pool.
		for (int i = 0; i < 20; i++) {
			try {
				reLoad();
				break;
			} catch (Throwable t) {
				t.printStackTrace();
				try {
					Thread.sleep((long) i * 1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
		if (m_databaseConnection == null) {
			throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
		}
	}

	/**
	 * Returns the String to get connection
	 */
	public synchronized String getDatabaseURL() {
		return m_databaseConnection.getDatabaseURL();
	}

	/**
	 * Returns the DatabaseManager Object
	 */
	public static DBManagerSuccessful getInstance() {
		// The unlocked check is repeated under the class lock, so the constructor runs once.
		if (m_databaseManagerSuccessfull == null) {
			createDatabaseManager();
		}
		return m_databaseManagerSuccessfull;
	}

	/**
	 * Creates the Database Manager instance.
	 */
	private synchronized static void createDatabaseManager() {
		if (m_databaseManagerSuccessfull == null) {
			m_databaseManagerSuccessfull = new DBManagerSuccessful();
		}
	}

	/**
	 * Reloads the database connection parameters.
	 * 
	 */
	public synchronized void reLoad() throws Exception {
		Connection connections[];
		try {
			closeAllConnections();
			/** Database Connection XML Object */
			DatabaseXMLDAO databaseXMLDAO = new DatabaseXMLDAO(
					XML_FILE_NAME);

			/** The default Database connection */
			m_databaseConnection = databaseXMLDAO
					.getDefaultDatabaseConnection();

			/** Register the driver */
			DriverManager
					.registerDriver((Driver) (Class.forName(m_databaseConnection
							.getDriverClassName()).newInstance()));

			/**
			 * Fill Initial Connections
			 */

			connections = new Connection[INITIAL_CONNECTIONS];

			logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);

			// All connections are opened before any is freed. Otherwise the same connection would
			// be reused and only one opened.
			for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
				connections[i] = getConnection();
			}

			for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
				freeConnection(connections[i]);
			}
		} catch (Exception ee) {
			logger.error("Exception at getting successful connection:", ee);
			throw ee;
		}
	}

	/**
	 * Returns an Database connection object.
	 * 
	 * @return a Database Connection object.
	 * @throws SQLException
	 *             if it fails to get the connection
	 */
	public synchronized Connection getConnection() throws SQLException {
		Connection connection = null;

		try {
			while (true) {
				if (freeConnections.isEmpty()) {
					if (m_databaseConnection.getUserInfo() == null) {
						connection = DriverManager.getConnection(m_databaseConnection
								.getDatabaseURL());
					} else {
						connection = DriverManager.getConnection(
								m_databaseConnection.getDatabaseURL(),
								m_databaseConnection.getUserInfo());
					}
					// The creation time must be recorded before the age check below reads it. A
					// missing entry would fail on unboxing.
					connectionTimeMap.put(connection,
							System.currentTimeMillis());
					freeConnections.add(connection);
				}
				connection = freeConnections.remove(0);
				if ((connection != null) && (!connection.isClosed())) {
					Long creationTime = connectionTimeMap.get(connection);
					// A connection 59 minutes old is handed out. One past 60 minutes is closed,
					// and the loop tries again.
					if (creationTime + CONNECTION_HOLD_TIME > System
							.currentTimeMillis()) {
						allocatedConnections.add(connection);
						return connection;
					} else {
						connectionTimeMap.remove(connection);
						try {
							connection.close();
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		} catch (SQLException sqlException) {
			sqlException.printStackTrace();
			throw sqlException;
		}
	}

	/**
	 * Frees the connection.
	 */
	public synchronized void freeConnection(Connection connection) {
		// Removing a connection that is not allocated does nothing, so foreign connections go
		// straight into the free list.
		allocatedConnections.remove(connection);
		if (!freeConnections.contains(connection)) {
			freeConnections.add(connection);
		}
	}

	/**
	 * Closes all connections
	 */
	public synchronized void closeAllConnections() {
		for (int i = 0; i < freeConnections.size(); i++) {
			Connection con = freeConnections.get(i);
			try {
				if (!con.isClosed())
					con.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		freeConnections.removeAllElements();

		for (int i = 0; i < allocatedConnections.size(); i++) {
			Connection con = allocatedConnections.get(i);
			try {
				if (!con.isClosed())
					con.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		allocatedConnections.removeAllElements();
		connectionTimeMap.clear();
	}

	/**
	 * Closes all connections.
	 */
	protected void finalized() {
		// The JVM calls finalize, not finalized. This runs only when called explicitly.
		closeAllConnections();
	}

	/**
	 * Executes the create, insert, update, alter, drop and delete statements
	 * of an SQL file; each statement ends with a semicolon.
	 * 
	 * @param fileName
	 *            the SQL file
	 * @throws Exception
	 *             if the file cannot be read or no connection is available
	 */
	public void executeFile(String fileName) throws Exception {
		// The reader, statement and connection are released also when reading the file fails.
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.createStatement();
			while (true) {
				String s = reader.readLine();
				if (s == null) {
					break;
				}
				// The line is not trimmed, so a keyword after leading spaces is not matched. Lines
				// starting with other words, such as select or comments, are skipped.
				String st = s.toLowerCase();
				if (st.startsWith("create") || st.startsWith("insert")
						|| st.startsWith("update") || st.startsWith("alter")
						|| st.startsWith("drop") || st.startsWith("delete")) {
					String sql = s.trim();
					// Joins continuation lines with single spaces until a line ends in ";", then
					// strips it. "insert into t" plus "values (1);" becomes "insert into t values
					// (1)". A statement cut off by end of file is dropped.
					while (true) {
						if (sql.endsWith(";")) {
							sql = sql.substring(0, sql.length() - 1);
							try {
								stmt.execute(sql);
								System.out.println(sql);
							} catch (Exception ex) {
								System.out.println("Failed:" + sql + " Cause:"
										+ ex.getMessage());
							}
							break;
						} else {
							s = reader.readLine();
							if (s == null) {
								break;
							}
							sql = sql + " " + s.trim();
						}
					}
				}
			}
		} finally {
			reader.close();
			if (stmt != null) {
				stmt.close();
			}
			if (connection != null) {
				freeConnection(connection);
			}
		}
	}
}
