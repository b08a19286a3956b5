/*
 * Holds one unvalidated text value; Serializable so lists of them fit in object streams.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * One e-mail address of a phone-book contact.
 */
public class Correo implements Serializable {

	private String correo;

	public String getCorreo() {
		return correo;
	}

	public void setCorreo(String correo) {
		this.correo = correo;
	}
}
