// Stand-in for the Facebook SDK 3.x: web dialogs, which need an open session (there never is one).
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	WebDialog(Context context) {
		super(context);
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	/** As in the real SDK, a builder refuses a session that is not open. */
	public abstract static class BuilderBase<C extends BuilderBase<?>> {

		private final Context context;

		BuilderBase(Context context, Session session) {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.context = context;
		}

		@SuppressWarnings("unchecked")
		public C setOnCompleteListener(OnCompleteListener listener) {
			// The listener is dropped and never called, unlike the real SDK, which calls it when
			// the dialog completes.
			return (C) this;
		}

		public WebDialog build() {
			return new WebDialog(context);
		}
	}

	public static class Builder extends BuilderBase<Builder> {

		public Builder(Context context, Session session, String action, Bundle parameters) {
			super(context, session);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session);
		}
	}
}
