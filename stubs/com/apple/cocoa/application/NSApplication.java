// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSApplication: the main run loop (a queue of work served by run() and runModalForWindow), sheets and the nib loader.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NSApplication extends NSObject {
	private static NSApplication _sharedApplication = new NSApplication();
	private static final Runnable _WAKE_UP = new Runnable() { public void run() {} };
	private LinkedBlockingQueue _queue = new LinkedBlockingQueue();
	private AtomicBoolean _stopped = new AtomicBoolean();
	private Vector _modalSessions = new Vector(); // AtomicBoolean "stopped" of each running modal loop, innermost last

	public static NSApplication sharedApplication() {
		return _sharedApplication;
	}

	public static double appkitVersionNumber() {
		return 824.0;
	}

	// Stand-in only: queues work for the main run loop; may be called from any thread.
	public void performOnMainThread(Runnable work) {
		_queue.add(work);
	}

	// Serves the queue on the calling thread until stop is called.
	public void run() {
		serve(_stopped);
		_stopped.set(false);
	}

	public void stop(Object sender) {
		_stopped.set(true);
		_queue.add(_WAKE_UP);
	}

	// Shows the window and serves the queue until stopModal; may be nested, stopModal ends the innermost.
	public void runModalForWindow(NSWindow window) {
		AtomicBoolean stopped = new AtomicBoolean();
		_modalSessions.addElement(stopped);
		window.makeKeyAndOrderFront(null);
		try {
			serve(stopped);
		} finally {
			_modalSessions.removeElement(stopped);
		}
	}

	public void stopModal() {
		synchronized (_modalSessions) {
			if (!_modalSessions.isEmpty()) ((AtomicBoolean)_modalSessions.lastElement()).set(true);
		}
		_queue.add(_WAKE_UP);
	}

	// A task that throws has its stack trace printed; the loop goes on.
	private void serve(AtomicBoolean stopped) {
		while (!stopped.get()) {
			Runnable work;
			try {
				work = (Runnable)_queue.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			try {
				work.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	// The sheet is shown over docWindow until endSheet; the callers run it modally themselves.
	public void beginSheet(NSWindow sheet, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector, Object contextInfo) {
		sheet.makeKeyAndOrderFront(null);
	}

	public void endSheet(NSWindow sheet) {
		sheet.orderOut(null);
	}

	/* The nib loader. A nib is the stand-in's own plain text format (file <name>.nib found by
	   bundle.pathForResource(name, "nib")):
	   UTF-8 text, one statement per line; blank lines and lines whose first non-blank char is # are ignored.
	   Tokens are separated by whitespace; TEXT is the rest of the line after the previous token and one
	   separating space (may contain spaces; may be empty).
	     object ID CLASS          create an instance of CLASS with its no-argument constructor (a view that the nib
	                              gives a frame and whose class declares a constructor taking an NSRect is created
	                              with that frame, as Cocoa does). CLASS is a simple name looked up in
	                              com.apple.cocoa.application, then com.apple.cocoa.foundation, then the default
	                              package; or a fully qualified name. The id "owner" is predefined: the owner object.
	     outlet ID FIELD TARGET   set field FIELD (public, package-private or private, declared in the object's class or
	                              a superclass) of object ID to object TARGET.
	     frame ID X Y W H         ID.setFrame(new NSRect(X, Y, W, H))       (numbers are floats)
	     string ID TEXT           ID.setStringValue(TEXT)                   (text fields)
	     title ID TEXT            ID.setTitle(TEXT)                         (buttons, boxes, windows, panels)
	     tag ID N                 ID.setTag(N)                              (controls)
	     item ID TEXT             ID.addItem(TEXT)                          (pop-up buttons)
	     add PARENT CHILD         PARENT.addSubview(CHILD)                  (views)
	     content WINDOW VIEW      WINDOW.setContentView(VIEW)               (windows and panels)
	     delegate WINDOW TARGET   WINDOW.setDelegate(TARGET)
	     action ID TARGET METHOD  ID.setTarget(TARGET); ID.setAction(new NSSelector(METHOD, new Class[]{Object.class})):
	                              a click (performClick(sender)) sends METHOD(sender) to TARGET
	   After all statements, awakeFromNib() is sent to every object created by the nib that has a public
	   no-argument awakeFromNib method, in creation order (never to the owner).
	   Unknown statement, class, field or id -> an exception naming the line. */
	public static boolean loadNibFromBundle(NSBundle bundle, String nibName, Object owner) {
		String path = bundle.pathForResource(nibName, "nib");
		if (path == null) throw new IllegalArgumentException("No " + nibName + ".nib in " + bundle.bundlePath());
		List lines;
		try {
			lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Hashtable objects = new Hashtable();
		if (owner != null) objects.put("owner", owner);
		Hashtable frames = new Hashtable();
		Vector created = new Vector();
		for (int pass = 0; pass < 2; pass++) {
			for (int n = 0; n < lines.size(); n++) {
				String line = (String)lines.get(n);
				String[] t = line.trim().split("\\s+");
				if (t[0].length() == 0 || t[0].startsWith("#")) continue;
				try {
					if (pass == 0) {
						if (t[0].equals("frame")) frames.put(t[1], new NSRect(Float.parseFloat(t[2]),
							Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5])));
					} else if (t[0].equals("object")) {
						Object o = create(nibClass(t[2]), (NSRect)frames.get(t[1]));
						objects.put(t[1], o);
						created.addElement(o);
					} else {
						statement(t, line, objects, frames);
					}
				} catch (Exception e) {
					throw new IllegalArgumentException(path + " line " + (n + 1) + ": " + line.trim() + ": " + e, e);
				}
			}
		}
		for (int i = 0; i < created.size(); i++) {
			Object o = created.elementAt(i);
			try {
				Method awake = o.getClass().getMethod("awakeFromNib");
				awake.setAccessible(true);
				awake.invoke(o);
			} catch (NoSuchMethodException e) {
				// nothing to awake
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("awakeFromNib of " + o.getClass().getName() + ": " + e.getCause(), e.getCause());
			}
		}
		return true;
	}

	private static void statement(String[] t, String line, Hashtable objects, Hashtable frames) throws Exception {
		Object o = nibObject(objects, t[1]);
		if (t[0].equals("outlet")) {
			Field field = null;
			for (Class c = o.getClass(); c != null && field == null; c = c.getSuperclass()) {
				try {
					field = c.getDeclaredField(t[2]);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			if (field == null) throw new NoSuchFieldException(t[2]);
			field.setAccessible(true);
			field.set(o, nibObject(objects, t[3]));
		} else if (t[0].equals("frame")) {
			if (o instanceof NSWindow) ((NSWindow)o).setFrame((NSRect)frames.get(t[1]), false, false);
			else ((NSView)o).setFrame((NSRect)frames.get(t[1]));
		} else if (t[0].equals("string")) {
			((NSControl)o).setStringValue(text(line, 2));
		} else if (t[0].equals("title")) {
			o.getClass().getMethod("setTitle", String.class).invoke(o, text(line, 2));
		} else if (t[0].equals("tag")) {
			((NSControl)o).setTag(Integer.parseInt(t[2]));
		} else if (t[0].equals("item")) {
			((NSPopUpButton)o).addItem(text(line, 2));
		} else if (t[0].equals("add")) {
			((NSView)o).addSubview((NSView)nibObject(objects, t[2]));
		} else if (t[0].equals("content")) {
			((NSWindow)o).setContentView((NSView)nibObject(objects, t[2]));
		} else if (t[0].equals("delegate")) {
			((NSWindow)o).setDelegate(nibObject(objects, t[2]));
		} else if (t[0].equals("action")) {
			((NSControl)o).setTarget(nibObject(objects, t[2]));
			((NSControl)o).setAction(new NSSelector(t[3], new Class[] { Object.class }));
		} else {
			throw new IllegalArgumentException("unknown statement " + t[0]);
		}
	}

	private static Object nibObject(Hashtable objects, String id) {
		Object o = objects.get(id);
		if (o == null) throw new IllegalArgumentException("unknown id " + id);
		return o;
	}

	private static Class nibClass(String name) throws ClassNotFoundException {
		if (name.indexOf('.') >= 0) return Class.forName(name);
		String[] packages = { "com.apple.cocoa.application.", "com.apple.cocoa.foundation.", "" };
		for (int i = 0; i < packages.length; i++) {
			try {
				return Class.forName(packages[i] + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name);
	}

	private static Object create(Class c, NSRect frame) throws Exception {
		if (frame != null && NSView.class.isAssignableFrom(c)) {
			try {
				return c.getDeclaredConstructor(NSRect.class).newInstance(frame);
			} catch (NoSuchMethodException e) {
				// created plainly, framed by its frame statement
			}
		}
		java.lang.reflect.Constructor constructor = c.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	// The rest of the line after the first tokens and one separating character.
	private static String text(String line, int tokens) {
		int i = 0;
		for (int k = 0; k < tokens; k++) {
			while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
			while (i < line.length() && !Character.isWhitespace(line.charAt(i))) i++;
		}
		return i < line.length() ? line.substring(i + 1) : "";
	}
}
