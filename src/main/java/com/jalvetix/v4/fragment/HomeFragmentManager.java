/*
 * Hands out one Fragment stack through a static instance tied to a single HomeActivity.
 * getInstance compares the stored activity by identity and replaces the whole manager when another
 * activity asks. getHomeFragmentStack returns the live stack, so callers push and pop on it
 * directly.
 */
package com.jalvetix.v4.fragment;

import android.support.v4.app.Fragment;

import com.jalvetix.jalvetix.HomeActivity;

import java.util.Stack;

/**
 * Back stack of the fragments HomeActivity has shown in its content frame. One stack per
 * HomeActivity: a new HomeActivity starts with an empty one.
 */
public class HomeFragmentManager {

	private static HomeFragmentManager instance;

	private HomeActivity activity;
	private Stack<Fragment> homeFragmentStack = new Stack<Fragment>();

	private HomeFragmentManager(HomeActivity activity) {
		this.activity = activity;
	}

	public static HomeFragmentManager getInstance(HomeActivity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new HomeFragmentManager(activity);
		}
		return instance;
	}

	public Stack<Fragment> getHomeFragmentStack() {
		return homeFragmentStack;
	}
}
