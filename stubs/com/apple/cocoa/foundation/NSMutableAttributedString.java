// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSMutableAttributedString: an attributed string that takes more text and attributes.
package com.apple.cocoa.foundation;

public class NSMutableAttributedString extends NSAttributedString {
	public NSMutableAttributedString() {
	}

	public NSMutableAttributedString(String string) {
		super(string);
	}

	public void appendAttributedString(NSAttributedString string) {
		int offset = text.length();
		for (int i = 0; i < string.runs.size(); i++) {
			Object[] run = (Object[])string.runs.elementAt(i);
			NSRange range = (NSRange)run[0];
			runs.addElement(new Object[] { new NSRange(range.location + offset, range.length), run[1] });
		}
		text.append(string.string());
	}

	public void addAttributesInRange(NSDictionary attributes, NSRange range) {
		runs.addElement(new Object[] { range, attributes });
	}
}
