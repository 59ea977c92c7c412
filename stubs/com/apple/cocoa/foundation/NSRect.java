// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSRect: a rectangle value (origin x, y and size width, height).
package com.apple.cocoa.foundation;

public class NSRect {
	private float _x, _y, _width, _height;

	public NSRect(float x, float y, float width, float height) {
		_x = x;
		_y = y;
		_width = width;
		_height = height;
	}

	public float x() {
		return _x;
	}

	public float y() {
		return _y;
	}

	public float width() {
		return _width;
	}

	public float height() {
		return _height;
	}
}
