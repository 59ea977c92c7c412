// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSSavePanel: headless; the user accepts the proposed file name, with the required file type, in the given
// directory (else the system property cocoa.saveDirectory, else the working directory). runModal answers OK (1).
package com.apple.cocoa.application;

import java.io.File;

public class NSSavePanel extends NSPanel {
	private String _requiredFileType;
	private String _filename;

	public static NSSavePanel savePanel() {
		return new NSSavePanel();
	}

	public void setRequiredFileType(String type) {
		_requiredFileType = type;
	}

	public int runModal() {
		return runModalInDirectory(null, null);
	}

	public int runModalInDirectory(String path, String name) {
		if (path == null) path = System.getProperty("cocoa.saveDirectory", System.getProperty("user.dir"));
		if (name == null) name = "Untitled";
		if (_requiredFileType != null && !name.endsWith("." + _requiredFileType)) name += "." + _requiredFileType;
		_filename = new File(path, name).getPath();
		return 1;
	}

	public String filename() {
		return _filename;
	}
}
