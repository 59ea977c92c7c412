// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSPanel: a window used for sheets and alerts.
package com.apple.cocoa.application;

public class NSPanel extends NSWindow {
	public static final int OKButton = 1;
}
