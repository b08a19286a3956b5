// Stand-in for the bzutils helper library: screen unit conversion.
package com.bzutils;

import android.content.Context;

public class BZScreenHelper {

	/** Density-independent pixels to pixels, rounded. */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
