/*
 * Exception for API failures, built from an ErrorModel, another exception, or both. The
 * printStackTrace(Exception) overload prints the given exception only when JalvetixConfig has
 * debugging enabled, while the ErrorModel-only constructor calls the inherited no-argument
 * printStackTrace, which has no such check.
 */
package com.jalvetix.v4.exceptions;

import com.jalvetix.v4.model.ErrorModel;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class GrpApiException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the ErrorModel-only constructor; the other two constructors leave it null.
	 */
	public ErrorModel er;

	public GrpApiException(Exception e){
		this.printStackTrace(e);
	}
	public GrpApiException(ErrorModel er) {
		super(er.getMessage());
		this.er = er;
		this.printStackTrace();
	}

	public GrpApiException(ErrorModel er, Exception e) {
		// The exception message here is the error code, not the error's message text, and er is
		// not stored.
		super(er.getCode());
		this.printStackTrace(e);
	}

	private int getMessageFromError(ErrorModel er) {
		return JalvetixConfig.getInstance().getContext().getResources().getIdentifier(er.getCode(), "string", "com.jalvetix.jalvetix");
	}
	public void printStackTrace(Exception e) {
		if (JalvetixConfig.getInstance().getDEBUG_ENABLED()){
			e.printStackTrace();
		}
		
	}
}
