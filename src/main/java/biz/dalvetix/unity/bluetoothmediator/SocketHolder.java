package biz.dalvetix.unity.bluetoothmediator;

/**
 * Object for storing connections, keeping them in sync.
 */
public final class SocketHolder {

	/**
	 * Null until a connection is set; callers must handle null from getConnection.
	 */
	private ConnectionThread connection = null;

	/**
	 * Get the connection.
	 */
	public synchronized final ConnectionThread getConnection() {
		return connection;
	}

	/**
	 * Set the connection, keeping it in sync.
	 */
	public synchronized final void setConnection(ConnectionThread con) {
		connection = con;
	}

}
