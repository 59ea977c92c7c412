// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSFileWrapper: a regular file's contents; writeToFile writes the bytes.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NSFileWrapper extends NSObject {
	private NSData _contents;

	public NSFileWrapper(NSData contents, boolean serialized) {
		_contents = contents;
	}

	public boolean writeToFile(String path, boolean atomically, boolean updateFilenames) {
		try {
			Files.write(Paths.get(path), _contents.bytes(0, _contents.length()));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
