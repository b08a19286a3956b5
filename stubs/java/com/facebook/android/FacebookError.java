// Stand-in for the Facebook SDK 3.x old API: an error from Facebook (never raised here).
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
