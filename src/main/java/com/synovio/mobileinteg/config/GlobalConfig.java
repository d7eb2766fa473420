/*
 * Holds the global integration settings filled by Gson, where a key missing from the JSON keeps
 * the field's default. The getters clamp values below their minimum and write the clamped value
 * back into the field.
 */
package com.synovio.mobileinteg.config;

/** 
 * Objeto de configurações globais de integração
 */
public class GlobalConfig {
	
	public static final long MINIMUM_EXECUTION_INTERVAL = 20L;
	public static final long MINIMUM_PERIOD             = 0L;
	public static final long ONE_SECONDS_IN_MILI      = 1000L;
	
	private long executionInterval = MINIMUM_EXECUTION_INTERVAL;
	private long period            = MINIMUM_PERIOD;
	
	private String paymentTypes;
	
	public long getExecutionInterval() {
		if(isIntervalLessThanMinimum()) {
			executionInterval = MINIMUM_EXECUTION_INTERVAL;
		}
		// The file gives seconds and the caller gets milliseconds: 5 is raised to 20 and returned
		// as 20000, and 30 is returned as 30000.
		return fromSecondsToMili();
	}
	
	private boolean isIntervalLessThanMinimum() {
		return executionInterval < MINIMUM_EXECUTION_INTERVAL;
	}
	
	private long fromSecondsToMili() {
		return executionInterval * ONE_SECONDS_IN_MILI;
	}
	
	public long getPeriod() {
		// Only negative values are reset; 0 is returned as is.
		if(isPeriodLessThanMinimum()) {
			period = MINIMUM_PERIOD;
		}
		return period;
	}
	
	private boolean isPeriodLessThanMinimum() {
		return period < MINIMUM_PERIOD;
	}
	
	public String getPaymentTypes() {
		return paymentTypes;
	}
	
}
