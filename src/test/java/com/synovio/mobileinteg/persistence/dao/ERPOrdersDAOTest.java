/*
 * Checks that ERPOrdersDAO.callIntegrationOrdersProcedure returns normally when the procedure
 * releases no order. Unit T3 has no pending header, so the procedure's output parameters come back
 * null, and the call must cope with that without throwing.
 */
package com.synovio.mobileinteg.persistence.dao;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.synovio.mobileinteg.data.Order;
import com.synovio.mobileinteg.persistence.connections.OracleConnectionFactory;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class ERPOrdersDAOTest {

	@Test
	void procedureThatReleasesNothingIsOnlyLogged() throws Exception {
		// Nenhum cabeçalho pendente nessa unidade: as saídas da procedure ficam nulas
		Order order = new Order("A1", "T3", "V1", "C1", null, 0, null, "2026-03-07 14:05:09.0", 0, null, null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		try(Connection con = new OracleConnectionFactory().getConnection()) {
			assertDoesNotThrow(() -> new ERPOrdersDAO(con).callIntegrationOrdersProcedure(order));
		}
	}

}
