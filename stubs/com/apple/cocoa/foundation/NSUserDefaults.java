// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSUserDefaults: string values by domain and key, kept in a java.util.Properties XML file
// (system property cocoa.userDefaults, else ~/.cocoaUserDefaults.xml): read when first used, written by synchronize.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class NSUserDefaults extends NSObject {
	private static NSUserDefaults _standardUserDefaults;
	private Properties _values = new Properties();
	private File _file;

	private NSUserDefaults(File file) {
		_file = file;
		try (InputStream in = new FileInputStream(file)) {
			_values.loadFromXML(in);
		} catch (IOException e) {
			// nothing stored yet
		}
	}

	public static synchronized NSUserDefaults standardUserDefaults() {
		if (_standardUserDefaults == null) {
			String path = System.getProperty("cocoa.userDefaults");
			_standardUserDefaults = new NSUserDefaults(path != null ? new File(path)
				: new File(System.getProperty("user.home"), ".cocoaUserDefaults.xml"));
		}
		return _standardUserDefaults;
	}

	public Object objectForKeyInDomain(String key, String domain) {
		return _values.getProperty(domain + " " + key);
	}

	public void setObjectForKeyInDomain(Object value, String key, String domain) {
		_values.setProperty(domain + " " + key, (String)value);
	}

	public boolean synchronize() {
		try (OutputStream out = new FileOutputStream(_file)) {
			_values.storeToXML(out, "NSUserDefaults");
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
