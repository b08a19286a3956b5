/*
 * Pairs the searched text with a Date. With no declared serialVersionUID, changing the fields
 * makes history files written earlier fail to read.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the search history, which is stored in a file with ObjectOutputStream.
 */
public class SearchText implements Serializable {

	private String key;
	private Date date;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
