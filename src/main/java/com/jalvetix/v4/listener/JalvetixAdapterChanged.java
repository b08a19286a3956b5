/*
 * Single no-argument callback, onChanged, signalling that an adapter changed.
 */
package com.jalvetix.v4.listener;

public interface JalvetixAdapterChanged {
	public abstract void onChanged();
}
