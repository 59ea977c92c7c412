// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSRange: a range of characters (location, length).
package com.apple.cocoa.foundation;

public class NSRange {
	int location, length;

	public NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}
}
