// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSPoint: a point value.
package com.apple.cocoa.foundation;

public class NSPoint {
	private float _x, _y;

	public NSPoint(float x, float y) {
		_x = x;
		_y = y;
	}

	public float x() {
		return _x;
	}

	public float y() {
		return _y;
	}
}
