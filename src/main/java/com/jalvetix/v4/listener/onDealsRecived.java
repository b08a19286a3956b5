package com.jalvetix.v4.listener;

/**
 * Type of JalvetixConfig.dealsRecived; no method is called on it.
 */
public interface onDealsRecived {
}
