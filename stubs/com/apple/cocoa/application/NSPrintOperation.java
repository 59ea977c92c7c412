// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSPrintOperation: runOperation writes one line "NSPrintOperation: print <text>" to standard output, the text being
// the string values of the view's text fields (the view and its subviews, in order; line breaks become spaces).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSPrintOperation extends NSObject {
	private NSView _view;

	private NSPrintOperation(NSView view) {
		_view = view;
	}

	public static NSPrintOperation printOperationWithView(NSView view) {
		return new NSPrintOperation(view);
	}

	/**
	 * Always true here, with no panel. In Cocoa a cancelled print panel gives false.
	 */
	public boolean runOperation() {
		StringBuffer text = new StringBuffer();
		appendText(_view, text);
		System.out.println("NSPrintOperation: print " + text.toString().replaceAll("\\s*[\\r\\n]\\s*", " ").trim());
		return true;
	}

	private static void appendText(NSView view, StringBuffer text) {
		if (view instanceof NSTextField) text.append(((NSTextField)view).stringValue()).append(' ');
		for (int i = 0; i < view.subviews.size(); i++) {
			appendText((NSView)view.subviews.elementAt(i), text);
		}
	}
}
