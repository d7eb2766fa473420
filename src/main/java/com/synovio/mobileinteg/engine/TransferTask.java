/*
 * Each timer run opens one connection from each factory, wraps them in DAOs and reads the pending
 * orders that match the configured payment types and period. Orders are then handled one at a
 * time. An order already present on the oraConnection side is only marked non-pending. Any other
 * order gets a new ERP id, and its header, delivery and item rows are inserted and committed as
 * one transaction. After that the integration procedure is called and the source order is marked
 * non-pending. Both connections are closed at the end of every run.
 */
package com.synovio.mobileinteg.engine;

import com.synovio.mobileinteg.config.ConfigFactory;
import com.synovio.mobileinteg.config.GlobalConfig;
import com.synovio.mobileinteg.data.Order;
import com.synovio.mobileinteg.data.OrderItem;
import com.synovio.mobileinteg.persistence.connections.FirebirdConnectionFactory;
import com.synovio.mobileinteg.persistence.connections.OracleConnectionFactory;
import com.synovio.mobileinteg.persistence.dao.ERPItemsDAO;
import com.synovio.mobileinteg.persistence.dao.ERPOrdersDAO;
import com.synovio.mobileinteg.persistence.dao.PDVItemsDAO;
import com.synovio.mobileinteg.persistence.dao.PDVOrdersDAO;

import java.sql.Connection;
import java.util.Collection;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
	* Tarefa encarregada de transferir os pedidos do PDV
	* para a base de dados do sistema ERP
	*/
public class TransferTask extends TimerTask {

	private final Logger logger = LogManager.getLogger(TransferTask.class.getName());
	private final GlobalConfig config = ConfigFactory.getGlobalConfig();
	private final FirebirdConnectionFactory fdbFactory = new FirebirdConnectionFactory();
	private final OracleConnectionFactory oraFactory = new OracleConnectionFactory();
	
	/**
	 * The connections and DAOs are replaced at the start of each run; the helper methods share
	 * them through these fields instead of taking parameters.
	 */
	private Connection fdbConnection, oraConnection;
	private PDVOrdersDAO pdvOrdersDAO;
	private ERPOrdersDAO erpOrdersDAO;
	private PDVItemsDAO pdvItemsDAO;
	private ERPItemsDAO erpItemsDAO;
	
	/**
	 * Both fields belong to the order being moved. setPDVOrder and setERPOrderID must run before
	 * the helpers that read them.
	 */
	private Order order;
	private String erpOrderID;
	
	@Override
	public void run() {
		
		logger.debug("A rotina de integração foi iniciada.");
		transferOrdersFromFdbToOra();
		logger.debug("Rotina de integração concluída.");
		
	}
	
	private void transferOrdersFromFdbToOra() {
		try {
			
			initializeConnections();
			initializeModels();
			Collection<Order> pdvOrders = getPendingOrdersFromFdb();
			transferOrdersToOra(pdvOrders);
			
		}catch(Exception e) {
			// Catching here keeps the Timer alive, since an exception escaping a TimerTask would
			// cancel the timer. An error outside tryTransferOrder's own catch skips the rest of
			// this run's orders until the next run.
			logger.error(e.toString(), e);
			logger.error("Rotina de integração interrompida.");
		}finally {
			closeConnections();
		}
	}
	
	private void initializeConnections() throws Exception {
		fdbConnection = fdbFactory.getConnection();
		// If this call fails, fdbConnection is already open and is still closed by the finally
		// block.
		oraConnection = oraFactory.getConnection();
	}
	
	private void initializeModels() {
		pdvOrdersDAO = new PDVOrdersDAO(fdbConnection);
		pdvItemsDAO  = new PDVItemsDAO(fdbConnection);
		erpOrdersDAO = new ERPOrdersDAO(oraConnection);
		erpItemsDAO  = new ERPItemsDAO(oraConnection);
	}
	
	private Collection<Order> getPendingOrdersFromFdb() throws Exception {
		return pdvOrdersDAO.getPendingPDVOrders(
			config.getPaymentTypes(), config.getPeriod()
		);
	}
	
	private void transferOrdersToOra(Collection<Order> orders) throws Exception {
		for(Order pOrder: orders) {
			setPDVOrder(pOrder);
			transferOrderToOra();
		}
	}
	
	/* TransferOrdersFromFdbToOra methods */
	private void setPDVOrder(Order order) {
		this.order = order;
	}
	
	private void transferOrderToOra() throws Exception {
		// The check uses the unit and order id, so an order inserted by an earlier run is not
		// inserted again; its pending flag is only cleared.
		if(hasBeenAlreadyTransferred()) {
			logger.debug("O pedido " + order.id + " já foi integrado.");
			updateOrderToNonPending();
		}else{
			tryTransferOrder();
		}
	}
	
	private boolean hasBeenAlreadyTransferred() throws Exception {
		return erpOrdersDAO.isERPOrderExists(order.unit, order.id);
	}
	
	private void updateOrderToNonPending() throws Exception {
		pdvOrdersDAO.updateOrderAsNonPending(order.id, order.unit);
	}
	
	private void tryTransferOrder() throws Exception {
		// The id is fetched before the try, so a failure here is not rolled back locally and ends
		// the whole run.
		setERPOrderID();
		try {
			initSecureTransfer();
			afterTransferProcedures();
		}catch(Exception e) {
			logger.error(e.getMessage());
			logger.error("Erro ao transmitir o pedido " + erpOrderID + ".");
			// A failure during the inserts leaves nothing committed, so the order stays pending
			// for a later run. A failure after the commit in initSecureTransfer keeps the inserted
			// rows, so the next run finds the order and only marks it non-pending.
			oraConnection.rollback();
		}finally {
			// Under JDBC, turning auto-commit back on commits any work left open since the earlier
			// commit, such as the procedure call.
			oraConnection.setAutoCommit(true);
		}
	}
	
	private void setERPOrderID() throws Exception {
		erpOrderID = erpOrdersDAO.getNextERPOrderID(order.unit);
	}
	
	private void initSecureTransfer() throws Exception {
		oraConnection.setAutoCommit(false);
		transferOrder();
		transferOrderItems();
		// This commit comes before afterTransferProcedures, so the procedure call runs in a new,
		// still uncommitted transaction.
		oraConnection.commit();
	}
	
	private void transferOrder() throws Exception {
		erpOrdersDAO.insertERPOrder(erpOrderID, order);
		erpOrdersDAO.insertERPDelivery(erpOrderID, order);
	}
	
	private void transferOrderItems() throws Exception {
		Collection<OrderItem> orderItems = pdvItemsDAO.getItemsFromPDVOrder(order.unit, order.id);
		// An order with no items is still committed, with only its header and delivery rows.
		for(OrderItem orderItem : orderItems) {
			erpItemsDAO.insertERPItem(erpOrderID, orderItem);
		}
	}
	
	private void afterTransferProcedures() throws Exception {
		erpOrdersDAO.callIntegrationOrdersProcedure(order);
		updateOrderToNonPending();
	}
	/* end */
	
	/**
	 * Runs after every run, also an interrupted one; a connection that was never opened is skipped.
	 */
	private void closeConnections() {
		try {
			if(fdbConnection != null) {
				fdbConnection.close();
			}
			if(oraConnection != null) {
				oraConnection.close();
			}
		}catch(Exception e) {
			logger.error(e.toString(), e);
		}
	}

}
