// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSSize: a size value.
package com.apple.cocoa.foundation;

public class NSSize {
	private float _width, _height;

	public NSSize(float width, float height) {
		_width = width;
		_height = height;
	}

	public float width() {
		return _width;
	}

	public float height() {
		return _height;
	}
}
