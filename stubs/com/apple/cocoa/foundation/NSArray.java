// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSArray: an array of objects.
package com.apple.cocoa.foundation;

public class NSArray extends NSObject {
	private Object[] _objects;

	public NSArray(Object[] objects) {
		_objects = (Object[])objects.clone();
	}

	public int count() {
		return _objects.length;
	}

	public Object objectAtIndex(int index) {
		return _objects[index];
	}
}
