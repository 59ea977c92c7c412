// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSSystem: the process environment.
package com.apple.cocoa.foundation;

import java.util.Iterator;
import java.util.Map;

public class NSSystem {
	public static NSDictionary environment() {
		NSMutableDictionary environment = new NSMutableDictionary();
		for (Iterator i = System.getenv().entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			environment.setObjectForKey(entry.getValue(), entry.getKey());
		}
		return environment;
	}
}
