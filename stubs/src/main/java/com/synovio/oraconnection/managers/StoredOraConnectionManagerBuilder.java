/*
 * Stand-in for the maker's Oracle connection library (com.synovio.oraconnection), which no registry
 * serves: only what OracleConnectionFactory calls.
 */
package com.synovio.oraconnection.managers;

/**
 * Keeps the given values and builds a manager that connects to the ERP stand-in (H2 in Oracle
 * mode, started by stubs/start).
 */
public class StoredOraConnectionManagerBuilder implements OraConnectionManagerBuilder {

	private static final String URL = "jdbc:h2:tcp://%s:%s/%s;MODE=Oracle";

	private String ip;
	private String port;
	private String instance;
	private int poolSize = 1;

	@Override
	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public void setInstance(String instance) {
		this.instance = instance;
	}

	@Override
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	@Override
	public OraConnectionManager build() {
		return new OraConnectionManager(String.format(URL, ip, port, instance), poolSize);
	}

}
