/*
 * Callback given the new Store; JalvetixFragmentAdapter uses it to start a deal load.
 */
package com.jalvetix.v4.listener;

import com.jalvetix.v4.model.Store;

public interface JalvetixStoreListener {
	public abstract void onStoreChanged(Store newStore);
}
