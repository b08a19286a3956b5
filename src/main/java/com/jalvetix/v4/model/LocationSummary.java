/*
 * flag is a primitive, so JSON without it leaves 0, which is none of the three documented values;
 * text may stay null.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * The "locationSummary" object of a deal in the deal list (read by Gson). flag: 1 = at a place,
 * 2 = home delivery, 3 = online; text is the line shown under the deal.
 */
public class LocationSummary implements Serializable {

	private int flag;
	private String text;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
