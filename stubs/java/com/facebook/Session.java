// Stand-in for the Facebook SDK 3.x: there is no Facebook sign-in here, so no session ever opens.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * The active session is the one UiLifecycleHelper.onCreate leaves (closed) or the one a failed
 * openActiveSession leaves (closed after the failed login).
 */
public class Session {

	private static Session activeSession;

	private final SessionState state;

	Session(SessionState state) {
		this.state = state;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * The login cannot happen: the new active session ends CLOSED_LOGIN_FAILED and the callback
	 * hears so at once, with the reason.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(SessionState.CLOSED_LOGIN_FAILED);
		setActiveSession(session);
		if (callback != null) {
			callback.call(session, session.state, new FacebookException("Facebook login is not available"));
		}
		return session;
	}

	public boolean isOpened() {
		return false;
	}

	/** A session that never opened has no token. */
	public String getAccessToken() {
		return null;
	}

	/** No login activity is ever started, so no result belongs to the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
