package com.jalvetix.v4.listener;

/**
 * Type of DealsList's onChangeCityListener; no method is called on it.
 */
public interface onChangedCity {
}
