/*
 * Builds JDBC connections in a fixed order: getConnection logs, runs a preparation hook, has the
 * subclass open a raw connection, then has the subclass configure that connection before returning
 * it.
 */
package com.synovio.mobileinteg.persistence.connections;

import java.sql.Connection;

import org.apache.logging.log4j.Logger;

public abstract class AConnectionFactory {

	private final Logger logger;
	
	public AConnectionFactory(Logger logger) {
		this.logger = logger;
	}
	
	public Connection getConnection() throws Exception {
		
		logger.debug("Estabelecendo conexão.");
		
		// Runs before any connection is opened, so a subclass can load a driver here.
		this.hookBeforeGetUnsetConnection();
		
		Connection con = this.getUnsetConnection();
		
		this.setConnection(con);
		
		return con;
	}

	protected abstract void hookBeforeGetUnsetConnection() throws Exception;
	
	protected abstract Connection getUnsetConnection() throws Exception;
	
	protected abstract void setConnection(Connection con) throws Exception;
	
}
