// Stand-in for the Facebook SDK 3.x old API: the client object (nothing here uses it further).
package com.facebook.android;

import android.os.Bundle;

public class Facebook {

	public Facebook(String appId) {
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
