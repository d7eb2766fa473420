/*
 * Moves an order into the Oracle ERP's EDI sales-order tables over a connection supplied by the
 * caller. A caller can check whether the order's EDI id already exists for its unit, compute the
 * next internal key for the unit, and insert the header and customer/delivery rows under that key.
 * It can then run a PL/SQL block that processes the unit's unreleased orders for the order date.
 * Each method opens and closes its own statement and never commits, rolls back or closes the
 * connection.
 */
package com.synovio.mobileinteg.persistence.dao;

import com.synovio.mobileinteg.data.Order;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ERPOrdersDAO {

	/**
	 * Counts the header rows that have this unit and EDI order id. Any count above zero means the
	 * order is already present.
	 */
	private static final String QUERY_ERP_ORDER_EXISTS = String.join(System.getProperty("line.separator"),
			"SELECT",
            "   COUNT(*) as COUNT",
            "FROM",
            "   tped_edi_pedido_venda p",
            "WHERE",
            "   p.tped_unidade_fk_pk = ? AND",
            "   p.tped_pedido_edi = ?"
	);
	
	/**
	 * The next key is one more than the highest TPED_CODIGO_PK for the unit. For example, a
	 * highest key of 41 gives 42. NVL makes a unit with no orders start at 1, because its MAX is
	 * null, so 0 + 1.
	 */
	private static final String QUERY_ORDER_ID = String.join(System.getProperty("line.separator"),
			"SELECT",
            "   NVL(MAX(p.tped_codigo_pk), 0) + 1 as ID",
            "FROM",
            "   tped_edi_pedido_venda p",
            "WHERE",
            "   p.tped_unidade_fk_pk = ?"
	);
	
	/**
	 * There are 23 columns and 23 placeholders, and insertERPOrder binds indices 1 to 23 in this
	 * same order.
	 */
	private static final String INSERT_ORDER = String.join(System.getProperty("line.separator"),
			"INSERT INTO TPED_EDI_PEDIDO_VENDA",
            "(TPED_UNIDADE_FK_PK, TPED_CODIGO_PK, TPED_PEDIDO_EDI, TPED_VENDEDOR_FK, TPED_CLIENTE, TPED_CONDICAO_VENDA, TPED_TIPO_VENDA,",
            " TPED_TIPO_COBRANCA, TPED_DESC_PEDIDO_VALOR, TPED_OBS_PEDIDO, TPED_STATUS_VALIDACAO, TPED_LIBERADO, TPED_INCONSISTENCIAS,",
            " TPED_DATA_PEDIDO, TPED_VALOR_BRUTO, TPED_USUARIO_IMP, TPED_DATA_IMP, TPED_HORA_IMP, TPED_TIPO_PAGAMENTO,",
            " TPED_DESCONTO_ADICIONAL, TPED_NATUREZA_MOVIMENTACAO, TPED_ARQUIVO_ORIGEM, TPED_PROFISSIONAL_LIBERAL_FKN)",
            "VALUES",
            "(?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, ?, ?, ?, ?, ? ,? ,?, ?, ?, ?, ?, ?)"
	);
	
	/**
	 * There are 20 placeholders. TPED_CODIGO_FK_PK ties this customer and delivery row to the
	 * header's TPED_CODIGO_PK.
	 */
	private static final String INSERT_DELIVERY = String.join(System.getProperty("line.separator"),
			"INSERT INTO TPED_EDI_PEDIDO_VENDA_CONSUM",
			"(TPED_UNIDADE_FK_PK, TPED_CODIGO_FK_PK, TPED_NOME, TPED_EMAIL, TPED_ENDERECO, TPED_BAIRRO, TPED_FONE_DDD, TPED_FONE_PREFIXO,",
			" TPED_FONE_FINAL, TPED_TIPO_PESSOA, TPED_NUMERO_DOCUMENTO, TPED_CIDADE_CEP_FKN, TPED_NOME_DELIVERY, TPED_ENDERECO_DELIVERY,",
            " TPED_BAIRRO_DELIVERY, TPED_DOCUMENTO_DELIVERY, TPED_CEP_DELIVERY, TPED_DDD_DELIVERY, TPED_PREFIXO_DELIVERY, TPED_FONE_DELIVERY)",
			"VALUES",
			"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
	);
	
	/**
	 * The placeholders, in text order, are: 1 the order date and 2 the unit, which select
	 * unreleased ('N') orders with the newest key first; 3 and 4, the WHERE fragments for the
	 * vendor and the client; 5 and 6, the outputs. ret holds the second call's message, because it
	 * overwrites the first's, and ret2 holds the third's. Both come from the last order in the
	 * loop, or are null if no order matched.
	 */
	private static final String PROCEDURE_ORDER = String.join(System.getProperty("line.separator"),
			"DECLARE",
			"   ret varchar2(32000);",
			"   ret2 varchar2(32000);",
			"BEGIN",
			"   FOR pedido IN (",
			"      SELECT *",
			"      FROM tped_edi_pedido_venda p",
			"      WHERE ",
			"         p.tped_liberado = 'N'",
			"         AND p.tped_data_pedido = ?",
			"         AND p.tped_unidade_fk_pk = ? ",
			"      ORDER BY p.tped_codigo_pk desc",
			"   ) LOOP",
			"      BEGIN",
			"         pger_associa_cliente_vendedor(",
			"            pi_Unidade => pedido.tped_unidade_fk_pk,",
			"            pi_Where_Vendedor => ? ,",
			"            pi_Acao_Stored => 'I',",
			"            pi_Where_Clientes => ? ,",
			"            po_Mensagem => ret",
			"         );",
			"         pedi_afv_gera_pedidos(",
			"            PI_UNIDADE => pedido.tped_unidade_fk_pk,",
			"            PI_CODIGOEDI => pedido.tped_codigo_pk,",
			"            PI_USUARIO => 999,",
			"            PO_MENSAGEM => ret",
			"         );",
			"         pedi_integracao_cli_tablet(",
			"            pi_unidade => pedido.tped_unidade_fk_pk,",
			"            pi_pedido => pedido.tped_codigo_pk,",
			"            po_retorno => ret2",
			"        );",
			"       END;",
			"   END LOOP;",
			"   ? := ret;",
			"   ? := ret2;",
			"END;"
	);
	
	/**
	 * ret is compared with this value and ret2 with the next one.
	 */
	private static final String EXPECTED_PROCEDURE_AFV_OUTPUT = "S";
	private static final String EXPECTED_PROCEDURE_INT_OUTPUT = "OK";
	
	private final Logger logger = LogManager.getLogger(ERPOrdersDAO.class.getName());
	
	private final Connection con;
	
	public ERPOrdersDAO(Connection con) {

		this.con = con;
	}

	/**
	 * orderID is matched against TPED_PEDIDO_EDI, the column that insertERPOrder fills from
	 * order.id.
	 */
	public boolean isERPOrderExists(String orderUnit, String orderID) throws Exception {

		this.logger.debug("Verificando se o pedido " + orderID + " já foi enviado para o Oracle.");
		
		try (PreparedStatement ps = this.con.prepareStatement(QUERY_ERP_ORDER_EXISTS);) {

			ps.setString(1, orderUnit);
			ps.setString(2, orderID);
			
			ResultSet rawCount = ps.executeQuery();
			
			return isCountGreaterThanZero(rawCount);
		}
	}
	
	/**
	 * COUNT(*) always returns exactly one row, so one call to next reaches it.
	 */
	private boolean isCountGreaterThanZero(ResultSet rawCount) throws Exception {
		
		rawCount.next();
		
		return rawCount.getInt("COUNT") > 0;
	}
	
	/**
	 * The key is read with getString, so 42 comes back as "42", ready to be bound as a string in
	 * the inserts.
	 */
	public String getNextERPOrderID(String unit) throws Exception {
		
		this.logger.debug("Consultando ID do pedido no Oracle.");
		
		try (PreparedStatement ps = this.con.prepareStatement(QUERY_ORDER_ID);) {

			ps.setString(1, unit);
			
			ResultSet rawID = ps.executeQuery();
			
			return getID(rawID);
		}
	}
	
	private String getID(ResultSet rawID) throws Exception {
		
		rawID.next();
		
		return rawID.getString("ID");
	}
	
	/**
	 * erpOrderID becomes TPED_CODIGO_PK and order.id becomes TPED_PEDIDO_EDI. Discount, value and
	 * additionalDiscount are bound as floats, and every other field is bound as a string,
	 * including the dates and times.
	 */
	public void insertERPOrder(String erpOrderID, Order order) throws Exception {

		this.logger.debug("Inserindo o cabeçalho do pedido no Oracle.");
		
		try (PreparedStatement ps = this.con.prepareStatement(INSERT_ORDER);) {
			
			ps.setString(1, order.unit);
			ps.setString(2, erpOrderID);
			ps.setString(3, order.id);
			ps.setString(4, order.vendor);
			ps.setString(5, order.client);
			ps.setString(6, order.salesCondition);
			ps.setString(7, order.salesType);
			ps.setString(8, order.chargeType);
			ps.setFloat(9, order.discount);
			ps.setString(10, order.observations);
			ps.setString(11, order.status);
			ps.setString(12, order.released);
			ps.setString(13, order.inconsistencies);
			ps.setString(14, order.date);
			ps.setFloat(15, order.value);
			ps.setString(16, order.user);
			ps.setString(17, order.dateNow);
			ps.setString(18, order.timeNow);
			ps.setString(19, order.paymentType);
			ps.setFloat(20, order.additionalDiscount);
			ps.setString(21, order.movementType);
			ps.setString(22, order.origin);
			ps.setString(23, order.professional);
			
			ps.executeUpdate();
		}
	}

	public void insertERPDelivery(String erpOrderID, Order order) throws Exception {

		this.logger.debug("Inserindo os dados de delivery no Oracle.");
		
		try (PreparedStatement ps = this.con.prepareStatement(INSERT_DELIVERY);) {

			ps.setString(1, order.unit);
			ps.setString(2, erpOrderID);
			ps.setString(3, order.customerName);
			ps.setString(4, order.customerEmail);
			ps.setString(5, order.customerAddress);
			ps.setString(6, order.customerBlock);
			ps.setString(7, order.customerCodeFone);
			ps.setString(8, order.customerPrefixFone);
			ps.setString(9, order.customerFinalFone);
			ps.setString(10, order.customerType);
			ps.setString(11, order.customerDocument);
			ps.setString(12, order.customerCepCode);
			ps.setString(13, order.deliveryName);
			ps.setString(14, order.deliveryAddress);
			ps.setString(15, order.deliveryBlock);
			ps.setString(16, order.deliveryDocument);
			ps.setString(17, order.deliveryCep);
			ps.setString(18, order.deliveryCodeFone);
			ps.setString(19, order.deliveryPrefixFone);
			ps.setString(20, order.deliveryFinalFone);
			
			ps.executeUpdate();
		}
	}
	
	/**
	 * The block is driven by the order's date and unit, so it processes every unreleased order of
	 * that unit and date, not only this one.
	 */
	public void callIntegrationOrdersProcedure(Order order) throws Exception {
		
		this.logger.debug("Chamando procedure de integração.");
		
		try (CallableStatement cs = con.prepareCall(PROCEDURE_ORDER);) {
			
			cs.setString(1, order.date);
			cs.setString(2, order.unit);
			// The vendor and client are written as quoted literals inside SQL text. For example,
			// client AB'1 becomes AND TCLI_CLIENTE.TCLI_CLIENTE_PK = 'AB''1'.
			cs.setString(3, "AND TVND_VENDEDOR.TVND_VENDEDOR_PK = " + toSqlLiteral(order.vendor));
			cs.setString(4, "AND TCLI_CLIENTE.TCLI_CLIENTE_PK = " + toSqlLiteral(order.client));
			cs.registerOutParameter(5, Types.VARCHAR);
			cs.registerOutParameter(6, Types.VARCHAR);
			
			cs.execute();
			
			// String.valueOf turns a null output into the text "null", which fails its comparison
			// and gets logged.
			checkIntegrationProcedureSuccess(String.valueOf(cs.getObject(5)), String.valueOf(cs.getObject(6)));
		}
	}
	
	/**
	 * Doubles each single quote and wraps the value in quotes. A null value becomes the bare
	 * keyword NULL.
	 */
	private static String toSqlLiteral(String value) {
		
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}
	
	/**
	 * Each output is checked on its own, and a mismatch is only logged. Nothing is thrown, so the
	 * caller carries on either way.
	 */
	private void checkIntegrationProcedureSuccess(String afvOutput, String intOutput) {
		
		if (!afvOutput.equals(EXPECTED_PROCEDURE_AFV_OUTPUT)) {
			
			this.logger.error(afvOutput);
			this.logger.error("Erro na procedure de integração, verifique a liberação no ERP (7 EDI -> AFV -> 368 - Liberação).");
		}
		if (!intOutput.equals(EXPECTED_PROCEDURE_INT_OUTPUT)) {
			
			this.logger.error(intOutput);
			this.logger.error("Entre em contato com o suporte técnico.");
		}
	}
}
