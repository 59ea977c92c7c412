// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSCell: the button states.
package com.apple.cocoa.application;

public class NSCell {
	public static final int OffState = 0;
	public static final int OnState = 1;
}
