// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSWorkspace: openURL writes the line "NSWorkspace: open <url>" to standard output instead of opening a browser.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.net.URL;

public class NSWorkspace extends NSObject {
	private static NSWorkspace _sharedWorkspace = new NSWorkspace();

	public static NSWorkspace sharedWorkspace() {
		return _sharedWorkspace;
	}

	public boolean openURL(URL url) {
		System.out.println("NSWorkspace: open " + url);
		return true;
	}
}
