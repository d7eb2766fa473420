/*
 * Writes one order line into the ERP item table over a connection that the caller supplies and
 * keeps. Each call prepares, binds and runs one INSERT, then closes the statement.
 */
package com.synovio.mobileinteg.persistence.dao;

import com.synovio.mobileinteg.data.OrderItem;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ERPItemsDAO {

	/**
	 * Column order must match the parameter indices 1 to 9 set in insertERPItem.
	 */
	private static final String INSERT_ERP_ITEM = String.join(System.getProperty("line.separator"),
			"INSERT INTO TPED_EDI_PEDIDO_VENDA_ITEM",
			"(TPED_UNIDADE_FK_PK, TPED_CODIGO_FK_PK, TPED_CODIGO_PRI_PK, TPED_CODIGO_SEC_PK, TPED_QTDE_PEDIDA,",
			" TPED_PRECO_VENDA, TPED_DESC_PERCENT, TPED_PRECO_ORIGINAL, TPED_PRECO_BASE)",
			"VALUES",
			"(?, ?, ?, ?, ?, ?, ?, ?, ?)");
	
	private final Logger logger = LogManager.getLogger(ERPItemsDAO.class.getName());
	
	private final Connection con;
	
	public ERPItemsDAO(Connection con) {

		this.con = con;
	}

	/**
	 * erpOrderID fills TPED_CODIGO_FK_PK. Together with the unit, this is the value the header row
	 * stores as TPED_CODIGO_PK, so it links the item to its order. Quantity, price, discount and
	 * the two reference prices are bound as floats, and the codes and unit as strings.
	 */
	public void insertERPItem(String erpOrderID, OrderItem orderItem) throws Exception {

		this.logger.debug("Inserindo o item " + orderItem.primaryCode + " no Oracle.");
		
		try (PreparedStatement ps = this.con.prepareStatement(INSERT_ERP_ITEM);) {
			
			ps.setString(1, orderItem.unit);
			ps.setString(2, erpOrderID);
			ps.setString(3, orderItem.primaryCode);
			ps.setString(4, orderItem.secondaryCode);
			ps.setFloat(5, orderItem.quantity);
			ps.setFloat(6, orderItem.price);
			ps.setFloat(7, orderItem.discount);
			ps.setFloat(8, orderItem.originalPrice);
			ps.setFloat(9, orderItem.basePrice);
			
			ps.executeUpdate();
		}
	}
}
