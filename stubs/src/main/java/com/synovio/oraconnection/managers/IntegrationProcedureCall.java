/*
 * Stand-in for the ERP's integration procedures (pger_associa_cliente_vendedor,
 * pedi_afv_gera_pedidos, pedi_integracao_cli_tablet), which H2 can't run: only the
 * CallableStatement members that ERPOrdersDAO.callIntegrationOrdersProcedure calls.
 */
package com.synovio.oraconnection.managers;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

/**
 * On execute, releases (TPED_LIBERADO = 'S') the unreleased headers of the bound date (1) and
 * unit (2); when at least one was released, out parameter 5 becomes 'S' and 6 'OK', else both stay
 * null, as the ERP's block would leave them.
 */
final class IntegrationProcedureCall {

	private static final String RELEASE_ORDERS =
		"UPDATE TPED_EDI_PEDIDO_VENDA SET TPED_LIBERADO = 'S' "
		+ "WHERE TPED_LIBERADO = 'N' AND TPED_DATA_PEDIDO = ? AND TPED_UNIDADE_FK_PK = ?";

	private IntegrationProcedureCall() {
	}

	static CallableStatement create(Connection h2) {
		Map<Integer, Object> parameters = new HashMap<Integer, Object>();
		return (CallableStatement) Proxy.newProxyInstance(
			CallableStatement.class.getClassLoader(),
			new Class<?>[] { CallableStatement.class },
			(proxy, method, args) -> {
				switch(method.getName()) {
				case "setString":
					parameters.put((Integer) args[0], args[1]);
					return null;
				case "registerOutParameter":
				case "close":
					return null;
				case "execute":
					execute(h2, parameters);
					return false;
				case "getObject":
					return parameters.get((Integer) args[0]);
				default:
					throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	private static void execute(Connection h2, Map<Integer, Object> parameters) throws Exception {
		try(PreparedStatement ps = h2.prepareStatement(RELEASE_ORDERS)) {
			ps.setObject(1, parameters.get(1));
			ps.setObject(2, parameters.get(2));
			boolean released = ps.executeUpdate() > 0;
			parameters.put(5, released ? "S" : null);
			parameters.put(6, released ? "OK" : null);
		}
	}

}
