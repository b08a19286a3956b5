// Stand-in for the Facebook SDK 3.x: a Graph API response (the app reads nothing from it).
package com.facebook;

public class Response {

	Response() {
	}
}
