// Stand-in for the Facebook SDK 3.x: Graph API requests, which fail without an open session.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	/** No session is ever open, so the /me request fails at once: the callback gets no user. */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		if (callback != null) {
			// Synchronous here, unlike the SDK's asynchronous request.
			callback.onCompleted(null, new Response());
		}
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
