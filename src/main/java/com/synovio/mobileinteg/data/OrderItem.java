/*
 * Holds one order line as immutable fields. The constructor copies the given price into price,
 * originalPrice and basePrice and sets discount to zero, so all three prices start out equal.
 */
package com.synovio.mobileinteg.data;

/**
	*  Classe que representa item do pedido
	*/
public class OrderItem {
	
	// Propriedades do item
	public final String unit;
	public final String primaryCode;
	public final String secondaryCode;
	public final float quantity;
	public final float price;
	public final float discount;
	public final float originalPrice;
	public final float basePrice;
	

	public OrderItem(String unit, String primaryCode, String secondaryCode, 
		float quantity, float price )
	{
		this.unit = unit;
		this.primaryCode = primaryCode;
		this.secondaryCode = secondaryCode;
		this.quantity = quantity;
		this.price = price;
		this.discount = 0;
		this.originalPrice = price;
		this.basePrice = price;
	}
	
	

}
