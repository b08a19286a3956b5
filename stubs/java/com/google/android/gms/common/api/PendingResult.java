// Stand-in for Google Play services common API: a result that may still be coming.
package com.google.android.gms.common.api;

public interface PendingResult<R> {

	/** Blocks until the result is there and returns it. */
	R await();
}
