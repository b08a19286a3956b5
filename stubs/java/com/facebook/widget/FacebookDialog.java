// Stand-in for the Facebook SDK 3.x: native share dialogs, which need the Facebook app (absent here).
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;

public class FacebookDialog {

	private FacebookDialog() {
	}

	/** Always throws: the Facebook app that shows the dialog is not installed. */
	public PendingCall present() {
		throw new FacebookException("Unable to present the dialog: the Facebook app is not installed");
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setPicture(String picture) {
			// Picture and link are dropped; the SDK's builder keeps them for the share.
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static class PendingCall {

		private PendingCall() {
		}
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}
}
