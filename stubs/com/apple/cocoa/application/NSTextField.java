// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSTextField: a control with a text colour.
package com.apple.cocoa.application;

public class NSTextField extends NSControl {
	private NSColor _textColor = NSColor.controlTextColor();

	public void setTextColor(NSColor color) {
		_textColor = color;
	}
}
