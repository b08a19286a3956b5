// Stand-in for the eMMa marketing SDK: tracking, in-app messages and push, with no effect.
package com.emma.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class eMMa {

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void setDebuggerOutput(boolean enabled) {
	}

	public static void continuePushSystem(Activity activity) {
	}

	public static void trackEvent(Context context, String eventToken) {
	}

	public static void trackExtraUserInfo(Context context, Map<String, String> info) {
	}

	public static void loginUserID(Context context, String userId, String email) {
	}

	public static void registerUserID(Context context, String userId, String email) {
	}

	public static void startOrder(Context context, String orderId, String customerId, float totalPrice,
			String currencyCode, String coupon, Map<String, String> extras) {
	}

	public static void addProduct(String productId, String name, int quantity, float price) {
	}

	public static void trackOrder(Context context) {
	}

	public static void checkForStrip(Activity activity) {
	}

	public static void checkForBanner(Activity activity) {
	}

	public static void checkForAdBall(Activity activity) {
	}

	public static void checkForWebview(Activity activity, String label) {
	}
}
