// Stand-in for the Facebook SDK 3.x: a Graph API user (the app reads nothing from it).
package com.facebook.model;

public interface GraphUser {
}
