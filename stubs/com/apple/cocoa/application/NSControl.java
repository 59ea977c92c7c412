// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSControl: string value (plain or attributed), tag, enabled state, target and action; performClick sends the action to the target.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSSelector;

public class NSControl extends NSView {
	private String _stringValue = "";
	private NSAttributedString _attributedStringValue;
	private int _tag;
	private boolean _enabled = true;
	private int _alignment;
	private Object _target;
	private NSSelector _action;

	public String stringValue() {
		return _stringValue;
	}

	public void setStringValue(String value) {
		_stringValue = value;
		_attributedStringValue = null;
	}

	public void setAttributedStringValue(NSAttributedString value) {
		_attributedStringValue = value;
		_stringValue = value.string();
	}

	public int tag() {
		return _tag;
	}

	public void setTag(int tag) {
		_tag = tag;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public void setAlignment(int alignment) {
		_alignment = alignment;
	}

	public void sizeToFit() { // no fonts, no text metrics: the frame stays as it is
	}

	public void setTarget(Object target) {
		_target = target;
	}

	public void setAction(NSSelector action) {
		_action = action;
	}

	// A click (as a user's; tests press buttons this way): an enabled, shown control sends its action to its target.
	public void performClick(Object sender) {
		if (_enabled && !hidden && _action != null && _target != null) {
			_action.invoke(_target, new Object[] { sender });
		}
	}
}
