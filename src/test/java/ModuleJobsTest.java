import static org.junit.Assert.*;

import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.lorrofen.fwkagiencryption.KAGIAuthentication;
import com.lorrofen.fwkagiencryption.KAGIEncryption;
import com.lorrofen.fwkagiencryption.KAGIKey;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// One test a job of the module (see the brief's list of jobs 1 to 13).
public class ModuleJobsTest extends KRMTestSupport {

	/**
	 * Filled by moduleTerminated. JUnit makes a new instance for each test, so the count starts at
	 * zero in every test.
	 */
	public Vector notifications = new Vector();

	/**
	 * Called through the selector built in observe, so its name and its single NSNotification
	 * parameter must match that selector.
	 */
	public void moduleTerminated(NSNotification notification) {
		notifications.addElement(notification);
	}

	private void observe(KagiModuleLoader loader) {
		loader.registerForNotificationWithSelector(this,
			new NSSelector("moduleTerminated", new Class[]{NSNotification.class}));
	}

	/**
	 * Puts back the refusing server and turns the user-defaults flag off, so a test that approves
	 * orders cannot change the next test's result.
	 */
	@After
	public void serverAnswersUnpaid() throws Exception {
		server().setApproving(false);
		KARTUtils.setUseUserDefaultsWhenPossible(false);
	}

	@Test
	public void job1_loadsTheFrameworkAndItsUIBundle() {
		KagiModuleLoader loader = new KagiModuleLoader();
		loader.initializeWithSuppliedDataObjC(PRODUCT);
		assertEquals(0, loader.getModuleStatus());
		String mainBundle = System.getProperty("cocoa.mainBundle");
		// With the main bundle pointed at a folder that holds no application, loader() must report
		// -1300. The finally block restores the property for later tests.
		System.setProperty("cocoa.mainBundle", "target/no-application");
		try {
			assertEquals(-1300, loader().getModuleStatus());
		} finally {
			System.setProperty("cocoa.mainBundle", mainBundle);
		}
	}

	@Test
	public void job2_presetValuesReachTheFormAndTheOrder() throws Exception {
		KagiModuleLoader loader = loader();
		loader.setFirstName("Grace");
		loader.setLastName("Hopper");
		loader.setEmail("grace@example.com");
		loader.setCountryCodeISO("de");
		loader.setCurrencyCode("EUR");
		loader.setCardType("jcb");
		loader.setLangCode("de");
		loader.setStreet1("Hauptstr. 1");
		loader.setCity("Berlin");
		loader.setPurchaseOrderNumber("PO-77");
		loader.setOrderPassThroughData("pass-through");
		loader.setAffiliateTrackingData("affiliate-9");
		loader.setUseVerboseConnection(true);
		NSMutableDictionary acg = new NSMutableDictionary();
		acg.setObjectForKey("site", "license");
		loader.setACGDictionary(acg);
		// Every preset is set before behindCheck opens the form, and the checks below read them
		// back from it. The code "de" shows as Germany and as Deutsch.
		KARTClientController c = behindCheck(loader);
		EntryScreen e = c.entryScreen;
		assertEquals("Grace", e.nameField1.stringValue());
		assertEquals("Hopper", e.nameField2.stringValue());
		assertEquals("grace@example.com", e.emailField.stringValue());
		assertEquals("Germany", e.countryMenu.titleOfSelectedItem());
		assertEquals("Euro", e.currencyMenu.titleOfSelectedItem());
		assertEquals("jcb", c.getInitDataReader().getCardSelection());
		assertEquals("Deutsch", e.langMenu.titleOfSelectedItem());
		assertEquals("Berlin", e.receiptData.getCity());
		fillForm(e);
		select(e.countryMenu, "Germany");
		purchase(c, loader);
		assertEquals(c.translate("transactionComplete", null), c.progressScreen.progressText.stringValue());
		String order = loader.getXMLContent();
		// The order XML must carry each passed-through value, both the key and the value of the
		// ACG dictionary, and the currency code.
		for (String value : new String[]{"jcb", "PO-77", "pass-through", "affiliate-9", "license", "site", "EUR"}) {
			assertTrue(value, order.contains(value));
		}
	}

