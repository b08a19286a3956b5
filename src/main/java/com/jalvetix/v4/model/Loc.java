/*
 * Plain holder. latitude and longitude are primitives, so a point never given coordinates reads as
 * 0.0, 0.0 rather than null, while address may be null. Renaming a field changes the key Gson
 * writes and reads.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * A geographic point of a deal or coupon. The field names are also the JSON keys: Deal and Coupon
 * write entries with Gson and read back "latitude", "longitude" and "address".
 */
public class Loc implements Serializable {

	private double latitude;
	private double longitude;
	private String address;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
