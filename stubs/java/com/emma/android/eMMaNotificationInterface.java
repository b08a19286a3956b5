// Stand-in for the eMMa marketing SDK: receiver of push messages and tags (none arrive here).
package com.emma.android;

public interface eMMaNotificationInterface {

	void pushMessage(String message);

	void pushTag(String tag);
}
