/*
 * No-argument callback, onChanged, raised for a location change, carrying no data.
 */
package com.jalvetix.v4.listener;

public interface JalvetixLocationChanged {
    public abstract void onChanged();
}
