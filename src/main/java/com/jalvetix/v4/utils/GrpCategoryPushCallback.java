/*
 * Callback that receives a pushed category's id and name.
 */
package com.jalvetix.v4.utils;

public interface GrpCategoryPushCallback {
	public void onPushCategory(String categoryId, String categoryName);
}
