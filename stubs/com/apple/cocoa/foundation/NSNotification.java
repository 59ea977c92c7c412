// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSNotification: a posted notification (name, object, userInfo).
package com.apple.cocoa.foundation;

public class NSNotification extends NSObject {
	private String _name;
	private Object _object;
	private NSDictionary _userInfo;

	NSNotification(String name, Object object, NSDictionary userInfo) {
		_name = name;
		_object = object;
		_userInfo = userInfo;
	}

	public String name() {
		return _name;
	}

	public Object object() {
		return _object;
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}
}
