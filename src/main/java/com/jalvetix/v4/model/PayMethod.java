/*
 * Holds a deal's payment method as text fields. isHosted, isFree and minimalPrice are not
 * converted here, and identity rests on code alone.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * A payment method a deal accepts (getAvailablePaymentMethods). Two methods are equal when their
 * code is: the checkout finds a method in a deal's list with a probe that holds only the code.
 */
public class PayMethod implements Serializable {

	private String id;
	private String code;
	private String ccTypes;
	private String title;
	private String minimalPrice;
	private String isHosted;
	private String isFree;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCcTypes() {
		return ccTypes;
	}

	public void setCcTypes(String ccTypes) {
		this.ccTypes = ccTypes;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMinimalPrice() {
		return minimalPrice;
	}

	public void setMinimalPrice(String minimalPrice) {
		this.minimalPrice = minimalPrice;
	}

	public String getIsHosted() {
		return isHosted;
	}

	public void setIsHosted(String isHosted) {
		this.isHosted = isHosted;
	}

	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	@Override
	public boolean equals(Object object) {
		// A null or non-PayMethod argument gives false. id, title and the other fields are
		// ignored, and two methods that both lack a code count as equal.
		if (!(object instanceof PayMethod)) {
			return false;
		}
		String otherCode = ((PayMethod) object).getCode();
		return code == null ? otherCode == null : code.equals(otherCode);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal codes hash alike and a null code hashes to 0, so HashSet and
		// HashMap lookups agree with List.indexOf.
		return code == null ? 0 : code.hashCode();
	}
}
