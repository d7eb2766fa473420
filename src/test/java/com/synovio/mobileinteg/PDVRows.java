/*
 * Test helper that writes, reads and deletes rows of the PDV table TTMP_FAT_CAIXA_VAREJO_CAN for
 * one unit, and each call opens and closes its own Firebird connection. Tests set the public
 * fields payment, situation, date and kit before calling item, so each row takes the values
 * current at that call. delete removes every row of the unit, which lets a test start and end with
 * no leftovers.
 */
package com.synovio.mobileinteg;

import com.synovio.mobileinteg.persistence.connections.FirebirdConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

/**
 * Seeds and removes the tests' own rows of the PDV table.
 */
public final class PDVRows {

	/**
	 * Seven columns are fixed literals: box and branch '1', document type 2, status 'DI', seller,
	 * client and consumer document. That leaves seventeen placeholders, which item fills in column
	 * order.
	 */
	private static final String INSERT = "INSERT INTO TTMP_FAT_CAIXA_VAREJO_CAN"
		+ " (TTMP_UNIDADE_FK_PK, TTMP_CAIXA_FK_PK, TTMP_NUMERO_CAN_PK, TTMP_FILIAL_FK_PK, TTMP_CODIGO_PRI_FK_PK,"
		+ " TTMP_CODIGO_SEC_FK_PK, TTMP_SEQUENCIA_ITEM_PK, TTMP_PEDIDO, TTMP_NUMERO_PEDIDO, TTMP_SITUACAO,"
		+ " TTMP_TIPO_DOCUMENTO, TTMP_STATUS_PEDIDO, TTMP_FORMA_PAGAMENTO, TTMP_DATA_PEDIDO, TTMP_VENDEDOR_FK,"
		+ " TTMP_CLIENTE_FK, TTMP_NUM_DOCUMENTO_CONSUMIDOR, TTMP_VALOR_VENDA, TTMP_DESC_PEDIDO_VALOR,"
		+ " TTMP_DESC_VALOR, TTMP_KIT_VENDA, TTMP_QTDE_PEDIDA, TTMP_PRECO_VENDA, TTMP_VALOR_LIQUIDO_ITEM)"
		+ " VALUES (?, '1', ?, '1', ?, ?, ?, ?, ?, ?, 2, 'DI', ?, ?, 'V1', 'C1', '12345678901', ?, ?, ?, ?, ?, ?, ?)";

	public final String unit;
	public String payment = "DN";
	public String situation = "A";
	/**
	 * Defaults to yesterday, so rows are dated one day back unless a test moves the date.
	 */
	public LocalDate date = LocalDate.now().minusDays(1);
	public String kit = "N";

	public PDVRows(String unit) {
		this.unit = unit;
	}

	public static Connection connect() throws Exception {
		return new FirebirdConnectionFactory().getConnection();
	}

	/**
	 * One item row of an order; sale, order discount and item discount as the PDV repeats them.
	 */
	public void item(String order, int sequence, String primaryCode, double sale, double orderDiscount,
		double itemDiscount, double quantity, double price, double netValue) throws Exception {
		try(Connection con = connect(); PreparedStatement ps = con.prepareStatement(INSERT)) {
			// The order is bound three times (can number, order and order number) and the
			// secondary code is fixed at "1". Two items of one order with the same primary code
			// therefore differ only in the sequence. The date is stored at noon of the chosen day.
			Object[] values = { unit, order, primaryCode, "1", sequence, order, order, situation, payment,
				Timestamp.valueOf(date.atTime(12, 0)), sale, orderDiscount, itemDiscount, kit, quantity, price,
				netValue };
			for(int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * DISTINCT collapses the order's items into one status, and the first one read is returned.
	 * The result is not checked before reading, so the order must have been seeded.
	 */
	public String situation(String order) throws Exception {
		try(Connection con = connect(); PreparedStatement ps = con.prepareStatement(
			"SELECT DISTINCT TTMP_SITUACAO FROM TTMP_FAT_CAIXA_VAREJO_CAN WHERE TTMP_UNIDADE_FK_PK = ? AND TTMP_PEDIDO = ?")) {
			ps.setString(1, unit);
			ps.setString(2, order);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}

	/**
	 * Removes all rows of this unit, whatever their order or status.
	 */
	public void delete() throws Exception {
		try(Connection con = connect(); PreparedStatement ps = con.prepareStatement(
			"DELETE FROM TTMP_FAT_CAIXA_VAREJO_CAN WHERE TTMP_UNIDADE_FK_PK = ?")) {
			ps.setString(1, unit);
			ps.executeUpdate();
		}
	}

}
