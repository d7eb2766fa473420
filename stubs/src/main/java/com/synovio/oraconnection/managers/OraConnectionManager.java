/*
 * Stand-in for the maker's Oracle connection library (com.synovio.oraconnection), which no registry
 * serves: only what OracleConnectionFactory calls.
 */
package com.synovio.oraconnection.managers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps up to poolSize connections to the ERP stand-in and hands out an open one; a closed one
 * is replaced. Every call on a connection goes to H2, except prepareCall, which returns the
 * stand-in of the ERP's integration procedures (IntegrationProcedureCall).
 */
public class OraConnectionManager {

	private final String url;
	private final int poolSize;
	private final List<Connection> pool = new ArrayList<Connection>();
	private int next;

	OraConnectionManager(String url, int poolSize) {
		this.url = url;
		this.poolSize = poolSize;
	}

	public synchronized Connection getOraConnection() throws SQLException {
		for(int i = 0; i < pool.size(); i++) {
			if(pool.get(i).isClosed()) {
				pool.set(i, connect());
			}
		}
		if(pool.size() < poolSize) {
			pool.add(connect());
		}
		next = (next + 1) % pool.size();
		return pool.get(next);
	}

	private Connection connect() throws SQLException {
		Connection h2 = DriverManager.getConnection(url);
		return (Connection) Proxy.newProxyInstance(
			Connection.class.getClassLoader(),
			new Class<?>[] { Connection.class },
			(proxy, method, args) -> {
				if(method.getName().equals("prepareCall")) {
					return IntegrationProcedureCall.create(h2);
				}
				try {
					return method.invoke(h2, args);
				}catch(InvocationTargetException e) {
					throw e.getCause();
				}
			});
	}

}
