package com.jaldetec.customers.model;

/**
 * A product in the cart; the field names are the keys the server reads from the Gson-encoded list.
 */
public class Product {
	private String product_id;
	private String product_price;
	private String product_qty;

	public Product(String product_id, String product_price, String product_qty) {
		this.product_id = product_id;
		this.product_price = product_price;
		this.product_qty = product_qty;
	}

	public String getProduct_id() {
		return product_id;
	}

	public String getProduct_price() {
		return product_price;
	}

	public String getProduct_qty() {
		return product_qty;
	}

	public void setProduct_qty(String product_qty) {
		this.product_qty = product_qty;
	}
}
