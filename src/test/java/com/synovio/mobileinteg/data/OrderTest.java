/*
 * Checks that Order turns timestamp text such as 2026-03-07 14:05:09.0 into 07/03/2026 and throws
 * on a date already in day/month/year form. The helper passes only ids and the date, with nulls
 * and zeros elsewhere.
 */
package com.synovio.mobileinteg.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OrderTest {

	@Test
	void orderDateBecomesDayMonthYear() throws Exception {
		assertEquals("07/03/2026", order("2026-03-07 14:05:09.0").date);
		assertThrows(Exception.class, () -> order("07/03/2026"));
	}

	private static Order order(String date) throws Exception {
		return new Order("1", "1", null, null, null, 0, null, date, 0, null, null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null);
	}

}
