/*
 * Callbacks a background web-service task uses to report a result list, an error, or cancellation.
 */
package com.jalvetix.v4.webservice;

import com.jalvetix.v4.exceptions.JalvetixAppException;

import java.util.ArrayList;

public interface WebServiceResponseListener 
{
	public void errorReceived(JalvetixAppException gae);	
	public void taskCancelled();
	
	public void getResponseObjects(ArrayList<?> response);
}
