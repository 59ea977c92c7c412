import static org.junit.Assert.*;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.lorrofen.kagiregistrationmodule.KagiModuleLoader;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jaltetro.fwxmlobject.XMLObject;

import org.junit.After;
import org.junit.Test;

// Rules the jobs rest on: the init document behind the form, the purchase checks,
// the connection answers and retry rule, init failure, translation and result screen,
// and the loader's own rules.
public class FormRulesTest extends KRMTestSupport {

	/**
	 * The server is one static instance shared by every test, so approval switched on in one test
	 * must not carry into the next.
	 */
	@After
	public void serverAnswersUnpaid() throws Exception {
		server().setApproving(false);
	}

	// Runs action and answers the one alert sheet it opens: "short|long: title / text".
	private static String sheet(final KARTClientController c, Runnable action) {
		final String[] seen = new String[1];
		// The answer is queued before the action because the sheet runs modally: only work already
		// queued on the main thread runs while it is open.
		answerSheet(() -> {
			seen[0] = c.shortConfirmationSheet.isVisible()
				? "short: " + c.shortConfirmationTitle.stringValue() + " / " + c.shortConfirmationText.stringValue()
				: c.longConfirmationSheet.isVisible()
				? "long: " + c.longConfirmationTitle.stringValue() + " / " + c.longConfirmationText.stringValue()
				: "no sheet";
			// Ending the sheet ends its modal loop, which lets action.run() return.
			c.endAlertSheet(null);
		});
		action.run();
		// If no sheet opened, the queued answer has not run yet; it is run here so it records "no
		// sheet" and is not used up by the next sheet.
		if (seen[0] == null) runUntil(() -> seen[0] != null); // no sheet: consume the answer here
		return seen[0];
	}

	// Clicks a button that sends the order and serves the run loop until the answer is handled.
	private static void clickAndWait(NSControl button, KagiModuleLoader loader) {
		// The count is read before the click, so the wait ends only when this click's connection
		// has been counted.
		int count = loader.getConnectionCount();
		click(button);
		runUntil(() -> loader.getConnectionCount() > count);
	}

	/**
	 * Right edge of the button, x plus width.
	 */
	private static float right(NSButton button) {
		return button.frame().x() + button.frame().width();
	}

	@Test
	public void presetCodesTheDocumentDoesNotOfferFallBack() throws Exception {
		KagiModuleLoader loader = loader();
		loader.setCurrencyCode("GBP");
		loader.setCountryCode("US");  // the document's KART code is "USA"
		loader.setCardType("jcb");    // US Dollar takes no JCB
		// Neither preset is offered by the document: GBP is not a currency there, US is not a KART
		// code, JCB is not a card for US Dollar.
		KARTClientController c = behindCheck(loader);
		EntryScreen e = c.entryScreen;
		KARTInitDataReader r = c.getInitDataReader();
		assertEquals("US Dollar", e.currencyMenu.titleOfSelectedItem());
		assertEquals("USD", r.getCurrencySelection());
		// The country falls back to no selection, which the purchase check reports as missing.
		assertEquals("", e.countryMenu.titleOfSelectedItem());
		assertNull(r.getCountrySelection());
		assertEquals("Visa", e.ccTypeMenu.titleOfSelectedItem());
		assertEquals("visa", r.getCardSelection());
		assertEquals(60000, r.getTimeout()); // no timeout from the application: the document's
		e.nameField1.setStringValue("Ada"); e.nameField2.setStringValue("Lovelace");
		e.emailField.setStringValue("ada@example.com"); e.securityIDField.setStringValue("123");
		e.ccNumberField.setStringValue("4111111111111111");
		assertEquals("long: Missing Information / Please fill in these fields:\n\n  - Country",
			sheet(c, () -> click(c.translationBasket.entryButton3)));
	}

