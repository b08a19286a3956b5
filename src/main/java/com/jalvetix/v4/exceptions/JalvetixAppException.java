/*
 * Application-level exception that carries an integer type code taken from the constants below, so
 * callers can branch on getExceptionType instead of on the message. The single-argument
 * constructor derives a default message from that code, and the two-argument one accepts any
 * message with any code.
 */
package com.jalvetix.v4.exceptions;

public class JalvetixAppException extends Exception {

	public static final int UNKNOWN_EXCEPTION = -1;
	public static final int LOCATION_TIMEOUT = 0;
	public static final int NETWORK_ERROR = 1;
	public static final int PARSE_ERROR = 2;
	public static final int API_ERROR = 3;
	public static final int NULL_CONTEXT = 4;
	public static final int DEFAULT_STORE_NOTFOUND = 5;
	public static final int DEAL_NOT_FOUND = 6;
	/**
	 * Not checked against the constants, so any int, including unlisted ones, can be stored.
	 */
	private int exceptionType;



	public JalvetixAppException(int exceptionType) {
		this(defaultMessage(exceptionType), exceptionType);
	}

	/**
	 * Only LOCATION_TIMEOUT has a fixed Spanish text; every other code, known or not, gets a
	 * generic message ending in the number, e.g. NETWORK_ERROR yields "Error on APP CODE: 1".
	 */
	private static String defaultMessage(int exceptionType) {
		switch (exceptionType) {
			case LOCATION_TIMEOUT:
				return "Timeout obteniendo la localizaci\u00f3n";
			default:
				return "Error on APP CODE: " + exceptionType;
		}
	}

	public JalvetixAppException(String message, int exceptionType) {
		super(message);
		setExceptionType(exceptionType);
	}
	
	public int getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}



}
