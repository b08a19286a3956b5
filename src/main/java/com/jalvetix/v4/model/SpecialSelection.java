/*
 * Holds name, image and action text, and works out the action type from the text's prefix on each
 * call instead of storing it. Any setAction therefore changes the type as well.
 */
package com.jalvetix.v4.model;

import java.io.Serializable;

/**
 * A home banner or side-menu option configured in the Tag Manager container. The action starts
 * with its type: "search:<text>", "attr:<category id>" or "url:<address>".
 */
public class SpecialSelection implements Serializable {

	public enum ActionType { kSearch, kAttribute, kUrl }

	private String name;
	private String img;
	private String action;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * The type named by the action's prefix, or null when the action has none of them.
	 */
	public ActionType getActionType() {
		// The prefix tests are case-sensitive: "search:x" gives kSearch but "Search:x" gives null.
		// Only the type is returned; cutting off the text after the colon is left to the caller.
		if (action == null) {
			return null;
		} else if (action.startsWith("search:")) {
			return ActionType.kSearch;
		} else if (action.startsWith("attr:")) {
			return ActionType.kAttribute;
		} else if (action.startsWith("url:")) {
			return ActionType.kUrl;
		}
		return null;
	}
}
