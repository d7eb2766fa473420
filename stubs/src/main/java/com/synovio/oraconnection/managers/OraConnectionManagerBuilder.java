/*
 * Stand-in for the maker's Oracle connection library (com.synovio.oraconnection), which no registry
 * serves: only what OracleConnectionFactory calls.
 */
package com.synovio.oraconnection.managers;

/**
 * Collects the address of the ERP database and the pool size, then builds the manager.
 */
public interface OraConnectionManagerBuilder {

	void setIp(String ip);

	void setPort(String port);

	void setInstance(String instance);

	void setPoolSize(int poolSize);

	OraConnectionManager build();

}
