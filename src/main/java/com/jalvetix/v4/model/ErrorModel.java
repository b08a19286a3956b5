/*
 * Holds one error's code, type and two message variants, and builds the text to show from the
 * website id returned by JalvetixConfig for ctx. When message is null or empty, site "2" gets a
 * Spanish sentence and site "3" an Italian one, each quoting the code. Otherwise site "3" gets
 * itmessage and any other site gets message.
 */
package com.jalvetix.v4.model;

import android.content.Context;

import com.jalvetix.v4.webservice.JalvetixConfig;

public class ErrorModel {
	private String code;
	private String type;
	private String itmessage;		
	Context ctx;
	private String message;
	
	public ErrorModel(Context applicationContext){
		this.ctx = applicationContext;
	}
	public ErrorModel(String code, Context applicationContext) {
		this.code = code;
		this.ctx = applicationContext;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getItmessage() {
		return itmessage;
	}
	public void setItmessage(String itmessage) {
		this.itmessage = itmessage;
	}
	/**
	 * Example: code "500" with message "" on site "2" returns "Se ha producido un error (500)". On
	 * site "5" with a null message, neither branch matches, so this returns null.
	 */
	public String getMessage() {
		if (this.message == null){
			if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("2")){
				return "Se ha producido un error (" + this.code + ")";
			}
			else if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3")){
				return "Si è verificato un errore (" + this.code + ")";
			}
		}
		else if (this.message.equalsIgnoreCase("")){
			if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("2")){
				return "Se ha producido un error (" + this.code + ")";
			}
			else if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3")){
				return "Si è verificato un errore (" + this.code + ")";
			}				
		}
		if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3")){
			return this.itmessage;				
		}
		else{
			return this.message;
		}
	}
	public void setMessage(String message) {
		this.message = message;
	}	
	
	
}
