// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSAutoreleasePool: Java frees its own objects, so a pool has nothing to free.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool {
	public static int push() {
		return 0;
	}

	public static void pop(int pool) {
	}
}
