/*
 * Checks the limits GlobalConfig applies to values Gson fills in. An interval of 5 reads back as
 * 20000 and 30 as 30000, and a negative period reads as 0 while 2 stays 2.
 */
package com.synovio.mobileinteg.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class GlobalConfigTest {

	@Test
	void intervalAndPeriodLimits() {
		Gson gson = new Gson();
		GlobalConfig low = gson.fromJson("{\"executionInterval\": 5, \"period\": -3}", GlobalConfig.class);
		GlobalConfig set = gson.fromJson("{\"executionInterval\": 30, \"period\": 2}", GlobalConfig.class);

		assertEquals(20000L, low.getExecutionInterval());
		assertEquals(0L, low.getPeriod());
		assertEquals(30000L, set.getExecutionInterval());
		assertEquals(2L, set.getPeriod());
	}

}
