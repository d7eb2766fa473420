/*
 * Loads three JSON configuration files into static objects with Gson, taking each path from a
 * system property, and the getters hand out the same instances on every call. Loading happens
 * once, when the class is first used. A failure to open or parse any file logs the error and ends
 * the JVM with status 16, so a failed load never reaches a caller.
 */
package com.synovio.mobileinteg.config;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.FileReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe de mecanismo de carregamento de configurações
 * a partir de arquivos físicos. 
 */
public final class ConfigFactory {
	
	/**
	 * Declared above the config fields because static initializers run in text order, and
	 * loadConfigFromFile needs logger and gson already set.
	 */
	private final static Logger logger = LogManager.getLogger(ConfigFactory.class.getName());
	
	// Objeto de conversão de .json para objeto Java
	private final static Gson gson = new Gson();
	
	// Objetos estáticos
	private final static OraConfig ora = loadConfigFromFile(
		System.getProperty("ora.configurationFile"),
		OraConfig.class
	);
	
	private final static FdbConfig fdb = loadConfigFromFile(
		System.getProperty("fdb.configurationFile"),
		FdbConfig.class
	);
	
	private final static GlobalConfig global = loadConfigFromFile(
		System.getProperty("global.configurationFile"),
		GlobalConfig.class
	);
	
	public static OraConfig getOraConfig() {
		return ora;
	}
	
	public static FdbConfig getFdbConfig() {
		return fdb;
	}
	
	public static GlobalConfig getGlobalConfig() {
		return global;
	}

	private static <T> T loadConfigFromFile(String fileLocation, Class<T> configType)
	{
		logger.debug("Carregando configurações de serviços via arquivo (" + fileLocation + ").");
		// If the property is unset, the path is null and FileReader throws, which ends in the same
		// catch and exit as a malformed file.
		try(JsonReader reader = new JsonReader(new FileReader(fileLocation))) {
			return gson.fromJson(reader, configType);
		}catch(Exception e) {
			logger.fatal("Arquivo de configurações .json com formato inválido.");
			logger.fatal(e.toString());
			System.exit(16);
			// System.exit does not return normally; this return only satisfies the compiler.
			return null;
		}
	}
	
}
