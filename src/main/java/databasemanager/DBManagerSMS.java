package databasemanager;

import com.solnetro.db.manager.SequenceDTO;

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
 * Active Connection Caching.
 */
@Deprecated
public class DBManagerSMS {
	/** Logger Object */
	static Logger logger = LoggerFactory.getLogger(DBManagerSMS.class);
	/**
	 * Number of connections opened and then parked in the free list on each reLoad. The
	 * connections array in reLoad is sized by it.
	 */
	private int INITIAL_CONNECTIONS = 1; /*
											 * Change this to the number of
											 * Connections
											 */
	private long CONNECTION_HOLD_TIME = 3600000; // 1 hour

	private static volatile DBManagerSMS dbManagerSMS = null;

	/**
	 * Database Connection object
	 */
	private DatabaseConnection m_databaseConnection;
	/**
	 * Free connection list.
	 */
	private Vector freeConnections;

	/** Allocted Connection List */
	private Vector allocatedConnections;

	/** Connection Creation Time Map */
	private HashMap connectionTimeMap;

	/** Map of ID generator for Tables */
	private HashMap nextIDMap;

	/**
	 * Size of the ID block reserved per read of vbSequencer. If next_id is 500, IDs 500 to 599 are
	 * served from memory and next_id becomes 600.
	 */
	public static final int JUMP_RANGE = 100;

	public static String XML_FILE_NAME = "DatabaseConnection_SMS.xml";
	/**
	 * Set only in reLoad, and only ever to true. While true, the table lock and unlock around
	 * sequencer updates are skipped.
	 */
	boolean isOracle = false;

	public synchronized String getDatabaseURL() {
		return m_databaseConnection.getDatabaseURL();
	}

	/**
	 * Constructor.
	 */
	private DBManagerSMS() {
		freeConnections = new Vector();
		allocatedConnections = new Vector();
		connectionTimeMap = new HashMap();
		nextIDMap = new HashMap(64);

		// Up to 20 attempts, sleeping i seconds after failure i (0 + 1 + ... + 19 = 190 s at
		// most). After the last failure the constructor throws if no settings were read, so no
		// instance is published; otherwise it returns.
		for (int i = 0; i < 20; i++) {
			try {
				reLoad();
				break;
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
				try {
					Thread.sleep(i * 1000);
				} catch (InterruptedException ex) {
					logger.error(ex.getMessage(), ex);
				}
			}
		}
		if (m_databaseConnection == null) {
			throw new IllegalStateException("No database settings could be read from " + XML_FILE_NAME);
		}
	}

	/**
	 * Returns the DatabaseManager Object
	 */
	public static DBManagerSMS getInstance() throws Exception {
		// The unlocked check spares each call the class lock. createDatabaseManager checks again
		// under the lock, so the constructor runs once.
		if (dbManagerSMS == null) {
			createDatabaseManager();
		}
		return dbManagerSMS;
	}

	/**
	 * Creates the Database Manager instance.
	 */
	private synchronized static void createDatabaseManager() throws Exception {
		if (dbManagerSMS == null)
			dbManagerSMS = new DBManagerSMS();
	}

