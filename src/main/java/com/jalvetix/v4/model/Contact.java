/*
 * Carries one invitee's display data, a selection flag and the chosen mail. Equality rests on the
 * int identificador alone, so lists and hash sets treat two copies of the same phone-book row as
 * one contact.
 */
package com.jalvetix.v4.model;

import android.graphics.drawable.Drawable;

/**
 * A phone-book or Facebook contact to invite. identificador is the contact's row in the phone
 * book and identifies it: two Contact objects with the same identificador are equal.
 */
public class Contact {

	private String id;
	/**
	 * A primitive that starts at 0, so contacts never given one all equal each other and share
	 * hash 0. Changing it while the object sits in a HashSet or is a HashMap key makes it
	 * unreachable there.
	 */
	private int identificador;
	private String name;
	private String mail;
	private String mailSeleccionado;
	private boolean seleccionado;
	private String urlFoto;
	private Drawable dFoto;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIdentificador() {
		return identificador;
	}

	public void setIdentificador(int identificador) {
		this.identificador = identificador;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMailSeleccionado() {
		return mailSeleccionado;
	}

	public void setMailSeleccionado(String mailSeleccionado) {
		this.mailSeleccionado = mailSeleccionado;
	}

	public boolean isSeleccionado() {
		return seleccionado;
	}

	public void setSeleccionado(boolean seleccionado) {
		this.seleccionado = seleccionado;
	}

	public String getUrlFoto() {
		return urlFoto;
	}

	public void setUrlFoto(String urlFoto) {
		this.urlFoto = urlFoto;
	}

	public Drawable getdFoto() {
		return dFoto;
	}

	public void setdFoto(Drawable dFoto) {
		this.dFoto = dFoto;
	}

	@Override
	public boolean equals(Object object) {
		// id, name, mail and the other fields play no part; a null argument fails instanceof and
		// gives false.
		return object instanceof Contact && ((Contact) object).getIdentificador() == identificador;
	}

	@Override
	public int hashCode() {
		return identificador;
	}
}
