/*
 * Holds every part of one address as nullable text, with plain getters and setters and no logic,
 * so one type serves both the login answer and the form fields. It is Serializable with no
 * declared serialVersionUID, so the JVM derives the id from the class shape. Adding, removing or
 * renaming a field therefore makes copies written before the change fail to read back.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * Billing, shipping or traveller address. Filled from the login response (WSManager) and
 * from the purchase forms.
 */
public class Address implements Serializable {

	/**
	 * Every field starts null, and each setter stores its argument as given, with no trimming,
	 * checks or defaults. Readers must cope with null for any part that was left out.
	 */
	private String name;
	private String lastName;
	/**
	 * address is separate from street, number, floor and door, and nothing here keeps them
	 * consistent, so each may be filled on its own.
	 */
	private String address;
	private String street;
	private String number;
	private String floor;
	private String door;
	private String additional;
	private String city;
	private String province;
	private String state;
	private String postCode;
	private String country;
	private String phone;
	private String mobile;
	private String personalId;
	/**
	 * Text like every other field; nothing here converts it to a boolean.
	 */
	private String noResident;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		this.floor = floor;
	}

	public String getDoor() {
		return door;
	}

	public void setDoor(String door) {
		this.door = door;
	}

	public String getAdditional() {
		return additional;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPersonalId() {
		return personalId;
	}

	public void setPersonalId(String personalId) {
		this.personalId = personalId;
	}

	public String getNoResident() {
		return noResident;
	}

	public void setNoResident(String noResident) {
		this.noResident = noResident;
	}
}
