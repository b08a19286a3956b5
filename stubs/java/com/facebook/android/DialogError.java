// Stand-in for the Facebook SDK 3.x old API: a dialog failure (never raised here).
package com.facebook.android;

public class DialogError extends Throwable {
}
