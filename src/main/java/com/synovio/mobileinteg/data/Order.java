/*
 * Holds one sales order as immutable public fields that callers read directly. The constructor
 * copies the values it is given, sets a group of status and type codes to the same constants for
 * every order, and reformats the order date to day/month/year. It also stamps the current date and
 * time at construction and derives customerType from the length of the customer document.
 */
package com.synovio.mobileinteg.data;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Classe que representa um pedido de venda formatado conforme
 * as necessidades do sistema gerenciador e do gerador
 */
public class Order {
	
	/**
	 * The incoming date must start with text in this pattern (year-month-day
	 * hours:minutes:seconds.fraction) or construction fails.
	 */
	private static final String ORIGINAL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final String CURRENT_DATE_FORMAT  = "dd/MM/yyyy";
	private static final String CURRENT_TIME_FORMAT  = "HH:mm";
	
	// Propriedades do pedido
	public final String id;
	public final String unit;
	public final String vendor;
	public final String client;
	public final String salesCondition;
	public final String salesType;
	public final String chargeType;
	public final float discount;
	public final String observations;
	public final String status;
	public final String released;
	public final String inconsistencies;
	/**
	 * Holds the date already converted to CURRENT_DATE_FORMAT, not the raw input.
	 */
	public final String date;
	public final float value;
	public final String user;
	/**
	 * dateNow and timeNow record when the object was built, in the JVM's default time zone, not
	 * when the order was placed.
	 */
	public final String dateNow;
	public final String timeNow;
	public final String paymentType;
	public final float additionalDiscount;
	public final String movementType;
	public final String origin;
	public final String professional;
	
	
	// Informações do cliente
	public final String customerName;
	public final String customerEmail;
	public final String customerAddress;
	public final String customerBlock;
	public final String customerCodeFone;
	public final String customerPrefixFone;
	public final String customerFinalFone;
	public final String customerDocument;
	public final String customerType;
	public final String customerCepCode;
	
	// Informações de entrega
	public final String deliveryName;
	public final String deliveryAddress;
	public final String deliveryBlock;
	public final String deliveryDocument;
	public final String deliveryCep;
	public final String deliveryCodeFone; 
	public final String deliveryPrefixFone;
	public final String deliveryFinalFone;
	
	
	/**
	 * The first parameter, uuid, is stored as id. The constructor throws whatever formatOrderDate
	 * throws, so an order with a bad date is never built.
	 */
	public Order(
		String uuid, String unit, String vendor,
		String client, String salesCondition, float discount,
		String observations, String date, float value, 
		String professional,
		
		String customerName, String customerEmail,
		String customerAddress, String customerBlock,
		String customerCodeFone, String customerPrefixFone,
		String customerFinalFone, String customerDocument,
		String customerCepCode,
		
		String deliveryName, String deliveryAddress,
		String deliveryBlock, String deliveryDocument,
		String deliveryCep, String deliveryCodeFone,
		String deliveryPrefixFone, String deliveryFinalFone
	) throws Exception {
		this.id = uuid;
		this.unit = unit;
		this.vendor = vendor;
		this.client = client;
		this.salesCondition = salesCondition;
		// salesType, chargeType, status, released and inconsistencies are fixed here and not taken
		// from any parameter.
		this.salesType = "P";
		this.chargeType = "CA";
		this.discount = discount;
		this.observations = observations;
		this.status = "A";
		this.released = "N";
		this.inconsistencies = "N";
		// A string that does not match ORIGINAL_DATE_FORMAT throws ParseException and aborts
		// construction.
		this.date = formatOrderDate(date);
		this.value = value;
		// user, paymentType, additionalDiscount, movementType and origin are also the same
		// constants for every order.
		this.user = "999";
		this.dateNow = getCurrentDate();
		this.timeNow = getCurrentTime();
		this.paymentType = "DN";
		this.additionalDiscount = 0;
		this.movementType = "VM";
		this.origin = "###_LOJA_LIVRE_###";
		this.professional = professional;
		
		// Informações do cliente
		this.customerName = customerName;
		this.customerEmail = customerEmail;
		this.customerAddress = customerAddress;
		this.customerBlock = customerBlock;
		this.customerCodeFone = customerCodeFone;
		this.customerPrefixFone = customerPrefixFone;
		this.customerFinalFone = customerFinalFone;
		this.customerDocument = customerDocument;
		// Documents longer than 11 characters (CNPJ) give "J", 11 or fewer (CPF) give "F", null
		// gives "F".
		this.customerType = (customerDocument != null) ? 
			(customerDocument.length() > 11) ? "J" : "F" : "F";
		this.customerCepCode = customerCepCode;

		// Informações de entrega
		this. deliveryName = deliveryName;
		this. deliveryAddress = deliveryAddress;
		this. deliveryBlock = deliveryBlock;
		this. deliveryDocument = deliveryDocument;
		this. deliveryCep = deliveryCep;
		this. deliveryCodeFone = deliveryCodeFone; 
		this. deliveryPrefixFone = deliveryPrefixFone;
		this. deliveryFinalFone = deliveryFinalFone;
	}
	
	/* Private methods */
	
	private String formatOrderDate(String orderDate) throws Exception {
		
		// The parser is lenient by default, so an out-of-range part such as month 13 rolls over
		// into the next year instead of failing.
		SimpleDateFormat format = new SimpleDateFormat(ORIGINAL_DATE_FORMAT);
		// Parsing only needs a matching prefix; any text after the pattern is ignored.
		Date orderDateObject = format.parse(orderDate);
		// The same formatter is reused: applyPattern switches it to the output pattern, so the
		// time part of the input is dropped and only day/month/year remains.
		format.applyPattern(CURRENT_DATE_FORMAT);
		return format.format(orderDateObject);
		
	}
	
	private String getCurrentDate() {
		// A new formatter is built on every call, so no SimpleDateFormat instance is shared
		// between orders.
		return new SimpleDateFormat(CURRENT_DATE_FORMAT).format(new Date());
	}
	
	private String getCurrentTime() {
		return new SimpleDateFormat(CURRENT_TIME_FORMAT).format(new Date());
	}
	
}
