/*
 * Lists pending orders from the same table, one aggregated row per order, and marks an order's
 * rows as no longer pending. getPendingPDVOrders fills the query template with the caller's
 * payment types and a date window running from period days ago to the end of today. It runs the
 * query and maps each grouped row to an Order through createListOfPDVOrders and toPDVOrder.
 * updateOrderAsNonPending sets situation 'B' on an order's rows, which drops them from the 'A'
 * filter used here and by PDVItemsDAO. The Connection belongs to the caller.
 */
package com.synovio.mobileinteg.persistence.dao;

import com.synovio.mobileinteg.data.Order;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDVOrdersDAO {

	/**
	 * Each table row is an item, so grouping by all the non-aggregated header columns collapses an
	 * order to one row. Gross value is MAX(sale value) plus the summed order and item discounts;
	 * for example, 90 + 5 + 5 gives 100. For kit rows (TTMP_KIT_VENDA = 'S') the item discount is
	 * counted in the order-discount sum and zeroed in the item-discount sum, so it is not counted
	 * twice. The three %s are filled by String.format: the payment list verbatim inside IN, then
	 * start and end timestamps. Any literal % added to this text must be written as %%.
	 */
	private static final String QUERY_PDV_ORDERS = String.join(System.getProperty("line.separator"),
		"SELECT",
		"    TTMP_UNIDADE_FK_PK,",
		"    TTMP_NUMERO_PEDIDO,",
		"    TTMP_NUMERO_CUPOM,",
		"    TTMP_CAIXA_FK_PK,",
		"    TTMP_VENDEDOR_FK,",
		"    TTMP_NUMERO_CAN_PK,",
		"    TTMP_HORA_PEDIDO,",
		"    TTMP_PEDIDO,",
		"    TTMP_CLIENTE_FK,",
		"    MAX(TTMP_VALOR_VENDA) AS TTMP_VALOR_VENDA,",
		"    TTMP_TIPO_CAN,",
		"    TTMP_TIPO_DOCUMENTO,",
		"    TTMP_DATA_PEDIDO,",
		"    TTMP_CONDICAO_VENDA_FK,",
		"    TTMP_NUMERO_DAV,",
		"    TTMP_PEDIDO_LISTADO,",
		"    TTMP_PEDIDO_ONLINE,",
		"    TTMP_PROFISSIONAL_LIBERAL_FKN,",
		"    TTMP_NUMERO_CREDIARIO,",
		"    TTMP_CRED_CHEQUE,",
		"    TTMP_CREDIARISTA_FKN,",
		"    TTMP_FORMA_PAGAMENTO,",
		"    MAX(TTMP_VALOR_VENDA) + SUM(TTMP_DESC_PEDIDO_VALOR) + SUM(TTMP_DESC_VALOR) AS TTMP_VALOR_BRUTO,",
		"    SUM(CASE -- CASO SEJA UM KIT SOMA OS DOIS DESCONTOS AQUI",
		"          WHEN TTMP_KIT_VENDA = 'S' THEN", 
		"             TTMP_DESC_PEDIDO_VALOR + TTMP_DESC_VALOR",
		"          ELSE TTMP_DESC_PEDIDO_VALOR",
		"        END) AS TTMP_DESC_PEDIDO_VALOR,",
		"    SUM(TTMP_DESC_VALOR_ORIGINAL) AS TTMP_DESC_VALOR_ORIGINAL,",
		"    SUM(CASE -- CASO SEJA UM KIT NÃO SOMA",
		"          WHEN TTMP_KIT_VENDA = 'S' THEN",
		"             0",
		"          ELSE TTMP_DESC_VALOR",
		"        END) AS TTMP_DESC_VALOR,",
		"    TTMP_STATUS_PEDIDO,",
		"    TTMP_NOME_DELIVERY,",
		"    TTMP_ENDERECO_DELIVERY,",
		"    TTMP_BAIRRO_DELIVERY,",
		"    TTMP_COMPLEMENTO_DELIVERY,",
		"    TTMP_CEP_DELIVERY,",
		"    TTMP_DDD_DELIVERY,",
		"    TTMP_PREFIXO_DELIVERY,",
		"    TTMP_FONE_DELIVERY,",
		"    TTMP_OBS_DELIVERY,",
		"    TTMP_OBS_PRODUCAO,",
		"    TTMP_DDD_CONSUMIDOR,",
		"    TTMP_PREFIXO_CONSUMIDOR,",
		"    TTMP_FONE_CONSUMIDOR,",
		"    TTMP_NOME_CONSUMIDOR,",
		"    TTMP_NUM_DOCUMENTO_CONSUMIDOR,",
		"    TTMP_ENDERECO_CONSUMIDOR,",
		"    TTMP_BAIRRO_CONSUMIDOR,",
		"    TTMP_CIDADE_CEP_CONSUMIDOR_FKN",
		"FROM",
		"   TTMP_FAT_CAIXA_VAREJO_CAN",
		"WHERE",
		"   TTMP_SITUACAO = 'A' AND",
		"   TTMP_TIPO_DOCUMENTO = 2 AND",
		"   TTMP_STATUS_PEDIDO IN('DI','LC', 'RE') AND",
		"   TTMP_FORMA_PAGAMENTO IN ( %s ) AND",
		"   TTMP_DATA_PEDIDO BETWEEN '%s' AND '%s'",
		"GROUP BY",
		"    TTMP_UNIDADE_FK_PK,",
		"    TTMP_NUMERO_PEDIDO,",
		"    TTMP_NUMERO_CUPOM,",
	    "    TTMP_CAIXA_FK_PK,",
	    "    TTMP_VENDEDOR_FK,",
	    "    TTMP_NUMERO_CAN_PK,",
	    "    TTMP_HORA_PEDIDO,",
	    "    TTMP_PEDIDO,",
	    "    TTMP_CLIENTE_FK,",
	    "    TTMP_TIPO_CAN,",
	    "    TTMP_TIPO_DOCUMENTO,",
	    "    TTMP_DATA_PEDIDO,",
	    "    TTMP_CONDICAO_VENDA_FK,",
	    "    TTMP_NUMERO_DAV,",
	    "    TTMP_PEDIDO_LISTADO,",
	    "    TTMP_PEDIDO_ONLINE,",
	    "    TTMP_PROFISSIONAL_LIBERAL_FKN,",
	    "    TTMP_NUMERO_CREDIARIO,",
	    "    TTMP_CRED_CHEQUE,",
	    "    TTMP_CREDIARISTA_FKN,",
	    "    TTMP_FORMA_PAGAMENTO,",
		"    TTMP_STATUS_PEDIDO,",
		"    TTMP_NOME_DELIVERY,",
		"    TTMP_ENDERECO_DELIVERY,",
		"    TTMP_BAIRRO_DELIVERY,",
		"    TTMP_COMPLEMENTO_DELIVERY,",
		"    TTMP_CEP_DELIVERY,",
		"    TTMP_DDD_DELIVERY,",
		"    TTMP_PREFIXO_DELIVERY,",
		"    TTMP_FONE_DELIVERY,",
		"    TTMP_OBS_DELIVERY,",
		"    TTMP_OBS_PRODUCAO,",
	    "    TTMP_DDD_CONSUMIDOR,",
	    "    TTMP_PREFIXO_CONSUMIDOR,",
	    "    TTMP_FONE_CONSUMIDOR,",
	    "    TTMP_NOME_CONSUMIDOR,",
	    "    TTMP_NUM_DOCUMENTO_CONSUMIDOR,",
	    "    TTMP_ENDERECO_CONSUMIDOR,",
	    "    TTMP_BAIRRO_CONSUMIDOR,",
	    "    TTMP_CIDADE_CEP_CONSUMIDOR_FKN",
	    "ORDER BY",
		"    TTMP_NUMERO_PEDIDO DESC");
	
	/**
	 * Binds order first and unit second, the reverse of the item query, and affects every row of
	 * that order in that unit.
	 */
	private static final String UPDATE_PDV_ORDER_AS_NON_PENDING = String.join(System.getProperty("line.separator"),
			"UPDATE TTMP_FAT_CAIXA_VAREJO_CAN",
			"SET TTMP_SITUACAO = 'B'",
			"WHERE TTMP_PEDIDO = ? AND TTMP_UNIDADE_FK_PK = ?");
	
	/**
	 * 86,400,000 ms; the int product fits before widening to long.
	 */
	private static final long DAY_IN_MILISECONDS = 24 * 60 * 60 * 1000;
	
	private final Logger logger = LogManager.getLogger(PDVOrdersDAO.class.getName());

	private final Connection con;

	public PDVOrdersDAO(Connection con) {
		this.con = con;
	}

	/**
	 * A plain Statement is used because the SQL text is fully built by formatting, with no bind
	 * parameters. The result set is consumed before try-with-resources closes the statement. No
	 * match gives an empty collection.
	 */
	public Collection<Order> getPendingPDVOrders(String paymentTypes, long period) throws Exception {
		logger.debug("Consultando os pedidos pendentes no Firebird.");
		try (Statement statement = con.createStatement();) {
			String queryPendingOrders = getFormattedPendingPDVOrdersQuery(paymentTypes, period);
			ResultSet rawPDVOrders = statement.executeQuery(queryPendingOrders);
			
			return createListOfPDVOrders(rawPDVOrders);
		}
	}

	/**
	 * paymentTypes must already be valid SQL list content, such as 1,2, because it is inserted
	 * unchanged between the IN parentheses.
	 */
	private String getFormattedPendingPDVOrdersQuery(String paymentTypes, long period) {
		return String.format(QUERY_PDV_ORDERS, paymentTypes, getInitialDate(period), getFinalDate());
	}

	/**
	 * The pattern's 00:00:00 digits are not SimpleDateFormat letters and print literally, so the
	 * window starts at midnight of the day reached. Period 7 means midnight seven days back, and
	 * period 0 means today's midnight. Both the date and the format use the JVM default time zone.
	 */
	private String getInitialDate(long period) {
		Date initialDate = new Date();
		
		long firstDayMillis = calculateFirstDayOfPeriod(initialDate.getTime(), period);
		initialDate.setTime(firstDayMillis);
		
		return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(initialDate);
	}

	/**
	 * Long arithmetic, because the constant is long; a negative period moves the start after today
	 * and the BETWEEN range matches nothing.
	 */
	private long calculateFirstDayOfPeriod(long time, long period) {
		return time - (DAY_IN_MILISECONDS * period);
	}

	/**
	 * Ends at 23:59:59 of the current day; BETWEEN is inclusive, so orders up to that second are
	 * included.
	 */
	private String getFinalDate() {
		Date endDate = new Date();
		return new SimpleDateFormat ("yyyy-MM-dd 23:59:59").format(endDate);
	}
	
	/**
	 * Row order is kept, so the list runs from the highest order number down.
	 */
	private Collection<Order> createListOfPDVOrders(ResultSet rawPDVOrders) throws Exception {
		Collection<Order> listPDVOrders = new ArrayList<Order>();
		
		while (rawPDVOrders.next()) {
			Order order = toPDVOrder(rawPDVOrders);
			listPDVOrders.add(order);
		}
		
		return listPDVOrders;
	}
	
	/**
	 * TTMP_DESC_PEDIDO_VALOR and TTMP_VALOR_BRUTO are the aggregated aliases, not raw columns, and
	 * a NULL aggregate reads as 0 through getFloat. The order date is passed as the driver's
	 * string form. The argument order must match Order's constructor exactly, since every slot but
	 * two is a String.
	 */
	private Order toPDVOrder(ResultSet rawPDVOrder) throws Exception {
		return new Order(
				rawPDVOrder.getString("TTMP_PEDIDO"),
				rawPDVOrder.getString("TTMP_UNIDADE_FK_PK"), 
				rawPDVOrder.getString("TTMP_VENDEDOR_FK"), 
				rawPDVOrder.getString("TTMP_CLIENTE_FK"), 
				rawPDVOrder.getString("TTMP_CONDICAO_VENDA_FK"),
				rawPDVOrder.getFloat("TTMP_DESC_PEDIDO_VALOR"),
				rawPDVOrder.getString("TTMP_OBS_DELIVERY"),
				rawPDVOrder.getString("TTMP_DATA_PEDIDO"),
				rawPDVOrder.getFloat("TTMP_VALOR_BRUTO"),
				rawPDVOrder.getString("TTMP_PROFISSIONAL_LIBERAL_FKN"),
				rawPDVOrder.getString("TTMP_NOME_CONSUMIDOR"),
				"", // complemento do consumidor
				rawPDVOrder.getString("TTMP_ENDERECO_CONSUMIDOR"),
				rawPDVOrder.getString("TTMP_BAIRRO_CONSUMIDOR"),
				rawPDVOrder.getString("TTMP_DDD_CONSUMIDOR"),
				rawPDVOrder.getString("TTMP_PREFIXO_CONSUMIDOR"),
				rawPDVOrder.getString("TTMP_FONE_CONSUMIDOR"),
				rawPDVOrder.getString("TTMP_NUM_DOCUMENTO_CONSUMIDOR"),
				rawPDVOrder.getString("TTMP_CIDADE_CEP_CONSUMIDOR_FKN"),
				rawPDVOrder.getString("TTMP_NOME_DELIVERY"),
				rawPDVOrder.getString("TTMP_ENDERECO_DELIVERY"),
				rawPDVOrder.getString("TTMP_BAIRRO_DELIVERY"),
				"", // complemento da entrega
				rawPDVOrder.getString("TTMP_CEP_DELIVERY"),
				rawPDVOrder.getString("TTMP_DDD_DELIVERY"), 
				rawPDVOrder.getString("TTMP_PREFIXO_DELIVERY"),
				rawPDVOrder.getString("TTMP_FONE_DELIVERY")); 
	}
	
	/**
	 * An order with no matching rows updates nothing and raises no error. No commit is issued
	 * here, so persistence depends on the connection's auto-commit or a caller's commit.
	 */
	public void updateOrderAsNonPending(String orderID, String orderUnit) throws Exception {
		logger.debug("Alterando o status do pedido " + orderID + " para integrado no Firebird");
		try (PreparedStatement ps = con.prepareStatement(UPDATE_PDV_ORDER_AS_NON_PENDING)) {
			ps.setString(1, orderID);
			ps.setString(2, orderUnit);
			ps.executeUpdate();
		}
	}

}