	@Test
	public void job3_realInitStopsAtTheSignatureCheck() throws Exception {
		KagiModuleLoader loader = loader();
		observe(loader);
		// invoke, not behindCheck, runs the real init, which stops at the signature check and
		// sends one notification.
		KARTClientController c = invoke(loader);
		assertEquals(-2000, loader.getModuleStatus());
		assertEquals(1, notifications.size());
		assertEquals("An error occurred.", c.startupScreen.messageField.stringValue());
		assertEquals("-54", c.startupScreen.errorCodeField.stringValue()); // the refused getURL list, after the refused language file
	}

	@Test
	public void job3_behindTheCheckTheOrderFormIsShown() throws Exception {
		KagiModuleLoader loader = loader();
		KARTClientController c = behindCheck(loader);
		assertEquals(2000, loader.getModuleStatus());
		assertTrue(c.windowIsOpen());
		assertSame(c.mainWindow, c.entryScreen.window());
		assertTrue(c.mainWindow.isVisible());
		assertEquals("Purchase From Kagi", c.mainWindow.title());
	}

	@Test
	public void job3_initScreenWithBackgroundInit() throws Exception {
		final KagiModuleLoader loader = loader();
		loader.setShowInitScreen(true);
		KARTClientController c = behindCheck(loader);
		assertSame(c.mainWindow, c.startupScreen.window());
		// The init runs in the background, so the test waits for the status instead of reading it
		// at once.
		runUntil(() -> loader.getModuleStatus() == -2000);
		assertEquals(-2000, loader.getModuleStatus());
		assertEquals("-54", c.startupScreen.errorCodeField.stringValue());
		assertEquals("An error occurred.", c.startupScreen.messageField.stringValue());
	}

	@Test
	public void job4_orderFormMenusAmountsAndLanguage() throws Exception {
		KARTClientController c = behindCheck(loader());
		EntryScreen e = c.entryScreen;
		select(e.countryMenu, "United States");
		select(e.currencyMenu, "US Dollar");
		assertEquals("$29.95", e.productAmount.stringValue());
		assertEquals("$29.95", e.totalAmountDisplay.stringValue());
		select(e.currencyMenu, "Euro");
		assertEquals("Visa", e.ccTypeMenu.titleOfSelectedItem());
		select(e.countryMenu, "Germany");
		// In Euro with Germany, a total of €28.94 with €3.99 tax leaves €24.95 for the rest.
		assertEquals("\u20AC3.99", e.taxAmount.stringValue());
		assertEquals("\u20AC28.94", e.totalAmountDisplay.stringValue());
		// Comparing the label text before and after each language switch shows the form is
		// retranslated both ways.
		String english = e.emailLabel.stringValue();
		select(e.langMenu, "Deutsch");
		assertNotEquals(english, e.emailLabel.stringValue());
		assertEquals("Deutsch", c.getInitDataReader().getLangSelectionDisplay());
		select(e.langMenu, "English");
		assertEquals(english, e.emailLabel.stringValue());
	}

	@Test
	public void job5_vatExemptionSheet() throws Exception {
		KARTClientController c = behindCheck(loader());
		final EntryScreen e = c.entryScreen;
		select(e.countryMenu, "United States");
		assertFalse(c.getInitDataReader().getTaxImmunityOptionShouldBeEnabled());
		select(e.countryMenu, "Germany");
		assertTrue(c.getInitDataReader().getTaxImmunityOptionShouldBeEnabled());
		// The answer is given before the click that opens the sheet. It enters the VAT number and
		// continues.
		answerSheet(() -> {
			assertEquals("Germany", e.vatMemberStateMenu.titleOfSelectedItem());
			e.vatNumberField.setStringValue("DE123456789");
			e.vatContinueButtonClicked(null);
		});
		// The stubs' performClick only sends the action and never flips the state, so the test
		// turns it on first.
		e.taxImmunityButton.setState(NSCell.OnState);
		click(e.taxImmunityButton);
		assertTrue(c.getInitDataReader().getTaxImmunityIsSelected());
		assertEquals("DE123456789", c.getInitDataReader().getVatNumber());
		assertEquals("DE", c.getInitDataReader().getVatMemberStateCode());
		assertEquals(0, c.getInitDataReader().getTaxTotal().signum());
	}

