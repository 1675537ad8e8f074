package telnebex.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection opened through DriverManager, with the statement of the last query.
 */
public class SQLDB {

	private String url;
	private String user;
	private String password;
	private Connection connection;
	private Statement statement;

	/**
	 * Loads the driver class; the connection is opened when first needed.
	 */
	public SQLDB(String driver, String url, String user, String password) throws SQLException {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver not found: " + driver);
		}
		this.url = url;
		this.user = user;
		this.password = password;
	}

	private Connection getConnection() throws SQLException {
		if (connection == null || connection.isClosed())
			connection = DriverManager.getConnection(url, user, password);
		return connection;
	}

	/**
	 * Throws if the database cannot be reached.
	 */
	public void testConnection() throws SQLException {
		getConnection();
	}

	/**
	 * The result stays open until closeStatement.
	 */
	public ResultSet executeQuery(String query) throws SQLException {
		statement = getConnection().createStatement();
		return statement.executeQuery(query);
	}

	public int executeUpdate(String update) throws SQLException {
		Statement s = getConnection().createStatement();
		try {
			return s.executeUpdate(update);
		} finally {
			s.close();
		}
	}

	/**
	 * Closes the statement (and result) of the last query.
	 */
	public void closeStatement() throws SQLException {
		if (statement != null) {
			statement.close();
			statement = null;
		}
	}
}
