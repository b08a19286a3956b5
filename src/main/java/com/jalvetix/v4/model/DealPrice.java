/*
 * All three values stay null until Gson or a setter fills them. Nothing here converts them, so a
 * malformed number only fails where a caller parses it.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * The "prices" object of a deal in the deal list (read by Gson; field names are the JSON keys).
 * Values are numbers kept as text, parsed by the callers.
 */
public class DealPrice implements Serializable {

	private String price;
	private String specialPrice;
	/**
	 * Stored as given; it is not derived from price and specialPrice here.
	 */
	private String discount;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSpecialPrice() {
		return specialPrice;
	}

	public void setSpecialPrice(String specialPrice) {
		this.specialPrice = specialPrice;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}
}
