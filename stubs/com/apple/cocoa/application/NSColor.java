// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSColor: named colours, one object per name.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSColor extends NSObject {
	private static final NSColor _controlText = new NSColor();
	private static final NSColor _disabledControlText = new NSColor();
	private static final NSColor _blue = new NSColor();

	private NSColor() {
	}

	public static NSColor controlTextColor() {
		return _controlText;
	}

	public static NSColor disabledControlTextColor() {
		return _disabledControlText;
	}

	public static NSColor blueColor() {
		return _blue;
	}
}
