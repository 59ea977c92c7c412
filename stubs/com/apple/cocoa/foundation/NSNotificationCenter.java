// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSNotificationCenter: postNotification calls, on the posting thread, the selector of each observer
// registered for that name (null: any) and object (null: any) with the NSNotification.
package com.apple.cocoa.foundation;

import java.util.Vector;

public class NSNotificationCenter extends NSObject {
	private static NSNotificationCenter _defaultCenter = new NSNotificationCenter();
	private Vector _observers = new Vector(); // Object[] { observer, selector, name, object }

	public static NSNotificationCenter defaultCenter() {
		return _defaultCenter;
	}

	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		_observers.addElement(new Object[] { observer, selector, name, object });
	}

	public void postNotification(String name, Object object, NSDictionary userInfo) {
		NSNotification notification = new NSNotification(name, object, userInfo);
		Object[] observers = _observers.toArray();
		for (int i = 0; i < observers.length; i++) {
			Object[] o = (Object[])observers[i];
			if ((o[2] == null || o[2].equals(name)) && (o[3] == null || o[3] == object)) {
				((NSSelector)o[1]).invoke(o[0], new Object[] { notification });
			}
		}
	}
}
