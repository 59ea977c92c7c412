// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSBundle: a folder. The main bundle is the folder named by the system property cocoa.mainBundle,
// else the working directory. pathForResource looks for <bundle>/Resources/<name>.<type>, then <bundle>/<name>.<type>.
package com.apple.cocoa.foundation;

import java.io.File;

public class NSBundle extends NSObject {
	private String _path;

	private NSBundle(String path) {
		_path = path;
	}

	public static NSBundle mainBundle() {
		return new NSBundle(new File(System.getProperty("cocoa.mainBundle", System.getProperty("user.dir"))).getAbsolutePath());
	}

	public static NSBundle bundleWithPath(String path) { // null when there is no such folder; a null path throws
		if (!new File(path).isDirectory()) return null;
		return new NSBundle(path);
	}

	public String bundlePath() {
		return _path;
	}

	public String pathForResource(String name, String type) {
		String[] paths = { _path + "/Resources/" + name + "." + type, _path + "/" + name + "." + type };
		for (int i = 0; i < paths.length; i++) {
			if (new File(paths[i]).exists()) return paths[i];
		}
		return null;
	}

	public boolean load() { // the bundle's code is already on the class path
		return true;
	}
}
