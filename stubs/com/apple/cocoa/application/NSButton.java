// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSButton: a control with a title (plain or attributed) and a state (NSCell.OnState / OffState).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;

public class NSButton extends NSControl {
	private String _title = "";
	private NSAttributedString _attributedTitle;
	private int _state = NSCell.OffState;

	public String title() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
		_attributedTitle = null;
	}

	public void setAttributedTitle(NSAttributedString title) {
		_attributedTitle = title;
		_title = title == null ? "" : title.string();
	}

	public int state() {
		return _state;
	}

	public void setState(int state) {
		_state = state;
	}
}
