/*
 * Opens Firebird connections through the AConnectionFactory steps. The hook loads the JDBC driver
 * class, DriverManager connects with the URL and credentials from the configuration, and the
 * connection is then set to keep cursors open across commits.
 */
package com.synovio.mobileinteg.persistence.connections;

import com.synovio.mobileinteg.config.ConfigFactory;
import com.synovio.mobileinteg.config.FdbConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;

public class FirebirdConnectionFactory extends AConnectionFactory {

	private static final String DRIVER = "org.firebirdsql.jdbc.FBDriver";

	private final FdbConfig config;
	
	public FirebirdConnectionFactory() {
		
		super(LogManager.getLogger(FirebirdConnectionFactory.class.getName()));
		this.config = ConfigFactory.getFdbConfig();
	}

	@Override
	protected void hookBeforeGetUnsetConnection() throws Exception {
	
		Class.forName(DRIVER);
	}

	@Override
	protected Connection getUnsetConnection() throws Exception {
		
		return DriverManager.getConnection(this.config.getUrl(), this.config.getUser(), this.config.getPass());
	}

	@Override
	protected void setConnection(Connection con) throws Exception {
		
		// Keeps open result sets usable after a commit, so rows can still be read once work is
		// committed.
		con.setHoldability( ResultSet.HOLD_CURSORS_OVER_COMMIT );
	}
}
