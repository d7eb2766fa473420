/*
 * Reads the line items of one order from TTMP_FAT_CAIXA_VAREJO_CAN and turns each row into an
 * OrderItem. getItemsFromPDVOrder binds the unit and order to a prepared query and runs it.
 * createListOfPDVItems walks the result row by row, and mapPDVItem builds each item. Only rows
 * whose situation is 'A' are read, in item-sequence order, so rows already switched to 'B' by
 * PDVOrdersDAO.updateOrderAsNonPending are excluded. The Connection is supplied by the caller and
 * is never closed by this class; only the statements it opens are.
 */
package com.synovio.mobileinteg.persistence.dao;

import com.synovio.mobileinteg.data.OrderItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PDVItemsDAO {

	/**
	 * The returned TTMP_PRECO_VENDA is computed, not the stored column whenever a value discount
	 * exists. If TTMP_DESC_VALOR > 0, it is net item value divided by ordered quantity, truncated
	 * to two decimals; for example, net 10.00 over quantity 3 gives 3.33. Otherwise the stored
	 * price is used. TTMP_DESCONTO_GERAL is original price minus net item value, truncated to two
	 * decimals and floored at 0; for example, 12.00 - 12.50 gives 0. The two placeholders are unit
	 * then order (TTMP_PEDIDO), so bind positions must follow that order.
	 */
	private static final String QUERY_ITEMS = String.join(System.getProperty("line.separator"),
		    "SELECT",
		    "    TTMP_UNIDADE_FK_PK,",
		    "    TTMP_CAIXA_FK_PK,",
		    "    TTMP_NUMERO_CAN_PK,",
		    "    TTMP_FILIAL_FK_PK,",
		    "    TTMP_CODIGO_PRI_FK_PK,",
		    "    TTMP_CODIGO_SEC_FK_PK,",
		    "    TTMP_SEQUENCIA_ITEM_PK,",
		    "    TTMP_NUMERO_CUPOM,",
		    "    TTMP_NUMERO_PEDIDO,",
		    "    TTMP_CLIENTE_FK,",
		    "    TTMP_VENDEDOR_FK,",
		    "    TTMP_CONDICAO_VENDA_FK,",
		    "    TTMP_OPERADOR_CAIXA,",
		    "    TTMP_DESC_CONDICAO_VENDA,",
		    "    TTMP_ACRE_CONDICAO_VENDA,",
		    "    TTMP_DATA_PEDIDO,",
		    "    TTMP_HORA_PEDIDO,",
		    "    TTMP_VALOR_VENDA,",
		    "    TTMP_DESCONTO_RODAPE,",
		    "    TTMP_TIPO_DOCUMENTO,",
		    "    TTMP_CHEQUES_PENDENTES,",
		    "    TTMP_NOME_CONSUMIDOR,",
		    "    TTMP_CIDADE_CEP_CONSUMIDOR_FKN,",
		    "    TTMP_ENDERECO_CONSUMIDOR,",
		    "    TTMP_BAIRRO_CONSUMIDOR,",
		    "    TTMP_NUM_DOCUMENTO_CONSUMIDOR,",
		    "    TTMP_PRAZO_MERCADORIA,",
		    "    TTMP_CODIGO_BARRAS,",
		    "    TTMP_QTDE_PEDIDA AS TTMP_QTDE_PEDIDA,",
		    "    TTMP_QTDE_NAO_ATENDIDA,",
		    "    CASE",
		    "      WHEN TTMP_DESC_VALOR > 0 THEN TRUNC(TTMP_VALOR_LIQUIDO_ITEM/TTMP_QTDE_PEDIDA,2)",
		    "    ELSE",
		    "      TTMP_PRECO_VENDA",
		    "    END AS TTMP_PRECO_VENDA,",
		    "    TTMP_PRECO_ORIGINAL,",
		    "    TTMP_PRECO_DIGITADO,",
		    "    TTMP_PRECO_LIQUIDO_ITEM,",
		    "    TTMP_VALOR_LIQUIDO_ITEM,",
		    "    TTMP_VALOR_TOTAL_ITEM,",
		    "    TTMP_ICMS_SUBSTITUIDO_TOTAL,",
		    "    TTMP_DESC_VALOR,",
		    "    TTMP_DESC_PERCENT,",
		    "    TTMP_SITUACAO_TRIBUTARIA,",
		    "    TTMP_INDICE_TRIBUTACAO,",
		    "    TTMP_ORDEM_IMPRESSAO,",
		    "    TTMP_NOME_MERCADORIA,",
		    "    TTMP_REFERENCIA_MERCADORIA,",
		    "    TTMP_UNIDADE_FISICA_MERCADORIA,",
		    "    TTMP_QTDE_EMB_VENDA,",
		    "    TTMP_PROMOCAO_FKN,",
		    "    TTMP_DESC_VALOR_ORIGINAL,",
		    "    TTMP_DESC_PEDIDO_VALOR,",
		    "    TTMP_DESC_PEDIDO_PERCENT,",
		    "    TTMP_VALOR_BRUTO_ITEM,",
		    "    TTMP_VALOR_ICMS_RETIDO_UF,",
		    "    TTMP_DESC_FINANC_VALOR,",
		    "    TTMP_DESC_FINANC_PERCENT,",
		    "    TTMP_OPERACAO,",
		    "    TTMP_DESC_ICMS_VALOR,",
		    "    TTMP_GRUPO_ICMS_SAIDA_FK,",
		    "    TTMP_SEQ_EXCLUIDA,",
		    "    TTMP_PERCENT_IPI,",
		    "    TTMP_SEQUENCIA_IMPRESSORA,",
		    "    TTMP_ALIQUOTA_ICMS,",
		    "    TTMP_VALOR_ICMS_NORMAL,",
		    "    TTMP_NATUR_OPER_FISCAL,",
		    "    TTMP_COD_NATUREZA_INTERNO_FK,",
		    "    TTMP_HORA_CANCELAMENTO,",
		    "    TTMP_CODIGO_PRI_KIT_FKN,",
		    "    TTMP_CODIGO_SEC_KIT_FKN,",
		    "    TTMP_FILIAL_KIT_FKN,",
		    "    TTMP_QTDE_PEDIDA_KIT,",
		    "    TTMP_SITUACAO,",
		    "    TTMP_TIPO_CAN,",
		    "    TTMP_INTEGRADO,",
		    "    TTMP_PROMOCAO_CARTAO,",
		    "    TTMP_PROMO_VDA_CASADA,",
		    "    TTMP_PROMO_VDA_CASADA_TIPO,",
		    "    TTMP_PROMO_VDA_CASADA_OBRIG,",
		    "    TTMP_DESCONTO_CASCATA_CODIGO,",
		    "    TTMP_DESCONTO_CASCATA_TIPO,",
		    "    ID_SEQUENCIAL_GBARBOSA,",
		    "    FLAG_INTEGRACAO_GBARBOSA,",
		    "    TTMP_DESCR_COMPLEMENTAR,",
		    "    TTMP_PEDIDO,",
		    "    TTMP_PRESTADOR,",
		    "    TTMP_DESCRICAO_COMPLEMENTAR,",
		    "    TTMP_OBSERVACAO,",
		    "    TTMP_CREDIARISTA_FKN,",
		    "    TTMP_NUMERO_CREDIARIO,",
		    "    TTMP_VALOR_DINHEIRO,",
		    "    TTMP_VALOR_CHEQUE,",
		    "    TTMP_VALOR_CARTAO,",
		    "    TTMP_CRED_CHEQUE,",
		    "    TTMP_PEDIDO_LISTADO,",
		    "    TTMP_KIT_VENDA,",
		    "    TTMP_PEDIDO_ONLINE,",
		    "    TTMP_TIPO_ENTREGA,",
		    "    TTMP_FORMA_PAGAMENTO,",
		    "    TTMP_STATUS_PEDIDO,",
		    "    TTMP_TIPO_RECEITUARIO,",
		    "    TTMP_CONSELHO_PROFISSIONAL,",
		    "    TTMP_UF_CONSELHO_FK,",
		    "    TTMP_USO_MEDICAMENTO,",
		    "    TTMP_TIPO_DOC_ANVISA,",
		    "    TTMP_ORGAO_EXPEDITOR,",
		    "    TTMP_DATA_PRESCRICAO,",
		    "    TTMP_NOTIFICACAO_MEDICAMENTO,",
		    "    TTMP_NOME_PRESCRITOR,",
		    "    TTMP_NUM_REG_PROFISSIONAL,",
		    "    TTMP_UF_DOC_FK,",
		    "    TTMP_LOTE,",
		    "    TTMP_DATA_FABRICACAO,",
		    "    TTMP_DATA_VENCIMENTO,",
		    "    TTMP_GRUPO_MERCADORIA,",
		    "    TTMP_GRUPO_NOME,",
		    "    TTMP_MOTIVO_BLOQUEIO,",
		    "    TTMP_PROFISSIONAL_LIBERAL_FKN,",
		    "    TTMP_DELIVERY_FKN,",
		    "    TTMP_MOTIVO_DELIVERY_FKN,",
		    "    TTMP_DATA_ENTREGAR_DELIVERY,",
		    "    TTMP_HORA_ENTREGAR_DELIVERY,",
		    "    TTMP_SERVICO,",
		    "    TTMP_PERC_ISS,",
		    "    TTMP_VALOR_ISS,",
		    "    TTMP_CLASSIFICACAO_FISCAL_CLIEN,",
		    "    TTMP_UF_CLIENTE,",
		    "    TTMP_BASE_ICMS_NORM,",
		    "    TTMP_VALOR_REDUCAO_BASE_ICMS,",
		    "    TTMP_VALOR_BASE_RETIDO,",
		    "    TTMP_VALOR_IPI,",
		    "    TTMP_CREDIARIO_ALTERADO,",
		    "    TTMP_RECALCULA,",
		    "    TTMP_NUMERO_DAV,",
		    "    TTMP_ASSINATURA,",
		    "    CASE",
		    "      WHEN TTMP_PRECO_ORIGINAL-TTMP_VALOR_LIQUIDO_ITEM < 0 THEN 0",
		    "    ELSE",
		    "      TRUNC(TTMP_PRECO_ORIGINAL-TTMP_VALOR_LIQUIDO_ITEM,2)",
		    "    END AS TTMP_DESCONTO_GERAL",
		    "FROM",
		    "    TTMP_FAT_CAIXA_VAREJO_CAN C",
		    "WHERE",
		    "    TTMP_UNIDADE_FK_PK = ? AND",
		    "    TTMP_PEDIDO = ? AND",
			"    TTMP_SITUACAO = 'A'",
		    "ORDER BY",
		    "    TTMP_SEQUENCIA_ITEM_PK");
	
	private final Logger logger = LogManager.getLogger(PDVItemsDAO.class.getName());

	/**
	 * Shared with the caller, which owns its lifecycle and transaction settings.
	 */
	private final Connection con;
	
	public PDVItemsDAO(Connection con) {
		this.con = con;
	}

	/**
	 * Placeholder 1 takes the unit and placeholder 2 the order; swapping them makes the filter
	 * match nothing rather than fail. An order with no active rows yields an empty collection, not
	 * null.
	 */
	public Collection<OrderItem> getItemsFromPDVOrder(String orderUnit, String orderID) throws Exception {
		logger.debug("Consultando os itens do pedido " + orderID + " no Firebird");
		try (PreparedStatement ps = con.prepareStatement(QUERY_ITEMS);) {
			ps.setString(1, orderUnit);
			ps.setString(2, orderID);
			ResultSet rawPDVItems = ps.executeQuery();
			
			// The result set is fully consumed inside the try, because closing the
			// PreparedStatement also closes its ResultSet under JDBC; returning the ResultSet
			// itself would hand back a closed cursor.
			return createListOfPDVItems(rawPDVItems);
		}
	}

	/**
	 * Items keep the row order of the query, that is ascending TTMP_SEQUENCIA_ITEM_PK; with no
	 * rows the loop never runs and the list stays empty.
	 */
	private Collection<OrderItem> createListOfPDVItems(ResultSet rawPDVItems) throws Exception {
		Collection<OrderItem> listPDVItems = new ArrayList<OrderItem>();
		
		while (rawPDVItems.next()) {
			OrderItem orderItem = mapPDVItem(rawPDVItems);
			listPDVItems.add(orderItem);
		}
		
		return listPDVItems;		
	}

	/**
	 * Columns are read by label, so quantity and price come from the query's aliases, and the
	 * price is the discounted CASE value rather than the raw column. getFloat returns 0 for SQL
	 * NULL, so a missing quantity or price becomes 0 instead of an error.
	 */
	private OrderItem mapPDVItem(ResultSet rawPDVItem) throws Exception {
		return new OrderItem(
				rawPDVItem.getString("TTMP_UNIDADE_FK_PK"), 
				rawPDVItem.getString("TTMP_CODIGO_PRI_FK_PK"), 
				rawPDVItem.getString("TTMP_CODIGO_SEC_FK_PK"), 
				rawPDVItem.getFloat("TTMP_QTDE_PEDIDA"),
				rawPDVItem.getFloat("TTMP_PRECO_VENDA"));
	}

}
