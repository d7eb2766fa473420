/*
 * Integration tests of TransferTask that seed PDV rows for unit T1 through PDVRows. They check
 * what reaches the ERP header, consumer and item tables and how the PDV status changes. deleteAll
 * runs before and after each test, so rows of T1 left by a failed test don't reach the next. The
 * erp helper binds the unit to the first parameter, so each SQL it runs needs exactly one
 * placeholder.
 */
package com.synovio.mobileinteg.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.synovio.mobileinteg.PDVRows;
import com.synovio.mobileinteg.persistence.connections.OracleConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the transfer job against the hosts that stubs/start brings up.
 */
class TransferTaskTest {

	private static final String UNIT = "T1";

	private final PDVRows pdv = new PDVRows(UNIT);
	private Connection erp;

	@BeforeEach
	void clean() throws Exception {
		// Stays open for the whole test for the erp helper, and is closed in cleanUp after the
		// last deleteAll.
		erp = new OracleConnectionFactory().getConnection();
		deleteAll();
	}

	@AfterEach
	void cleanUp() throws Exception {
		deleteAll();
		erp.close();
	}

	@Test
	void transfersPendingOrdersAndLeavesTheOthers() throws Exception {
		erp("INSERT INTO TPED_EDI_PEDIDO_VENDA (TPED_UNIDADE_FK_PK, TPED_CODIGO_PK, TPED_PEDIDO_EDI, TPED_LIBERADO)"
			+ " VALUES (?, 9, 'OLD', 'S')");
		// Desconto em valor: preço líquido 10.00 / 3 = 3.33
		pdv.item("A1", 1, "100", 100, 0, 2, 3, 5, 10);
		pdv.item("A1", 2, "200", 100, 0, 0, 1, 7, 7);
		pdv.item("A2", 1, "100", 50, 0, 0, 1, 25, 25);
		pdv.item("A2", 2, "300", 50, 0, 0, 1, 25, 25);
		pdv.payment = "CC";
		pdv.item("X1", 1, "100", 20, 0, 0, 1, 20, 20);
		pdv.payment = "DN";
		pdv.date = LocalDate.now().minusDays(30);
		pdv.item("X2", 1, "100", 20, 0, 0, 1, 20, 20);
		pdv.date = LocalDate.now();
		pdv.situation = "B";
		pdv.item("X3", 1, "100", 20, 0, 0, 1, 20, 20);

		// A second run is made because the assertions count the rows of exactly one transfer, so
		// the repeat must add nothing.
		new TransferTask().run();
		new TransferTask().run();

		// Codes continue after the existing header 9, so A1 and A2 become 10 and 11 and all end
		// released. X1 (card payment), X2 (30 days old) and X3 (status B) are not transferred.
		assertEquals("9S,10S,11S", erp("SELECT LISTAGG(TPED_CODIGO_PK || TPED_LIBERADO, ',') WITHIN GROUP"
			+ " (ORDER BY TPED_CODIGO_PK) FROM TPED_EDI_PEDIDO_VENDA WHERE TPED_UNIDADE_FK_PK = ?"));
		assertEquals("2", erp("SELECT COUNT(*) FROM TPED_EDI_PEDIDO_VENDA_CONSUM WHERE TPED_UNIDADE_FK_PK = ?"
			+ " AND TPED_TIPO_PESSOA = 'F'"));
		// The 3.33 comes from A1's first item, whose net 10 over quantity 3 gives 3.33. The other
		// items have quantity 1 and no discount, so their price is their net value.
		assertEquals("3.33,7.0,25.0,25.0", erp("SELECT LISTAGG(TPED_PRECO_VENDA, ',') WITHIN GROUP"
			+ " (ORDER BY TPED_PRECO_VENDA) FROM TPED_EDI_PEDIDO_VENDA_ITEM WHERE TPED_UNIDADE_FK_PK = ?"));
		// Transferred orders move from A to B, and X3 was seeded as B.
		assertEquals("B B A A B", pdv.situation("A1") + " " + pdv.situation("A2") + " " + pdv.situation("X1")
			+ " " + pdv.situation("X2") + " " + pdv.situation("X3"));
	}

