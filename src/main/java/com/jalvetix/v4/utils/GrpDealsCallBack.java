/*
 * Callback reporting the loaded deals on success, or the exception on failure.
 */
package com.jalvetix.v4.utils;

import com.jalvetix.v4.model.Deal;

import java.util.List;

public interface GrpDealsCallBack {
	public void onSucces(List<Deal> deals);
	
	public void onError(Exception e);
}
