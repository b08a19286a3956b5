/*
 * Runs one web-service request on a background thread, chosen by callType, and reports the outcome
 * to a WebServiceResponseListener on the main thread. doInBackground calls the WSManager singleton
 * with the given params and context, and turns any failure into a JalvetixAppException kept in a
 * field. onPostExecute then passes on either the returned list or that stored error. For deal
 * requests, the list is first added to the shared DealsList before the listener receives it.
 */
package com.jalvetix.v4.webservice;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.LogGrp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class JalvetixObjectsAsyncTask extends AsyncTask<String, Void, ArrayList<?>>
{
	public static final int DIRECTORIO 		= 0;
	public static final int DEALS=1;
	public static final int COUPONS=2;
	public static final int STORES=3;
	public static final int PAYMETHODS=4;
	public static final int DEALS_DB = 5;
	public static final int CERCADEMI = 6;
	
	/**
	 * Picks which WSManager request doInBackground makes, by matching the constants above.
	 */
	private int callType;
	/**
	 * Set on the worker thread by doInBackground and read later by onPostExecute; it stays null
	 * when the request succeeds.
	 */
	private JalvetixAppException exception = null;

	private Store store;
	private WebServiceResponseListener listener;
	private Context ctx;
	
	public JalvetixObjectsAsyncTask(WebServiceResponseListener listener, int callType, Context ctx)
	{
		this.listener = listener;
		this.callType = callType;
		this.ctx = ctx;
	}
	
	@Override
	protected ArrayList<?> doInBackground(String... params) 
	{
		// Lowest priority so the request yields CPU to the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		ArrayList<?> result = null;
		
		try 
		{
			switch(callType) 
			{
				case DIRECTORIO:
					result = WSManager.getInstance().getDirectory(params[0],ctx);
					break;
				case STORES:
					result = WSManager.getInstance().getStores(params[0],ctx);
					break;
				case PAYMETHODS:
					// Needs at least two params; with fewer, the index error falls to the generic
					// catch and becomes UNKNOWN_EXCEPTION.
					result = WSManager.getInstance().getPayMethodsAvailable(params[0], params[1],ctx);	
					break;
				case CERCADEMI:
					result = WSManager.getInstance().getDealsAllStores(params[0], ctx);
					break;
			}
		}
		catch (NetworkException ce)
		{
			exception = new JalvetixAppException(JalvetixAppException.NETWORK_ERROR);
		}
		catch(GrpApiException geie)
		{
			// Only API errors keep the server's message; the other cases carry just a code.
			exception = new JalvetixAppException(geie.getMessage(),JalvetixAppException.API_ERROR);
		}
		catch(JSONException jsone)
		{
			exception = new JalvetixAppException(JalvetixAppException.PARSE_ERROR);
		}
		catch(Exception e) 
		{
			LogGrp.printStackTrace(e);
			exception = new JalvetixAppException(JalvetixAppException.UNKNOWN_EXCEPTION);
		}
		
		// Null on any failure, which onPostExecute uses to choose the error path.
		return result;
	}

	@Override
	protected void onPostExecute(ArrayList<?> res) 
	{
		// A null result with no recorded exception calls no listener method.
		if (res != null)
		{
			// Deal results are also cached in the shared deals list
			if(callType==DEALS|| callType==CERCADEMI)
			{
				DealsList.getInstance().addDeals((List) res);
			}
			
			if(listener!=null)
			{
				// Listener exceptions are caught and logged instead of propagating out of
				// onPostExecute.
				try {
					this.listener.getResponseObjects(res);
				}catch(Exception eio){
					LogGrp.printStackTrace(eio);				
				}
			}
		}
		else if (exception != null && listener != null)
			this.listener.errorReceived(exception);
	}

	@Override
	protected void onCancelled() 
	{
		// A cancelled AsyncTask skips onPostExecute, so this is the listener's only notice.
		if (listener != null)
			this.listener.taskCancelled();
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

}