	@Test
	public void isoAndKartCountryPresetsTimeoutAndDocumentChecks() throws Exception {
		KagiModuleLoader loader = loader();
		loader.setCountryCodeISO("us"); // KRMISO maps it to the document's iso "US"; it wins over the KART code
		loader.setCountryCode("CA");
		loader.setTransactionTimeout(5000);
		KARTClientController c = behindCheck(loader);
		assertEquals("United States", c.entryScreen.countryMenu.titleOfSelectedItem());
		assertEquals("USA", c.getInitDataReader().getCountrySelection());
		assertEquals(5000, c.getInitDataReader().getTimeout());
		// The lookup trims and uppercases its input; an unknown code gives null.
		assertEquals("US", c.getMappedISOCode(" us "));
		assertNull(c.getMappedISOCode("xx"));
		loader = loader();
		loader.setCountryCodeISO("xx"); // neither mapped nor offered: the KART code is used
		loader.setCountryCode("CA");
		c = behindCheck(loader);
		KARTInitDataReader r = c.getInitDataReader();
		assertEquals("Canada", c.entryScreen.countryMenu.titleOfSelectedItem());
		assertTrue(r.languageVersionIsCurrentEnough(1.0f));
		assertFalse(r.languageVersionIsCurrentEnough(0.9f));
		assertTrue(r.urlDataIsValid());
		KARTInitDataReader other = new KARTInitDataReader(c, "<r><krmInitialization>"
			+ "<url name=\"processTransaction\">http://secure.example.com/processTransaction</url>"
			+ "</krmInitialization></r>", "krmInitialization");
		// A processTransaction URL alone is not enough for valid URL data.
		assertFalse(other.urlDataIsValid());
		assertTrue(other.languageVersionIsCurrentEnough(0.1f)); // no langVersion: any will do
		assertFalse(new KARTInitDataReader(c, "<r><krmInitialization/></r>", "krmInitialization").urlDataIsValid());
	}

	@Test
	public void cardMenuFollowsTheCurrencyAndTaxTheCountry() throws Exception {
		KARTClientController c = behindCheck(loader());
		final EntryScreen e = c.entryScreen;
		KARTInitDataReader r = c.getInitDataReader();
		select(e.ccTypeMenu, "MasterCard");
		select(e.currencyMenu, "Euro");
		// The card list is the selected currency's.
		assertArrayEquals(new String[]{"Visa", "MasterCard", "JCB"}, r.getCardListForCurrency());
		assertEquals("MasterCard", e.ccTypeMenu.titleOfSelectedItem()); // both currencies take it
		select(e.ccTypeMenu, "JCB");
		select(e.currencyMenu, "US Dollar");
		assertArrayEquals(new String[]{"Visa", "MasterCard", "American Express"}, r.getCardListForCurrency());
		// US Dollar takes no JCB, so the selection falls back to Visa.
		assertEquals("Visa", e.ccTypeMenu.titleOfSelectedItem());
		assertEquals("visa", r.getCardSelection());
		select(e.countryMenu, "Germany");
		assertEquals("VAT:", e.taxChargeLabel.stringValue());
		assertEquals("$4.79", e.taxAmount.stringValue()); // 16 % of 29.95
		// 29.95 plus 4.79 of VAT.
		assertEquals("$34.74", e.totalAmountDisplay.stringValue());
		// Queued before the click on the exemption box, whose VAT sheet then takes this answer.
		answerSheet(() -> {
			e.vatNumberField.setStringValue("DE123456789");
			e.vatContinueButtonClicked(null);
		});
		e.taxImmunityButton.setState(NSCell.OnState);
		click(e.taxImmunityButton);
		// With a VAT number given, the exemption removes the VAT.
		assertEquals("$0.00", e.taxAmount.stringValue());
		assertEquals("$29.95", e.totalAmountDisplay.stringValue());
		select(e.countryMenu, "Canada"); // no tax there: the exemption is dropped silently
		assertFalse(r.getTaxImmunityIsSelected() || e.taxImmunityButton.state() == NSCell.OnState);
		assertEquals("", e.taxChargeLabel.stringValue());
		// The exemption was dropped, so VAT is charged again: 29.95 + 4.79.
		select(e.countryMenu, "Germany");
		assertEquals("$34.74", e.totalAmountDisplay.stringValue());
		answerSheet(() -> { // the VAT sheet canceled: the box goes off, VAT is charged
			e.vatNumberField.setStringValue("DE1");
			e.vatCancelButtonClicked(null);
		});
		e.taxImmunityButton.setState(NSCell.OnState);
		click(e.taxImmunityButton);
		assertEquals(NSCell.OffState, e.taxImmunityButton.state());
		assertNull(r.getVatNumber());
		assertEquals("$4.79", e.taxAmount.stringValue());
		// With false no currency sign is added; with true it is, as for the Euro below.
		assertEquals("1.01", r.formatMoney(new BigDecimal("1.005"), false)); // the currency's decimals, half up
		select(e.currencyMenu, "Euro");
		assertEquals("\u20AC7.00", r.formatMoney(new BigDecimal("7"), true));
	}

