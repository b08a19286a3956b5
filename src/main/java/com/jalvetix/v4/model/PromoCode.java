/*
 * Serializable holder for a promo code's name, validity dates, per-customer and per-voucher use
 * limits, discount and minimum purchase, plus an internal numeric id; it only stores values and
 * checks none of them.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;
import java.util.Date;

public class PromoCode implements Serializable{

	private String idname;
	private Date toDate;
	private Date fromDate;
	private int maxUsesCustomer;
	private int maxUsesVoucher;
	/**
	 * Discount and minimum purchase are boxed, so they stay null until set, while the use limits
	 * default to 0.
	 */
	private Double discount;
	private Double minPurchase;
	/**
	 * The capitalized field is read and written only through getInternalId and setInternalId.
	 */
	private long InternalId;

	public Date getToDate() {
		return toDate;
	}

	public long getInternalId() {
		return InternalId;
	}

	public void setInternalId(long internalId) {
		InternalId = internalId;
	}

	public String getIdname() {
		return idname;
	}

	public void setIdname(String idname) {
		this.idname = idname;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public int getMaxUsesCustomer() {
		return maxUsesCustomer;
	}

	public void setMaxUsesCustomer(int maxUsesCustomer) {
		this.maxUsesCustomer = maxUsesCustomer;
	}

	public int getMaxUsesVoucher() {
		return maxUsesVoucher;
	}

	public void setMaxUsesVoucher(int maxUsesVoucher) {
		this.maxUsesVoucher = maxUsesVoucher;
	}

	public Double getDiscount() {
		return discount;
	}

	public void setDiscount(Double discount) {
		this.discount = discount;
	}

	public Double getMinPurchase() {
		return minPurchase;
	}

	public void setMinPurchase(Double minPurchase) {
		this.minPurchase = minPurchase;
	}
}
