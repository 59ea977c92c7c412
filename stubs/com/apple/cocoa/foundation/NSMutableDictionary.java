// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSMutableDictionary: a dictionary that takes new keys and objects.
package com.apple.cocoa.foundation;

public class NSMutableDictionary extends NSDictionary {
	public void setObjectForKey(Object object, Object key) {
		table.put(key, object);
	}
}