	@Test
	public void job6_receiptAddressSheet() throws Exception {
		KARTClientController c = behindCheck(loader());
		final EntryScreen e = c.entryScreen;
		select(e.currencyMenu, "US Dollar");
		answerSheet(() -> {
			e.receiptData.street1Field.setStringValue("1 Main St");
			e.receiptData.zipPostalField.setStringValue("94110");
			e.receiptData.continueButtonClicked(null);
		});
		select(e.receiptMenu, "Receipt by mail");
		assertTrue(e.getIncludeReceipt());
		assertEquals("1 Main St", e.receiptData.getStreet1());
		assertEquals("$5.00", e.receiptAmount.stringValue());
		// $29.95 plus the $5.00 receipt charge.
		assertEquals("$34.95", e.totalAmountDisplay.stringValue());
		// Cancelling the address sheet drops the receipt, so the total falls back to $29.95.
		answerSheet(() -> e.receiptData.cancelButtonClicked(null));
		select(e.receiptMenu, "Receipt by mail");
		assertFalse(e.getIncludeReceipt());
		assertEquals("$29.95", e.totalAmountDisplay.stringValue());
	}

	@Test
	public void job7_purchaseChecksListEmptyFields() throws Exception {
		KARTClientController c = behindCheck(loader());
		// A one-element array, because the lambda can only capture an effectively final local.
		final String[] shown = new String[1];
		answerSheet(() -> {
			shown[0] = c.longConfirmationText.stringValue();
			c.endAlertSheet(null);
		});
		// Purchasing with empty fields raises an alert that names them and leaves the entry screen
		// in place.
		click(c.translationBasket.entryButton3);
		assertTrue(shown[0], shown[0].contains("Card Number"));
		assertTrue(shown[0].contains("E-mail"));
		assertSame(c.mainWindow, c.entryScreen.window());
	}

	@Test
	public void job8_deniedAndApprovedOrdersReachTheResultScreen() throws Exception {
		KagiModuleLoader loader = loader();
		KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		purchase(c, loader);
		// The refusing server denies the order: connection 100, transaction 2000, module 4000, and
		// the failure text.
		assertEquals(100, loader.getConnectionStatus());
		assertEquals(2000, loader.getTransactionStatus());
		assertEquals(4000, loader.getModuleStatus());
		assertSame(c.mainWindow, c.textScreen.window());
		assertTrue(c.textScreen.getText().contains("/transactionFailure"));

		server().setApproving(true);
		loader = loader();
		c = behindCheck(loader);
		fillForm(c.entryScreen);
		purchase(c, loader);
		// An approving server gives 5000 and a regcode, which the result screen shows.
		assertEquals(5000, loader.getTransactionStatus());
		assertEquals("Ada Lovelace", c.textScreen.getUsername());
		assertEquals(loader.getRegcode(), c.textScreen.getRegcode());
		assertNotNull(loader.getRegcode());
	}

	@Test
	public void job8_connectionFailureAllowsRetryUpToTheLimit() throws Exception {
		KagiModuleLoader loader = loader();
		loader.setConnectionLimit(2);
		KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		// With the server stopped, the first attempt fails with -500 but the module stays at 2000,
		// so a retry is offered.
		server().stop();
		server = null;
		purchase(c, loader);
		assertEquals(-500, loader.getConnectionStatus());
		assertEquals(2000, loader.getModuleStatus());
		assertSame(c.mainWindow, c.textScreen.window());
		c.retryButtonClicked(null);
		// The retry is the second and last attempt under the limit of 2. After it the module
		// reaches 5000 and shows the failure text.
		runUntil(() -> loader.getConnectionCount() == 2);
		assertEquals(5000, loader.getModuleStatus());
		assertTrue(c.textScreen.getText().contains("/connectionFailure"));
	}

	@Test
	public void job9_cancelWhileConnecting() throws Exception {
		KagiModuleLoader loader = loader();
		KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		server().stop();
		server = null;
		// A server that takes the order and never answers.
		try (ServerSocket silent = new ServerSocket(8086)) {
			// The answer to the cancel alert is given before it opens. Port 8086 is the same port
			// the module's links use.
			answerSheet(() -> c.endAlertSheetAndQuit(null));
			c.entryScreen.purchaseButtonClicked(null);
			// Without a reply the order stays at 3000. Clicking B4 cancels it, giving module 4500
			// and connection -1000.
			assertEquals(3000, loader.getModuleStatus());
			click(c.translationBasket.B4);
			assertEquals(4500, loader.getModuleStatus());
			assertEquals(-1000, loader.getConnectionStatus());
		}
	}