	@Test
	void orderAlreadyInTheERPIsOnlyMarked() throws Exception {
		// A header for A1 already exists, so the run must add no second header yet still mark the
		// PDV order as B.
		erp("INSERT INTO TPED_EDI_PEDIDO_VENDA (TPED_UNIDADE_FK_PK, TPED_CODIGO_PK, TPED_PEDIDO_EDI, TPED_LIBERADO)"
			+ " VALUES (?, 1, 'A1', 'S')");
		pdv.item("A1", 1, "100", 20, 0, 0, 1, 20, 20);

		new TransferTask().run();

		assertEquals("1", erp("SELECT COUNT(*) FROM TPED_EDI_PEDIDO_VENDA WHERE TPED_UNIDADE_FK_PK = ?"));
		assertEquals("B", pdv.situation("A1"));
	}

	@Test
	void failedOrderIsRolledBackAndTheOthersLand() throws Exception {
		// Dois itens com o mesmo código primário e secundário
		pdv.item("A1", 1, "100", 20, 0, 0, 1, 20, 20);
		pdv.item("A1", 2, "100", 20, 0, 0, 1, 20, 20);
		pdv.item("A2", 1, "100", 30, 0, 0, 1, 30, 30);

		// A1's duplicated codes make its insertion fail, so its header, consumer and item rows are
		// rolled back and it stays A. A2 lands with one row in each table.
		new TransferTask().run();

		assertEquals("A2", erp("SELECT LISTAGG(TPED_PEDIDO_EDI) FROM TPED_EDI_PEDIDO_VENDA WHERE TPED_UNIDADE_FK_PK = ?"));
		assertEquals("1", erp("SELECT COUNT(*) FROM TPED_EDI_PEDIDO_VENDA_CONSUM WHERE TPED_UNIDADE_FK_PK = ?"));
		assertEquals("1", erp("SELECT COUNT(*) FROM TPED_EDI_PEDIDO_VENDA_ITEM WHERE TPED_UNIDADE_FK_PK = ?"));
		assertEquals("A B", pdv.situation("A1") + " " + pdv.situation("A2"));
	}

	@Test
	void interruptedRunClosesItsConnections() throws Exception {
		pdv.item("A1", 1, "100", 20, 0, 0, 1, 20, 20);
		// Counts user attachments to Firebird; the same count afterwards shows the failing run
		// released its PDV connection.
		int attachments = pdvAttachments();
		// Sem a tabela de cabeçalhos a verificação de existência falha
		erp.createStatement().execute("ALTER TABLE TPED_EDI_PEDIDO_VENDA RENAME TO TPED_EDI_PEDIDO_VENDA_OFF");
		// finally restores the table name even when run throws, so deleteAll and later tests find
		// it.
		try {
			new TransferTask().run();
		}finally {
			erp.createStatement().execute("ALTER TABLE TPED_EDI_PEDIDO_VENDA_OFF RENAME TO TPED_EDI_PEDIDO_VENDA");
		}

		assertEquals(attachments, pdvAttachments());
	}

	/**
	 * This method's own connection is counted in both calls, so it cancels out in the comparison.
	 */
	private static int pdvAttachments() throws Exception {
		try(Connection con = PDVRows.connect(); ResultSet rs = con.createStatement().executeQuery(
			"SELECT COUNT(*) FROM MON$ATTACHMENTS WHERE MON$SYSTEM_FLAG = 0")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * Runs one statement on the ERP stand-in with the unit bound to its only parameter; a query
	 * returns its single value as text.
	 */
	private String erp(String sql) throws Exception {
		// A statement with no result set yields null. For a query only the first row's first
		// column is read.
		try(PreparedStatement ps = erp.prepareStatement(sql)) {
			ps.setString(1, UNIT);
			if(!ps.execute()) {
				return null;
			}
			ResultSet rs = ps.getResultSet();
			rs.next();
			return rs.getString(1);
		}
	}

	private void deleteAll() throws Exception {
		pdv.delete();
		// The empty suffix is the header table, followed by the consumer and item tables.
		for(String table: new String[] { "", "_CONSUM", "_ITEM" }) {
			erp("DELETE FROM TPED_EDI_PEDIDO_VENDA" + table + " WHERE TPED_UNIDADE_FK_PK = ?");
		}
	}

}
