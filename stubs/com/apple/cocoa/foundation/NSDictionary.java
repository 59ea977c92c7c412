// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSDictionary: keys and objects, kept in a Hashtable.
package com.apple.cocoa.foundation;

import java.util.Enumeration;
import java.util.Hashtable;

public class NSDictionary extends NSObject {
	Hashtable table = new Hashtable();

	public Object objectForKey(Object key) {
		return table.get(key);
	}

	public int count() {
		return table.size();
	}

	public Enumeration keyEnumerator() {
		return table.keys();
	}

	public String toString() {
		return table.toString();
	}
}
