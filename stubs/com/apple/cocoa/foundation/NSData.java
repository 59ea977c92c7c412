// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSData: bytes, given or read from a file.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class NSData extends NSObject {
	private byte[] _bytes;

	public NSData(byte[] bytes) {
		_bytes = (byte[])bytes.clone();
	}

	public NSData(File file) {
		try {
			_bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int length() {
		return _bytes.length;
	}

	public byte[] bytes(int location, int length) {
		byte[] result = new byte[length];
		System.arraycopy(_bytes, location, result, 0, length);
		return result;
	}
}
