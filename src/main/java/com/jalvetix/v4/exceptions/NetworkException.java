package com.jalvetix.v4.exceptions;

import com.jalvetix.v4.webservice.JalvetixConfig;

/**
 * Prints the wrapped exception's stack trace only when debugging is enabled.
 */
public class NetworkException extends Exception {

	/**
	 * The serial Version Id
	 */
	private static final long serialVersionUID = -1368471082402708815L;

	/**
	 * No message or cause is kept. The wrapped exception is only printed, and only in debug mode.
	 */
	public NetworkException(Exception e) {
		super();
		this.printStackTrace(e);
	}

	public void printStackTrace(Exception e) {
		if (JalvetixConfig.getInstance().getDEBUG_ENABLED()) {
			e.printStackTrace();
		}
	}

}