	@Test
	public void job9_closeWindowBeforeConnecting() throws Exception {
		KagiModuleLoader loader = loader();
		observe(loader);
		KARTClientController c = behindCheck(loader);
		// The first answer only closes the alert, so the window refuses to close. The second
		// answer quits, which closes the window with status 6000.
		answerSheet(() -> c.endAlertSheet(null));
		assertFalse(c.windowShouldClose(c.mainWindow));
		assertTrue(c.windowIsOpen());
		answerSheet(() -> c.endAlertSheetAndQuit(null));
		c.windowShouldClose(c.mainWindow);
		assertFalse(c.windowIsOpen());
		assertFalse(c.mainWindow.isVisible());
		assertEquals(6000, loader.getModuleStatus());
		assertEquals(2, notifications.size());
	}

	@Test
	public void job10_printSaveAndLinks() throws Exception {
		KagiModuleLoader loader = loader();
		final KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		purchase(c, loader);
		// output captures standard output, where the stubs write their print and open lines
		// instead of printing or opening a browser.
		String printed = output(() -> click(c.textScreen.printButtonPlain));
		assertTrue(printed, printed.startsWith("NSPrintOperation: print") && printed.contains("KAGI - www.lorrofen.com"));
		File saved = new File(System.getProperty("cocoa.saveDirectory"), "Example Application_KAGI.txt");
		// Any old file is removed first, so the read below proves this save wrote it.
		saved.delete();
		click(c.textScreen.saveAsTextButtonPlain);
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains(c.textScreen.getText().trim()));
		String opened = output(() -> {
			click(c.translationBasket.entryButton1);
			click(c.entryScreen.securityIDButton);
		});
		assertTrue(opened, opened.contains("NSWorkspace: open http://secure.lorrofen.com:8086/aboutKagi"));
		assertTrue(opened.contains("NSWorkspace: open http://secure.lorrofen.com:8086/securityID"));
	}

	@Test
	public void job11_resultsGoBackToTheCallingApplication() throws Exception {
		server().setApproving(true);
		KagiModuleLoader loader = loader();
		observe(loader);
		KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		purchase(c, loader);
		NSNotification n = (NSNotification) notifications.lastElement();
		assertEquals(loader.getNotificationName(), n.name());
		assertSame(loader, n.object());
		// The status reaches the calling application as the string "5000", not a number.
		assertEquals("5000", n.userInfo().objectForKey("status"));
		assertEquals(loader.getUsername(), n.userInfo().objectForKey("username"));
		assertNotNull(loader.getTransactionKey());
		assertNotNull(loader.getKagiTransactionID());
		assertTrue(loader.getXMLContent(), loader.getXMLContent().contains("<kartOrder"));
		assertTrue(loader.windowIsOpen());
		// Closing the window from the loader ends the module at 6000.
		loader.terminateUserInterface(true);
		assertFalse(loader.windowIsOpen());
		assertEquals(6000, loader.getModuleStatus());
		assertTrue(loader.getVersionInfo().contains("moduleVersion=2.1"));
	}

	@Test
	public void job12_storedUserDataPrefillsTheNextRun() throws Exception {
		KagiModuleLoader loader = loader();
		loader.setUseStoredUserData(true);
		KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		c.entryScreen.emailField.setStringValue("stored@example.com");
		purchase(c, loader);
		// The stored data lands in the file named by cocoa.userDefaults.
		assertTrue(new String(Files.readAllBytes(new File(System.getProperty("cocoa.userDefaults")).toPath()), "UTF-8")
			.contains("stored@example.com"));
		loader = loader();
		loader.setUseStoredUserData(true);
		loader.setEmail("preset@example.com");
		c = behindCheck(loader);
		// Stored data wins over the preset e-mail, and the stored country comes back too.
		assertEquals("stored@example.com", c.entryScreen.emailField.stringValue());
		assertEquals("United States", c.entryScreen.countryMenu.titleOfSelectedItem());
	}

	@Test
	public void job13_encodingLibrary() throws Exception {
		String text = "<kagiProduct vendorID=\"V\"/> \u00e4";
		assertEquals(text, KAGIEncryption.hexDecodeEfficient(KAGIEncryption.hexEncodeEfficient(text)));
		assertEquals(text, KAGIEncryption.decodeF(KAGIEncryption.encodeF(text)));
		KAGIAuthentication check = new KAGIAuthentication(new KAGIKey(KARTConstants.KEY, KARTConstants.MODULUS));
		// Content given in plain form fails the check and gives null.
		assertNull(check.getAuthenticContent(plain("KRMLang")));
	}
}
