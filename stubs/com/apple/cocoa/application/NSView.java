// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSView: a frame, a superview and subviews; it knows its window once it is a window's content view or inside one.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import java.util.Vector;

public class NSView extends NSObject {
	private NSRect _frame = new NSRect(0f, 0f, 0f, 0f);
	private NSView _superview;
	private String _toolTip;
	boolean hidden;
	NSWindow window; // set while this view is a window's content view
	Vector subviews = new Vector();

	public NSView() {
	}

	public NSView(NSRect frame) {
		_frame = frame;
	}

	public NSRect frame() {
		return _frame;
	}

	public NSRect bounds() {
		return new NSRect(0f, 0f, _frame.width(), _frame.height());
	}

	public void setFrame(NSRect frame) {
		_frame = frame;
	}

	public void setFrameOrigin(NSPoint origin) {
		_frame = new NSRect(origin.x(), origin.y(), _frame.width(), _frame.height());
	}

	public void addSubview(NSView view) {
		view.removeFromSuperview();
		subviews.addElement(view);
		view._superview = this;
	}

	public void removeFromSuperview() {
		if (_superview != null) _superview.subviews.removeElement(this);
		_superview = null;
	}

	public NSWindow window() {
		if (window != null) return window;
		return _superview != null ? _superview.window() : null;
	}

	public void setHidden(boolean flag) {
		hidden = flag;
	}

	public void setToolTip(String toolTip) {
		_toolTip = toolTip;
	}

	public void display() {
	}
}
