/*
 * Callback reporting the loaded categories on success, or the exception on failure.
 */
package com.jalvetix.v4.utils;

import com.jalvetix.v4.model.Category;

import java.util.List;

public interface GrpDirectorioCallBack {

	public void onSucces(List<Category> CatList);
	
	public void onError(Exception e);
}
