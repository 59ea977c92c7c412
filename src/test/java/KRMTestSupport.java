import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSPopUpButton;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import jaltetro.convenienthttp.ConvenientHTTP;
import jaltetro.fwxmlobject.XMLObject;
import kartserver.KARTServerStandIn;

/////////////////////////////////////////////////////
// Test helper: the KART server stand-in, the module loaded
// through KagiModuleLoader and the nib, and the steps behind
// the signature check (see README, "Why a real run stops at
// the signature check").
/////////////////////////////////////////////////////
class KRMTestSupport {

	static final String PRODUCT = "<kagiProduct vendorID=\"VENDOR\" partNumber=\"PART\"/>";
	/**
	 * The cocoa.mainBundle system property must name the application bundle.
	 */
	static final String RESOURCES = System.getProperty("cocoa.mainBundle") + "/Contents/Frameworks/KRM.framework/Resources/";
	/**
	 * Shared by all tests; a test that stops it sets it to null so server() creates a new one.
	 */
	static KARTServerStandIn server;

	// The server answers at the port that KRMU.txt names.
	static synchronized KARTServerStandIn server() throws Exception {
		if (server == null) {
			server = new KARTServerStandIn(8086);
		}
		return server;
	}

	static KagiModuleLoader loader() {
		KagiModuleLoader loader = new KagiModuleLoader();
		loader.initializeWithSuppliedData(PRODUCT);
		return loader;
	}

	// Loads the nib; the real init runs until the signature check stops it.
	static KARTClientController invoke(KagiModuleLoader loader) throws Exception {
		loader.invokeUserInterface();
		// The controller is only reachable through the loader's private field.
		return (KARTClientController) get(loader, "_controller");
	}

	// The plain content that the signature check would have returned.
	static String plain(String resource) throws Exception {
		return new String(Files.readAllBytes(Paths.get(RESOURCES + resource + ".txt")), "UTF-8");
	}

	// Invokes the module, then takes the controller's own steps after the check,
	// in its order, up to the order form.
	static KARTClientController behindCheck(KagiModuleLoader loader) throws Exception {
		server();
		KARTClientController c = invoke(loader);
		// Undo what the stopped init left behind: the sent notification and the
		// language the basket recorded for the refused language file.
		set(c, "_notificationSent", Boolean.FALSE);
		set(c.translationBasket, "_currentLanguage", null);
		// initializeSupportingObjects, from the language file on
		KARTTextTranslator translator = new KARTTextTranslator(plain("KRMLang"), false);
		set(c, "_textTranslator", translator);
		// The translator is stored in the controller first, then given its language and the
		// basket, in the controller's order.
		translator.setLanguage((String) call(c, "initialValueForLanguage"));
		c.translationBasket.setTranslator(translator);
		call(c, "initWindow");
		if (((Boolean) get(c, "_initScreen")).booleanValue()) {
			call(c, "displayInitScreen");
		}
		if (((Boolean) get(c, "_initIsMultiThreaded")).booleanValue()) {
			// The background init reads the signed getURL list itself: the check stops it.
			call(c, "serverInitThreadBegin");
			return c;
		}
		// routineForServerContact, with the getURL list and answer as plain content
		String getURL = new XMLObject(plain("KRMU")).getChildNamed("url").getValue();
		// 10000 ms timeout for the getURL request.
		ConvenientHTTP request = new ConvenientHTTP(10000);
		request.sendRequest(getURL);
		XMLObject initURL = new XMLObject(request.getReturnedContent());
		// The answer's value is the init document URL and its timeout attribute is a whole number,
		// with no default if it is missing.
		String initDoc = (String) call(c, "downloadMainKagiDataWithRetry", initURL.getValue().trim(),
			Integer.valueOf(initURL.getAttribute("timeout")), loader.getDataSuppliedByCallingApplication());
		call(c, "createInitDataReader", initDoc);
		// The controller's own init stops at this point when the URL data is invalid.
		if (!c.getInitDataReader().urlDataIsValid()) throw new IllegalStateException("invalid URL data");
		call(c, "updateLangFileIfNecessary");
		c.textScreen.setTranslator(c.getTextTranslator());
		call(c, "setLangList");
		c.displayEntryScreen();
		return c;
	}

	// A complete, valid order form for a US customer.
	static void fillForm(EntryScreen e) {
		e.nameField1.setStringValue("Ada");
		e.nameField2.setStringValue("Lovelace");
		e.emailField.setStringValue("ada@example.com");
		select(e.countryMenu, "United States");
		e.ccNumberField.setStringValue("4111111111111111");
		e.securityIDField.setStringValue("123");
		e.ccZipcode.setStringValue("94110");
		// Next year, so the card is unexpired in any month.
		e.ccYearMenu.selectItemWithTitle(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
	}

	// Chooses a menu item as the user does: the selection, then the menu's action.
	static void select(NSPopUpButton menu, String title) {
		menu.selectItemWithTitle(title);
		// performClick sends the menu's action, as a user's choice does.
		menu.performClick(menu);
	}

	static void click(NSControl control) {
		control.performClick(control);
	}

	// Queues the user's answer to the next sheet; the sheet's modal loop runs it.
	static void answerSheet(Runnable answer) {
		NSApplication.sharedApplication().performOnMainThread(answer);
	}

	// Serves the main run loop until done holds (at most 20 seconds).
	static void runUntil(final BooleanSupplier done) {
		final NSApplication app = NSApplication.sharedApplication();
		// A watcher thread polls every 10 ms and stops the application's run loop when done holds
		// or 20 seconds pass; a timeout fails nothing, so callers assert afterwards.
		new Thread() {
			public void run() {
				long end = System.currentTimeMillis() + 20000;
				while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
					try { Thread.sleep(10); } catch (InterruptedException e) { return; }
				}
				app.stop(null);
			}
		}.start();
		// Blocks the test thread, serving the main run loop, until the watcher stops it.
		app.run();
	}

	// Purchases with the filled form and serves the run loop until the order thread is done.
	static void purchase(final KARTClientController c, final KagiModuleLoader loader) {
		final int count = loader.getConnectionCount();
		c.entryScreen.purchaseButtonClicked(null);
		runUntil(() -> loader.getConnectionCount() > count);
	}

	// What a run writes to standard output.
	static String output(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, so everything written is in the buffer when run ends.
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			// Restored even when run throws.
			System.setOut(out);
		}
		return bytes.toString();
	}

	static Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		field(object.getClass(), name).set(object, value);
	}

	/**
	 * Looks in the class, then its superclasses, for a private field of that name.
	 */
	private static Field field(Class type, String name) throws Exception {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			if (type.getSuperclass() == null) throw e;
			return field(type.getSuperclass(), name);
		}
	}

	static Object call(Object object, String name, Object... args) throws Exception {
		// Only methods declared by the object's own class; the first with the name and the
		// argument count is called.
		for (Method m : object.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(object, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Rethrows the method's own exception, so tests can catch it by type.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
