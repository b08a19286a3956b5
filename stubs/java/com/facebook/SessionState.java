// Stand-in for the Facebook SDK 3.x: the states a session can be in here (none is open).
package com.facebook;

public enum SessionState {
	CLOSED_LOGIN_FAILED,
	CLOSED
}