	/**
	 * Reloads the database connection parameters.
	 * 
	 */
	public synchronized void reLoad() throws Exception {
		Connection connections[];
		try {
			// Pooled connections are closed before the new settings are read, so a failed reload
			// leaves the pool empty.
			closeAllConnections();
			/** Database Connection XML Object */
			databasemanager.xml.DatabaseXMLDAO databaseXMLDAO = new databasemanager.xml.DatabaseXMLDAO(XML_FILE_NAME);

			/** The default Database connection */
			m_databaseConnection = databaseXMLDAO.getDefaultDatabaseConnection();

			/** Set isOracle */
			if (m_databaseConnection.getDatabaseURL().contains("oracle")) {
				isOracle = true;
			}
			/** Register the driver */
			DriverManager.registerDriver((Driver) (Class.forName(m_databaseConnection.getDriverClassName()).newInstance()));

			/**
			 * Fill Initial Connections
			 */

			connections = new Connection[INITIAL_CONNECTIONS];

			logger.debug("Initial Connections:" + INITIAL_CONNECTIONS);

			// All connections are opened before any is freed. Freeing each one right after getting
			// it would hand the same connection back and open only one.
			for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
				connections[i] = getConnection();
			}

			for (int i = 0; i < INITIAL_CONNECTIONS; i++) {
				freeConnection(connections[i]);
			}
		} catch (SQLException sqlException) {
			logger.error(sqlException.getMessage(), sqlException);
			throw sqlException;
		} catch (ClassNotFoundException classNotFoundException) {
			logger.error(classNotFoundException.getMessage(), classNotFoundException);
			throw classNotFoundException;
		} catch (Exception exception) {
			logger.error(exception.getMessage(), exception);
			throw exception;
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
			// Loops until a live, unexpired connection is found. An empty free list always gets a
			// fresh connection, so the loop either returns or throws. Closed connections are
			// dropped and expired ones are closed.
			while (true) {
				if (freeConnections.isEmpty()) {
					if (m_databaseConnection.getUserInfo() == null) {
						Connection conn = DriverManager.getConnection(m_databaseConnection.getDatabaseURL());
						connectionTimeMap.put(conn, new Long(System.currentTimeMillis()));
						freeConnections.add(conn);

					} else {
						Connection conn = DriverManager
								.getConnection(m_databaseConnection.getDatabaseURL(), m_databaseConnection.getUserInfo());
						connectionTimeMap.put(conn, new Long(System.currentTimeMillis()));
						freeConnections.add(conn);
					}
				}
				connection = (Connection) freeConnections.remove(0);
				if ((connection != null) && (!connection.isClosed())) {
					Long creationTime = (Long) connectionTimeMap.get(connection);
					// A connection created at time t is handed out until t + 3,600,000 ms.
					if (((creationTime).longValue() + CONNECTION_HOLD_TIME) > System.currentTimeMillis()) {
						allocatedConnections.add(connection);
						return (connection);
					} else {
						connectionTimeMap.remove(connection);
						try {
							connection.close();
						} catch (Throwable th) {
							logger.error("Failed to Close Connection", th);
						}
					}
				}
			}
		} catch (SQLException e2) {
			logger.error(e2.getMessage(), e2);
			throw e2;
		}
	}

	/**
	 * Frees the connection.
	 */
	public synchronized void freeConnection(Connection connection) {
		// Connections this pool never handed out are also accepted. The free list never holds one
		// twice.
		if (allocatedConnections.contains(connection)) {
			allocatedConnections.remove(connection);
		}
		if (!freeConnections.contains(connection)) {
			freeConnections.add(connection);
		}
	}

	/**
	 * Closes all connections
	 */
	public synchronized void closeAllConnections() {
		// A failure to close one connection is logged and does not stop the rest from closing.
		for (int i = 0; i < freeConnections.size(); i++) {
			Connection con = (Connection) freeConnections.get(i);
			try {
				if (!con.isClosed())
					con.close();
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		freeConnections.removeAllElements();

		for (int i = 0; i < allocatedConnections.size(); i++) {
			Connection con = (Connection) allocatedConnections.get(i);
			try {
				if (!con.isClosed())
					con.close();
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		allocatedConnections.removeAllElements();
		connectionTimeMap.clear();
	}

	/**
	 * Closes all connections.
	 */
	protected void finalized() {
		closeAllConnections();
	}

	/**
	 * Returns the next ID for the given table. When the cached block is used
	 * up, a new block of JUMP_RANGE IDs is reserved in vbSequencer.
	 * 
	 * @param tableName
	 *            the table name
	 * @return the next ID
	 * @throws Exception
	 *             if the sequencer table cannot be read or updated
	 */
	public synchronized long getNextSequenceId(String tableName) throws Exception {

		SequenceDTO dto = (SequenceDTO) (nextIDMap.get(tableName));
		// A new block is fetched when the table has no cached entry or currentID has reached
		// maxID.
		if ((dto == null) || (dto.currentID == dto.maxID)) {
			if (dto == null) {
				dto = new SequenceDTO();
				nextIDMap.put(tableName, dto);
			}
			Connection connection = null;
			Statement stmt = null;
			try {
				connection = getConnection();
				stmt = connection.createStatement();
				connection.setAutoCommit(false);
				// The write lock keeps other sessions from reading next_id until this block is
				// stored and the lock released.
				if (!isOracle) {
					stmt.execute("lock table vbSequencer WRITE");
				}
				try {
					String query = "select next_id from vbSequencer where table_name = ?";
					try (PreparedStatement select = connection.prepareStatement(query)) {
						select.setString(1, tableName);
						ResultSet r = select.executeQuery();
						// With no row for the table no block can be reserved, and the call fails.
						if (r.next()) {
							dto.currentID = r.getLong("next_id");
							dto.maxID = dto.currentID + JUMP_RANGE;
						} else {
							throw new SQLException("No row for " + tableName + " in vbSequencer");
						}
						r.close();
					}
					query = "update vbSequencer set next_id = ? where table_name = ?";
					try (PreparedStatement update = connection.prepareStatement(query)) {
						// Stores the end of the reserved block, so the next reader starts right
						// after it.
						update.setLong(1, dto.maxID);
						update.setString(2, tableName);
						update.executeUpdate();
					}
				} catch (Exception ex) {
					// The block read is dropped, so the next call reserves again.
					dto.maxID = dto.currentID;
					connection.rollback();
					throw ex;
				} finally {
					if (!isOracle) {
						// Unlock and commit run on both the success and the failure path.
						stmt.execute("unlock tables");
					}
					connection.commit();
					connection.setAutoCommit(true);
				}
			} catch (Exception ey) {
				throw ey;
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (Exception e) {
					}
				}
				// The connection returns to the free list even when the reservation throws.
				if (connection != null)
					freeConnection(connection);
			}
		}
		// Returns the value, then advances it. With currentID 500 and maxID 600 this returns 500.
		// The call that would return 600 reserves a new block first.
		return dto.currentID++;
	}
}
