// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSProgressIndicator: a value up to a maximum (default 100) and whether it animates.
package com.apple.cocoa.application;

public class NSProgressIndicator extends NSView {
	private double _value;
	private double _maxValue = 100.0;
	private boolean _animating;

	public void startAnimation(Object sender) {
		_animating = true;
	}

	public void stopAnimation(Object sender) {
		_animating = false;
	}

	public void setDoubleValue(double value) {
		_value = value;
	}

	public void incrementBy(double delta) {
		_value += delta;
	}

	public double maxValue() {
		return _maxValue;
	}
}