	@Test
	public void purchaseChecksWarnOnShortSheets() throws Exception {
		KagiModuleLoader loader = loader();
		final KARTClientController c = behindCheck(loader);
		final EntryScreen e = c.entryScreen;
		final NSButton buy = c.translationBasket.entryButton3;
		fillForm(e);
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so this is 1 to 12.
		int month = now.get(Calendar.MONTH) + 1;
		e.ccYearMenu.selectItemWithTitle(String.valueOf(now.get(Calendar.YEAR)));
		if (month > 1) { // the year menu starts at this year: only an earlier month of it has passed
			e.ccMonthMenu.selectItemWithTitle(String.format("%02d", month - 1));
			assertEquals("short: Card Expired / Please check the expiry date of your card.", sheet(c, () -> click(buy)));
		}
		e.ccMonthMenu.selectItemWithTitle(String.format("%02d", month)); // this month is still good
		// The domain lacks a dot.
		e.emailField.setStringValue("ada@example");
		String email = "short: Invalid E-mail / Please check your e-mail address.";
		assertEquals(email, sheet(c, () -> click(buy)));
		assertEquals(email, sheet(c, () -> click(buy))); // on every try
		e.emailField.setStringValue("ada@example.com");
		// Sixteen digits, but the number check refuses them.
		e.ccNumberField.setStringValue("1234 5678 9012 3456");
		String number = "short: Check Card Number / The card number appears to be invalid. "
			+ "Check it, or purchase again to use it as entered.";
		assertEquals(number, sheet(c, () -> click(buy)));
		// Four digits are too few for a US zip code.
		e.ccZipcode.setStringValue("9411"); // the card number is warned once only
		assertEquals("short: Invalid Zip Code / Please check the billing zip code of your card.", sheet(c, () -> click(buy)));
		e.ccZipcode.setStringValue("94110-1234");
		// Queued before the receipt menu choice, which opens the receipt address sheet.
		answerSheet(() -> {
			e.receiptData.zipPostalField.setStringValue("ABCDE");
			e.receiptData.continueButtonClicked(null);
		});
		select(e.receiptMenu, "Receipt by mail");
		// The receipt address's zip code is checked at purchase, not in its sheet.
		assertEquals("short: Invalid Zip Code / Please check the zip code of the receipt address.", sheet(c, () -> click(buy)));
		e.receiptData.zipPostalField.setStringValue("94110");
		// Finishing an edit of the card number resets its warning; only Purchase checks and sends.
		assertEquals("no sheet", sheet(c, () -> click(e.ccNumberField)));
		assertEquals(number, sheet(c, () -> click(buy)));
		// None of the refused purchases sent anything.
		assertEquals(0, loader.getConnectionCount());
		purchase(c, loader); // warned already: the order goes as entered
		// The order reached the server, which is not approving here.
		assertEquals(100, loader.getConnectionStatus());
		assertEquals(4000, loader.getModuleStatus());
	}

