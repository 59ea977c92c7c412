// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSWindow: title, frame, content view, delegate and visibility (shown by makeKeyAndOrderFront, hidden by orderOut and close).
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;

public class NSWindow extends NSObject {
	private String _title = "";
	private NSRect _frame = new NSRect(0f, 0f, 0f, 0f);
	private NSView _contentView;
	private Object _delegate;
	private boolean _visible;

	public String title() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public NSRect frame() {
		return _frame;
	}

	public void setFrame(NSRect frame, boolean display, boolean animate) {
		_frame = frame;
	}

	public void center() { // there is no screen to center on
	}

	public void setContentView(NSView view) {
		if (_contentView != null) _contentView.window = null;
		_contentView = view;
		if (view != null) view.window = this;
	}

	public void setDelegate(Object delegate) {
		_delegate = delegate;
	}

	public void makeKeyAndOrderFront(Object sender) {
		_visible = true;
	}

	public void orderOut(Object sender) {
		_visible = false;
	}

	public void close() {
		_visible = false;
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setReleasedWhenClosed(boolean flag) { // Java frees the window itself
	}

	public boolean makeFirstResponder(NSView view) { // no keyboard focus to move
		return true;
	}

	public void display() {
	}

	public void setHasShadow(boolean flag) {
	}
}
