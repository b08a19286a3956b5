/*
 * Keeps a voucher's identifiers, texts, amounts and validity window. getStartDate and getEndDate
 * turn a missing start, and the two text forms of expireDate, into Date values callers can
 * compare.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A customer's gift voucher (cheque), or a stored promo code shown as one. amount and
 * minPurchase are boxed because they are set both from double and from Double.
 */
public class Voucher implements Serializable {

	private String id;
	private String incrementid;
	private String code;
	private String name;
	private String description;
	private String status;
	private Double amount;
	private Double minPurchase;
	private String expireDate;
	private Date startDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIncrementid() {
		return incrementid;
	}

	public void setIncrementid(String incrementid) {
		this.incrementid = incrementid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getMinPurchase() {
		return minPurchase;
	}

	public void setMinPurchase(Double minPurchase) {
		this.minPurchase = minPurchase;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * Server vouchers carry no start date: they are valid from the moment they are issued, so no
	 * start limit applies.
	 */
	public Date getStartDate() {
		// With no start set, the epoch is returned, so any current time falls after it and a start
		// check never rejects the voucher.
		return startDate != null ? startDate : new Date(0);
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * Read from expireDate. Server vouchers hold it as "d/M/yyyy" and stay valid to the end of that
	 * day; promo codes from the device file hold Date.toString() text. Null when it does not parse.
	 */
	public Date getEndDate() {
		if (expireDate == null) {
			return null;
		}
		try {
			// A slash marks the server form. Text without one is taken as Date.toString() output,
			// whose day and month names are English, hence Locale.US.
			if (!expireDate.contains("/")) {
				return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(expireDate);
			}
			Calendar cal = Calendar.getInstance();
			// Parsed in the device's locale and time zone, which yields midnight at the start of
			// that day. The next lines move it to 23:59:59, with milliseconds still 0.
			cal.setTime(new SimpleDateFormat("d/M/yyyy").parse(expireDate));
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			return cal.getTime();
		} catch (ParseException e) {
			// A parse failure in either form gives null, the same as an absent expireDate, so
			// callers cannot tell the two apart.
			return null;
		}
	}
}
