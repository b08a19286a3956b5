/*
 * Groups the customer's identifiers, names, mail and two addresses with the current Carro. Unlike
 * Address it is not Serializable, so a User cannot go whole into object streams or Intent extras.
 */
package com.jalvetix.v4.model;

/**
 * The signed-in customer, as the login answers it, with the purchase in progress (miCarro).
 */
public class User {

	/**
	 * memberId and id are separate values; neither is derived from the other here.
	 */
	private String memberId;
	private String id;
	private String name;
	private String lastName;
	private String mail;
	private String refererShortUrl;
	/**
	 * Text, not a Date; nothing here parses it.
	 */
	private String lastBuyDate;
	private Address billingAddress;
	private Address shippingAddress;
	/**
	 * Getters return the live Carro and Address objects, so changes made through them are seen by
	 * every holder of this User; setMiCarro(null) drops the purchase.
	 */
	private Carro miCarro;

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getRefererShortUrl() {
		return refererShortUrl;
	}

	public void setRefererShortUrl(String refererShortUrl) {
		this.refererShortUrl = refererShortUrl;
	}

	public String getLastBuyDate() {
		return lastBuyDate;
	}

	public void setLastBuyDate(String lastBuyDate) {
		this.lastBuyDate = lastBuyDate;
	}

	public Address getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public Carro getMiCarro() {
		return miCarro;
	}

	public void setMiCarro(Carro miCarro) {
		this.miCarro = miCarro;
	}
}
