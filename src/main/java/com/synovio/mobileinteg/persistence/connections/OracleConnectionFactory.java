/*
 * Opens Oracle connections through the AConnectionFactory steps. Connections come from an
 * OraConnectionManager that is built the first time one is requested, using the IP, port and
 * instance from the configuration and a pool size of 1. Each connection is then set to close its
 * cursors on commit.
 */
package com.synovio.mobileinteg.persistence.connections;

import com.synovio.mobileinteg.config.ConfigFactory;
import com.synovio.mobileinteg.config.OraConfig;
import com.synovio.oraconnection.managers.OraConnectionManager;
import com.synovio.oraconnection.managers.OraConnectionManagerBuilder;
import com.synovio.oraconnection.managers.StoredOraConnectionManagerBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;

public class OracleConnectionFactory extends AConnectionFactory {

	private final OraConfig config;
	private OraConnectionManager manager;
	
	public OracleConnectionFactory() {
		
		super(LogManager.getLogger(OracleConnectionFactory.class.getName()));
		
		this.config = ConfigFactory.getOraConfig();
	}

	@Override
	protected void hookBeforeGetUnsetConnection() {
		// nothing
	}

	@Override
	protected Connection getUnsetConnection() throws Exception {
		
		// The manager is built once per factory instance, and later calls reuse it.
		if (Objects.isNull(manager)) {

			OraConnectionManagerBuilder builder = new StoredOraConnectionManagerBuilder();

			builder.setIp(config.getIP());
			builder.setPort(config.getPort());
			builder.setInstance(config.getInstance());
			builder.setPoolSize(1);
	
			this.manager = builder.build();
		}
		
		return this.manager.getOraConnection();
	}

	@Override
	protected void setConnection(Connection con) throws Exception {

		// Open result sets are closed at each commit, which is the opposite of the Firebird
		// factory.
		con.setHoldability( ResultSet.CLOSE_CURSORS_AT_COMMIT );
	}
}
