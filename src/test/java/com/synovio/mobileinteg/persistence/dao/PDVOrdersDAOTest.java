/*
 * Checks the gross value and discount that PDVOrdersDAO.getPendingPDVOrders builds from the PDV
 * item rows of unit T2, for a plain order and for a kit order. cleanUp deletes T2's rows after
 * each test.
 */
package com.synovio.mobileinteg.persistence.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.synovio.mobileinteg.PDVRows;
import com.synovio.mobileinteg.data.Order;

import java.sql.Connection;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PDVOrdersDAOTest {

	private final PDVRows pdv = new PDVRows("T2");

	@AfterEach
	void cleanUp() throws Exception {
		pdv.delete();
	}

	@Test
	void grossValueAndKitDiscounts() throws Exception {
		// Bruto = maior venda + descontos do pedido + descontos dos itens: 100 + (2 + 3) + (1 + 4)
		pdv.item("A1", 1, "100", 100, 2, 1, 1, 10, 10);
		pdv.item("A1", 2, "200", 90, 3, 4, 1, 10, 10);
		// No kit o desconto do item passa para o desconto do pedido
		pdv.kit = "S";
		// Rows inserted from here on carry kit 'S'.
		pdv.item("K1", 1, "100", 50, 2, 4, 1, 10, 10);

		Map<String, Order> orders;
		try(Connection con = PDVRows.connect()) {
			// Pending orders of other units can come back too, so the list is filtered to T2 and
			// keyed by order id.
			orders = new PDVOrdersDAO(con).getPendingPDVOrders("'DN'", 3).stream()
				.filter(order -> order.unit.equals("T2"))
				.collect(Collectors.toMap(order -> order.id, order -> order));
		}

		assertEquals(110f, orders.get("A1").value);
		// The discount is only the order discounts, 2 + 3.
		assertEquals(5f, orders.get("A1").discount);
		// K1: 50 + order discount 2 + item discount 4 gives 56, and the kit moves the item
		// discount into the order discount, 2 + 4 = 6.
		assertEquals(56f, orders.get("K1").value);
		assertEquals(6f, orders.get("K1").discount);
	}

}