	@Test
	public void connectionStatusCodesAndTheRetryRule() throws Exception {
		KagiModuleLoader loader = loader();
		// The limit would allow further retries; the -200 case below shows it is not the only
		// rule.
		loader.setConnectionLimit(4);
		// The silent answer below makes the connection time out after these 3000 ms.
		loader.setTransactionTimeout(3000);
		KARTClientController c = behindCheck(loader);
		fillForm(c.entryScreen);
		// This test answers on the port itself; with the field null, the next server() call
		// creates a new shared server.
		server().stop(); server = null;
		// One answer per request, in order: a no-instance page (-300), silence (-600), unparsable
		// text (-200).
		final String[] answers = {"<html>Sorry, no instance available</html>", null, "garbage"};
		final AtomicInteger requests = new AtomicInteger();
		final CountDownLatch release = new CountDownLatch(1);
		ExecutorService pool = Executors.newCachedThreadPool();
		// The port the shared server uses, so the order goes to this server.
		HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8086), 0);
		own.setExecutor(pool);
		own.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// Requests past the list all get its last answer.
			String answer = answers[Math.min(requests.getAndIncrement(), answers.length - 1)];
			// Holding the exchange makes the client time out rather than get an answer.
			if (answer == null) { // silent until the test ends
				try { release.await(); } catch (InterruptedException ignored) { }
				ex.close();
				return;
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		own.start();
		try {
			purchase(c, loader);
			assertEquals(-300, loader.getConnectionStatus());
			assertEquals(2000, loader.getModuleStatus());
			assertEquals("Example Application - Connection Failed", c.textScreen.getTitle());
			assertEquals("The order could not be sent. Please try again.", c.textScreen.getText());
			clickAndWait(c.textScreen.retryButton1, loader);
			assertEquals(-600, loader.getConnectionStatus());
			assertEquals(2000, loader.getModuleStatus());
			clickAndWait(c.textScreen.retryButton1, loader);
			assertEquals(-200, loader.getConnectionStatus()); // no retry, though the limit allows one
			assertEquals(5000, loader.getModuleStatus());
			assertTrue(c.textScreen.getText(), c.textScreen.getText().startsWith("The order could not be sent. Please contact support:")
				&& c.textScreen.getText().endsWith("/connectionFailure"));
			click(c.textScreen.retryButton1); // hidden: nothing is sent
			assertEquals(5000, loader.getModuleStatus());
			// Three requests: the click on the hidden retry button sent nothing.
			assertEquals(3, requests.get());
		} finally {
			// The held handler is released before the server stops, so its thread can end.
			release.countDown();
			own.stop(0);
			pool.shutdownNow();
		}
	}

	@Test
	public void initFailsWithAConnectionError() throws Exception {
		KagiModuleLoader loader = loader();
		KARTClientController c = behindCheck(loader);
		// No server answers, so fetching the getURL list fails.
		server().stop(); server = null;
		String getURL = new XMLObject(plain("KRMU")).getChildNamed("url").getValue();
		try {
			call(c, "contactServerForInitializationDocumentAtURL", getURL);
			fail("got an init document without a server");
		} catch (IllegalStateException e) {
			// An init failure maps to module status -3000 and error code -51 on the startup
			// screen.
			c.handleExceptionDuringInit(e);
		}
		assertEquals(-3000, loader.getModuleStatus());
		assertEquals("-51", c.startupScreen.errorCodeField.stringValue());
		assertEquals("A connection error occurred during initialization.", c.startupScreen.messageField.stringValue());
	}

	@Test
	public void labelsButtonsAndTitleFollowTheLanguage() throws Exception {
		KARTClientController c = behindCheck(loader());
		EntryScreen e = c.entryScreen;
		KARTTranslationBasket b = c.translationBasket;
		assertEquals("E-mail:", e.emailLabel.stringValue()); // tag 1: with a colon
		assertEquals("Please enter your order information.", b.L15.stringValue());
		// The purchase button ends at 490 with a gap of 10 to its neighbour.
		assertEquals(490f, right(b.entryButton3), 0.01f);
		assertEquals(10f, b.entryButton3.frame().x() - right(b.entryButton2), 0.01f);
		select(e.langMenu, "Deutsch");
		assertEquals("E-Mail:", e.emailLabel.stringValue());
		assertEquals("Bitte geben Sie Ihre Bestelldaten ein.", b.L15.stringValue());
		assertEquals("Kauf bei Kagi", c.mainWindow.title());
		assertEquals("Kaufen", b.entryButton3.title());
		// 30 plus 6.125 for each of the six letters of "Kaufen".
		assertEquals(30f + 6 * 6.125f, b.entryButton3.frame().width(), 0.01f);
		assertEquals(490f, right(b.entryButton3), 0.01f); // right edge stays put
		assertEquals(10f, b.entryButton3.frame().x() - right(b.entryButton2), 0.01f);
		assertEquals(30f + 6.5f + 8 * 6.125f, b.entryButton1.frame().width(), 0.01f); // "Über Kagi": Ü at 6.5
		// Setting a translator must not fail on a basket whose buttons are absent.
		new KARTTranslationBasket().setTranslator(c.getTextTranslator()); // a layout without these buttons
	}

	@Test
	public void singleNameMode() throws Exception {
		KagiModuleLoader loader = loader();
		loader.setUseDualNames(false);
		final KARTClientController c = behindCheck(loader);
		EntryScreen e = c.entryScreen;
		assertEquals("Name:", e.nameField1Label.stringValue());
		// The second name field is taken out of the window.
		assertNull(e.nameField2.window());
		select(e.langMenu, "Deutsch");
		assertEquals("Name:", e.nameField1Label.stringValue()); // not "Vorname:"
		select(e.langMenu, "English");
		assertEquals("Name:", e.nameField1Label.stringValue()); // not "First Name:"
		// In single-name mode only one name field is listed.
		assertEquals("long: Missing Information / Please fill in these fields:\n\n"
			+ "  - Name\n  - E-mail\n  - Country\n  - Card Number\n  - Card ID",
			sheet(c, () -> click(c.translationBasket.entryButton3)));
		fillForm(e);
		// The second name field is ignored, so leaving it empty still lets the order go.
		e.nameField2.setStringValue("");
		purchase(c, loader);
		assertEquals(100, loader.getConnectionStatus());
	}

	@Test
	public void resultScreenShowsCodesOnlyWhenAllowed() throws Exception {
		// With approval on, the transaction status is 5000 and a regcode comes back.
		server().setApproving(true);
		KagiModuleLoader plain = loader();
		plain.setShowRegcodeToUser(false);
		final KARTClientController c1 = behindCheck(plain);
		fillForm(c1.entryScreen);
		purchase(c1, plain);
		assertEquals(5000, plain.getTransactionStatus());
		assertNotNull(plain.getRegcode()); // the application still gets the codes
		assertEquals("", c1.textScreen.getUsername());
		assertEquals("", c1.textScreen.getRegcode());
		assertEquals("", output(() -> click(c1.textScreen.printButton))); // codes-mode buttons hidden
		String printed = output(() -> click(c1.textScreen.printButtonPlain));
		assertTrue(printed, printed.contains("KAGI - www.lorrofen.com"));
		assertFalse(printed, printed.contains("Username:") || printed.contains("Regcode:"));

		KagiModuleLoader shown = loader();
		final KARTClientController c2 = behindCheck(shown);
		fillForm(c2.entryScreen);
		purchase(c2, shown);
		// When codes are shown, the plain print button is hidden instead.
		assertEquals("", output(() -> click(c2.textScreen.printButtonPlain)));
		printed = output(() -> click(c2.textScreen.printButton));
		assertTrue(printed, printed.contains("Username: Ada Lovelace") && printed.contains("Regcode: " + shown.getRegcode()));
	}

	@Test
	public void loaderStatusRules() throws Exception {
		KagiModuleLoader fresh = new KagiModuleLoader();
		// -1 means the loader has not been initialized.
		assertEquals(-1, fresh.getModuleStatus());
		try { fresh.invokeUserInterface(); fail("invoked before initializeWithSuppliedData"); } catch (IllegalStateException expected) { }
		KagiModuleLoader loader = loader();
		assertEquals(-1, loader.getTransactionStatus());
		loader.setTransactionTimeout(1000); // raised to the minimum
		KARTClientController c = behindCheck(loader);
		assertEquals(3000, c.getInitDataReader().getTimeout());
		// Initializing is refused once the user interface has been invoked.
		try { loader.initializeWithSuppliedData(PRODUCT); fail("initialized after invocation"); } catch (IllegalStateException expected) { }
	}
}
