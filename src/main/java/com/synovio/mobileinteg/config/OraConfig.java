package com.synovio.mobileinteg.config;

/** 
 * Objeto de configurações para serviço de conexão com o 
 * banco de dados Oracle 
 */
public class OraConfig {
	
	private String ip;
	private String port;
	private String instance;
	
	/**
	 * Each getter returns null when its key is absent from the JSON.
	 */
	public String getIP() {
		return ip;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getInstance() {
		return instance;
	}

}
