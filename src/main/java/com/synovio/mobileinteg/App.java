/*
 * Entry point: main runs four steps in a fixed order. commands handles -v by printing the package
 * specification version and exiting; config sets the system properties that name the configuration
 * files; initialize creates the logger and reads the global config; start schedules TransferTask
 * on a timer. The properties must be set before initialize, because ConfigFactory reads them in
 * its static initializers when the class is first used, and log4j reads its property when
 * LogManager first initializes.
 */
package com.synovio.mobileinteg;

import com.synovio.mobileinteg.config.ConfigFactory;
import com.synovio.mobileinteg.config.GlobalConfig;
import com.synovio.mobileinteg.engine.TransferTask;

import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class App {
	
	private Logger logger;
	private GlobalConfig config;
	
	public static void main(String [] args) {
		
		App main = new App();
		main.commands(args);
		main.config();
		main.initialize();
		main.start();
		
	}
	
	private void commands(String [] args) {
		
		// Exibir versão (-v)
		for(String arg: args) {
			// Any argument equal to -v after trimming and lowercasing, so " -V" as well, exits
			// before any configuration is loaded.
			if(arg.toLowerCase().trim().equals("-v")) {
				printVersion();
			}
		}
		
	}
	
	private void printVersion() {
		Package p = this.getClass().getPackage();
		System.out.println(p.getSpecificationVersion());
		System.exit(0);
	}
	
	private void config() {
		// Define os caminhos dos arquivos de configuração
		System.setProperty("fdb.configurationFile", "conf/fdb.json");
		System.setProperty("global.configurationFile", "conf/global.json");
		System.setProperty("log4j.configurationFile", "conf/log4j.xml");
		System.setProperty("ora.configurationFile", "conf/ora.json");
	}
	
	private void initialize() {
		logger = LogManager.getLogger(App.class.getName());
		config = ConfigFactory.getGlobalConfig();
	}
	
	private void start() {
		logger.debug("O mobile-integ foi iniciado.");
		long interval = config.getExecutionInterval();
		Timer timer = new Timer("Timer");
		// A delay of 0 runs the first transfer at once, and each later run is scheduled interval
		// ms after the previous run actually started; the Timer thread is not a daemon, so it
		// keeps the JVM alive after main returns.
		timer.schedule(new TransferTask(), 0, interval);
	}

}
