// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSAttributedString: plain text with attribute runs (each run: a range and a dictionary, e.g. NSLink).
package com.apple.cocoa.foundation;

import java.util.Vector;

public class NSAttributedString extends NSObject {
	StringBuffer text = new StringBuffer();
	Vector runs = new Vector(); // Object[] { NSRange, NSDictionary }

	public NSAttributedString() {
	}

	public NSAttributedString(String string) {
		text.append(string);
	}

	public String string() {
		return text.toString();
	}
}
