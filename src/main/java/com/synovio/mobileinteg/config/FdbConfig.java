package com.synovio.mobileinteg.config;

/** 
 * Objeto de configurações para serviço de conexão com o 
 * banco de dados Firebird 
 */
public class FdbConfig {
	
	// URL modelo para conectar ao DB Firebird
	private static final String URL = "jdbc:firebirdsql:%s/%s:%s?lc_ctype=NONE";
	
	private String ip;
	private String port;
	private String instance;
	private String user;
	private String pass;
	
	/**
	 * ip "host", port "3050", instance "db" gives "jdbc:firebirdsql:host/3050:db?lc_ctype=NONE";
	 * absent fields appear as "null".
	 */
	public String getUrl() {
		return String.format(URL, ip, port, instance);
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPass() {
		return pass;
	}
	
}
