// Stand-in for the Facebook SDK 3.x: ties the Facebook session to an activity.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Session state never changes after onCreate (nothing opens), so the status callback is never
 * called; no Facebook dialog can be presented, so no dialog result ever comes back.
 */
public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	/** Leaves an active session, closed, when there is none yet. */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			// Unlike here, the SDK's new session starts CREATED, or is restored from
			// savedInstanceState.
			Session.setActiveSession(new Session(SessionState.CLOSED));
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
