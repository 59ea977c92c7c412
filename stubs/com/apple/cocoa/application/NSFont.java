// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSFont: a font name and size.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSFont extends NSObject {
	private String _name;
	private float _size;

	private NSFont(String name, float size) {
		_name = name;
		_size = size;
	}

	public static NSFont fontWithNameAndSize(String name, float size) {
		return new NSFont(name, size);
	}
}
