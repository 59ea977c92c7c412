import static org.junit.Assert.*;

import com.lorrofen.fwkagiencryption.KAGIAuthentication;
import com.lorrofen.fwkagiencryption.KAGIEncryption;
import com.lorrofen.fwkagiencryption.KAGIKey;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import jaltetro.fwxmlobject.XMLObject;

import org.junit.After;
import org.junit.Test;

// Rules of the module's own library code: encodings, signature check, form checks,
// the order XML and the answers of a KART server connection.
public class LibraryRulesTest {

	private HttpServer _server;
	private volatile String _answer;
	private volatile String _lastRequest;
	/**
	 * Released in stopServer so a handler holding back its answer can end.
	 */
	private final CountDownLatch _release = new CountDownLatch(1);

	@After
	public void stopServer() {
		_release.countDown();
		if (_server != null)
			_server.stop(0);
	}

	@Test
	public void hexAndFEncodingsRoundTripAndRefuseBadInput() {
		// ASCII, two Latin letters, the Euro sign, markup, '#', '@', '%', a newline and a
		// surrogate pair.
		String text = "<a b=\"1\">Gr\u00fc\u00dfe \u20ac #@%\n\ud83d\ude00</a>";
		String hex = KAGIEncryption.hexEncodeEfficient(text);
		assertTrue(hex.startsWith("3C61")); // one-byte codes lose their "00"
		assertTrue(hex.contains("FC") && hex.contains("-20AC")); // ü short, € long with '-'
		assertEquals(text, KAGIEncryption.hexDecodeEfficient(hex));
		assertEquals("AB", KAGIEncryption.hexDecodeEfficient("41ZZ42")); // non-hex codes are dropped
		// Empty input, an odd digit count and a cut-short long code are all refused.
		for (String bad : new String[] { "", "4", "-20A" }) {
			try {
				KAGIEncryption.hexDecodeEfficient(bad);
				fail("accepted " + bad);
			} catch (RuntimeException expected) {
			}
		}
		try {
			KAGIEncryption.hexEncodeEfficient("");
			fail("encoded empty text");
		} catch (IllegalArgumentException expected) {
		}

		String f = KAGIEncryption.encodeF(text);
		// Non-ASCII goes as "#" and two hex digits or "@" and four; '#', '@' and the newline are
		// escaped too, '%' is kept.
		assertTrue(f.startsWith("<a b=\"1\">Gr#fc#dfe @20ac #23#40%#0a"));
		assertEquals(text, KAGIEncryption.decodeF(f));
		assertNull(KAGIEncryption.encodeF(null));
		// Bad hex digits, a short "#" code and a short "@" code.
		for (String bad : new String[] { "x#zz", "x#4", "@12" }) {
			try {
				KAGIEncryption.decodeF(bad);
				fail("decoded " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void authenticationAcceptsOnlyContentSignedByTheKeysOwner() throws Exception {
		KAGIAuthentication module = new KAGIAuthentication(new KAGIKey(KARTConstants.KEY, KARTConstants.MODULUS));
		// the test's own key pair; the module's key is only used to verify
		BigInteger p = BigInteger.probablePrime(256, new Random(7)), q = BigInteger.probablePrime(256, new Random(11));
		BigInteger n = p.multiply(q), e = BigInteger.valueOf(65537);
		// The private exponent: e inverted modulo (p-1)(q-1).
		BigInteger d = e.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
		KAGIAuthentication mine = new KAGIAuthentication(new KAGIKey(e.toString(16), n.toString(16)));

		String content = "<lang code=\"de\"><s k=\"hi\">Gr\u00fc\u00dfe \u20ac</s></lang>";
		String signed = sign(content, d, n);
		assertEquals(content, mine.getAuthenticContent(signed));
		assertNull(mine.getAuthenticContent(signed.replace("\u00fc", "u"))); // one character altered
		// Twenty characters past the attribute's start lands inside the signature digits; one
		// digit is changed.
		int i = signed.indexOf("auth=\"") + 20;
		String badSig = signed.substring(0, i) + (signed.charAt(i) == '1' ? '2' : '1') + signed.substring(i + 1);
		assertNull(mine.getAuthenticContent(badSig));

		assertNull(module.getAuthenticContent(signed)); // signed, but not by the maker
		assertNull(module.getAuthenticContent("<content>" + content + "</content>"));
		assertNull(module.getAuthenticContent(content));
		assertNull(module.getAuthenticContent(null));

		// the module's own signer agrees with the verifier
		String generated = new KAGIAuthentication(new KAGIKey(d.toString(16), n.toString(16))).generateAuthenticOutput(content);
		assertEquals(content, mine.getAuthenticContent(generated));
		assertNull(module.getAuthenticContent(generated));

		String efficient = new KAGIEncryption(new KAGIKey(e.toString(16), n.toString(16))).encodeEfficient("short");
		assertEquals("short", new KAGIEncryption(new KAGIKey(d.toString(16), n.toString(16))).decodeEfficient(efficient));
	}

	// <content auth="ENC"> where ENC is "<hash>MD5 bytes as 'b.b.'</hash>", 2 hex digits a char,
	// cut in blocks of (modulus hex length - 2), each "1"+block raised to d mod n, zero padded.
	private static String sign(String content, BigInteger d, BigInteger n) throws Exception {
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)))
			hash.append(b).append('.');
		StringBuilder plain = new StringBuilder();
		// The hash is framed by its tags and by extra characters on either side.
		for (char c : ("xyz<hash>" + hash + "</hash>pad").toCharArray())
			plain.append(String.format("%02X", (int) c));
		int len = n.toString(16).length();
		StringBuilder sig = new StringBuilder();
		// Blocks are len-2 digits; with the leading "1" they stay below n. Two 256-bit primes give
		// a 128-digit n, so each block is 126 digits plus the "1".
		for (int i = 0; i < plain.length(); i += len - 2) {
			String block = new BigInteger("1" + plain.substring(i, Math.min(plain.length(), i + len - 2)), 16).modPow(d, n).toString(16);
			// Each enciphered block is zero padded to len+1 digits.
			sig.append("0".repeat(len + 1 - block.length())).append(block);
		}
		return "<content auth=\"" + sig + "\">" + content + "</content>";
	}

	@Test
	public void cardTypesAndCardNumberChecks() {
		String[][] cases = { { "4111 1111 1111 1111", "visa" }, { "4222222222222", null },
				{ "5500-0000-0000-0004", "mastercard" }, { "378282246310005", "amex" }, { "341111111111111", "amex" },
				{ "377711111111111", "optima" }, { "30569309025904", "diners" }, { "36111111111111", "diners" },
				{ "38811111111111", "diners" }, { "38911111111111", "carte" }, { "9411111111111111", "carte" },
				{ "6011111111111117", "novus_or_discover" }, { "3530111333300000", "jcb" }, { "3528000000000007", "jcb" },
				{ "6759649826438453", "switch" }, { "490300000000000000", "switch" }, { "5611111111111111", "switch" },
				{ "123", null }, { "1234567890123456", null }, { null, null } };
		// The card number is the failure message.
		for (String[] c : cases)
			assertEquals(c[0], c[1], KARTUtils.cardType(c[0]));

		assertTrue(KARTUtils.appearsToBeValidCardNumber("4111111111111111"));
		assertFalse(KARTUtils.appearsToBeValidCardNumber("6759649826438453")); // switch is not a possible type
		assertFalse(KARTUtils.appearsToBeValidCardNumber("1234567890123456"));
		// The second argument lists the possible types; visa is not among them.
		assertFalse(KARTUtils.appearsToBeValidCardNumber("4111111111111111", new String[] { null, "amex" }));
		assertTrue(KARTUtils.appearsToBeValidCardNumber("378282246310005", new String[] { null, "amex" }));
		// Without a list of types, no number is accepted.
		assertFalse(KARTUtils.appearsToBeValidCardNumber("4111111111111111", null));
	}

	@Test
	public void countryAndZipCodeChecks() {
		assertTrue(KARTUtils.isUSA(" united states "));
		assertFalse(KARTUtils.isUSA("Canada"));
		assertFalse(KARTUtils.isUSA(null));

		assertTrue(KARTUtils.zipPostalCodeIsValid("12345", "USA"));
		assertTrue(KARTUtils.zipPostalCodeIsValid(" 12345-6789 ", "United States of America"));
		// A US zip code must be five digits or five plus four.
		for (String bad : new String[] { "1234", "123456", "1234567890", "1234A", null })
			assertFalse(bad, KARTUtils.zipPostalCodeIsValid(bad, "US"));
		assertTrue(KARTUtils.zipPostalCodeIsValid("SW1A 1AA", "United Kingdom"));
		// With no country, any non-blank code passes.
		assertTrue(KARTUtils.zipPostalCodeIsValid("1234", null));
		assertFalse(KARTUtils.zipPostalCodeIsValid("  ", "Canada"));
	}

	@Test
	public void emailEntriesAreCheckedAndSplit() {
		assertTrue(KARTUtils.appearsToBeValidEmailAddressEntry("ann.lee_1@mail-host.example.com", false));
		assertTrue(KARTUtils.appearsToBeValidEmailAddressEntry("a@b.c", false));
		// When several addresses are allowed, commas and tabs separate them.
		assertTrue(KARTUtils.appearsToBeValidEmailAddressEntry("a@b.com, c@d.org\tx@y.net", true));
		assertFalse(KARTUtils.appearsToBeValidEmailAddressEntry("a@b.com, c@d.org", false));
		assertFalse(KARTUtils.appearsToBeValidEmailAddressEntry("a@b.com, bad", true));
		for (String bad : new String[] { "a@bc", "a..b@c.com", "a.@b.com", "a@.b.com", "abc.com", "a@b@c.com",
				"a.b@com", "a@b.c1m", "a@b.", ".a@b.com", "@ab.com", "a+b@c.com", null })
			assertFalse(bad, KARTUtils.appearsToBeValidEmailAddressEntry(bad, true));

		// With true, invalid entries are dropped from the result.
		assertEquals(Arrays.asList("a@b.com", "c@d.org"),
				Arrays.asList(KARTUtils.parseEmailAddresses(" a@b.com, bad\n c@d.org ", true)));
		assertEquals(Arrays.asList("a@b.com", "bad", "c@d.org"),
				Arrays.asList(KARTUtils.parseEmailAddresses(" a@b.com, bad\n c@d.org ", false)));
		assertEquals(0, KARTUtils.parseEmailAddresses(null, true).length);

		String k1 = KARTUtils.getTransactionKey("Ann@Example.com"), k2 = KARTUtils.getTransactionKey("other@x.org");
		// Lowercase letters and digits, a dash, then a counter.
		assertTrue(k1, k1.matches("[0-9a-z]+-\\d+"));
		String base = k1.substring(0, k1.lastIndexOf('-'));
		// The base is shared and the counter rises by one between calls.
		assertEquals(base + "-" + (Integer.parseInt(k1.substring(base.length() + 1)) + 1), k2);
	}

	@Test
	public void orderXmlCarriesAddressesAcgVatEmailsAndCard() throws Exception {
		KARTOrder o = new KARTOrder();
		o.setCurrency("EUR");
		o.setCustomerEmail("a@b.com");
		o.addAdditionalCustomerEmail("c@d.org");
		o.addAdditionalCustomerEmail("e@f.net");
		// Null emails, null streets and a null ACG key are ignored; a null ACG value still adds
		// its key.
		o.addAdditionalCustomerEmail(null);
		o.addStreetLine("1 Main St");
		o.addStreetLine("Apt <2> & Co");
		o.addStreetLine(null);
		o.setCity("K\u00f6ln");
		o.setState("NRW");
		o.setZipPostal("50667");
		o.setCountry("Germany");
		o.setACGKeyValuePair("user", "Ann");
		o.setACGKeyValuePair("seats", null);
		o.setACGKeyValuePair(null, "lost");
		o.setVatExemptionData(true, "DE", "DE123456789");
		o.addVatProduct("VATPROD", new BigDecimal("3.80"), "EUR");
		o.setItemVendorID("V1");
		o.setCCType("visa");
		o.setCCNumber("4111-1111 1111 1111");
		o.setCCExpiryMonth(7);
		o.setCCExpiryYear(2031);
		o.setCCSecurityID("123");
		o.setCCZipPostal("10001");
		o.setCCCountry("USA");
		o.toString(); // the second rendering must not repeat streets or ACG data
		XMLObject x = new XMLObject(o.toString());

		assertEquals("kartOrder", x.getName());
		assertEquals("EUR", x.getAttribute("currency"));
		assertEquals("card", x.getAttribute("paymentMethod"));
		assertTrue(x.getAttribute("sourceDate").matches("\\d{1,2}/\\d{1,2}/\\d{4}"));
		assertEquals(Arrays.asList("a@b.com", "c@d.org", "e@f.net"), values(x.getChildAtPath("customer").getChildrenNamed("email")));

		Vector streets = x.getChildrenAtPath("customer/address/street");
		assertEquals(Arrays.asList("1 Main St", "Apt <2> & Co"), values(streets));
		assertEquals("2", ((XMLObject) streets.get(1)).getAttribute("line"));
		assertEquals("K\u00f6ln", x.getValueAtPath("customer/address/city"));
		// The parser reads decimal character references.
		assertEquals("K\u00f6ln", new XMLObject("<city>K&#246;ln</city>").getValue()); // a decimal character reference
		assertEquals("NRW", x.getValueAtPath("customer/address/state"));
		assertEquals("50667", x.getValueAtPath("customer/address/zipPostal"));
		assertEquals("Germany", x.getValueAtPath("customer/address/country"));
		// The card address carries only zip code and country.
		assertEquals(0, x.getChildrenAtPath("creditCard/address/street").size());
		assertNull(x.getChildAtPath("creditCard/address/city"));
		assertEquals("10001", x.getValueAtPath("creditCard/address/zipPostal"));
		assertEquals("USA", x.getValueAtPath("creditCard/address/country"));

		Vector acg = x.getChildrenAtPath("items/item/acg/acgInput/acgData");
		assertEquals(2, acg.size());
		assertEquals("Ann", x.getChildWithMatchingAttributeAtPath("items/item/acg/acgInput/acgData", "key", "user").getValue());
		assertNotNull(x.getChildWithMatchingAttributeAtPath("items/item/acg/acgInput/acgData", "key", "seats"));

		Vector items = x.getChildrenAtPath("items/item");
		// The product item and then the VAT product as the second line.
		assertEquals(2, items.size());
		XMLObject item = (XMLObject) items.get(0), vat = (XMLObject) items.get(1);
		assertEquals("1", item.getAttribute("lineID"));
		assertEquals("V1", item.getAttribute("vendorID"));
		assertEquals("2", vat.getAttribute("lineID"));
		for (String att : new String[] { "dbName", "displayName", "partNo" })
			assertEquals("VATPROD", vat.getAttribute(att));
		assertEquals("EUR", vat.getAttribute("currency"));
		assertEquals("3.80", vat.getValueAtPath("priceEach"));
		assertEquals("3.80", vat.getValueAtPath("total"));
		assertEquals("1", vat.getValueAtPath("quantity"));

		assertEquals("true", x.getAttributeAtPath("taxation/vat/vatExemptionData", "isVatExempt"));
		assertEquals("DE", x.getValueAtPath("taxation/vat/vatExemptionData/memberState"));
		assertEquals("DE123456789", x.getValueAtPath("taxation/vat/vatExemptionData/vatNumber"));

		assertEquals("visa", x.getAttributeAtPath("creditCard", "type"));
		// Dashes and spaces are stripped from the card number.
		assertEquals("4111111111111111", x.getValueAtPath("creditCard/number"));
		assertEquals("7", x.getValueAtPath("creditCard/expiryMonth"));
		assertEquals("2031", x.getValueAtPath("creditCard/expiryYear"));
		assertEquals("123", x.getValueAtPath("creditCard/securityID"));
	}

	private static List<String> values(Vector nodes) {
		List<String> out = new java.util.ArrayList<>();
		for (Object n : nodes)
			out.add(((XMLObject) n).getValue());
		return out;
	}

	@Test
	public void serverConnectionAnswers() throws Exception {
		// Port 0 lets the system choose a free port.
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.createContext("/", ex -> {
			_lastRequest = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String a = _answer;
			if (a == null) { // hold the answer back until the test ends
				try { _release.await(); } catch (InterruptedException ignored) { }
				ex.close();
				return;
			}
			byte[] bytes = a.getBytes(StandardCharsets.UTF_8);
			// -1 means no response body; 0 would mean a chunked one.
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		_server.start();
		String url = "http://localhost:" + _server.getAddress().getPort() + "/kart";
		List<String> updates = new CopyOnWriteArrayList<>();
		KARTServerConnection c = new KARTServerConnection(updates::add, url);
		String order = "<kartOrder currency=\"EUR\"><email>\u00e4@b.com</email></kartOrder>";

		_answer = answer("K1", "T9", "");
		assertEquals(100, c.processMessage(5000, "<?xml version=\"1.0\"?>" + order));
		// The request is XML whose value is the order, hex encoded.
		String sent = new XMLObject(_lastRequest.trim()).getValue();
		assertEquals(order, KAGIEncryption.hexDecodeEfficient(sent)); // xml header stripped, hex sent
		assertEquals("2000", c.getRequestStatus());
		assertEquals("K1", c.getKartTransactionKey());
		assertEquals("T9", c.getTransactionID());
		assertEquals("Paid \u2013 thanks", c.getUserMessageString());
		assertEquals(Boolean.FALSE, c.getIsTestOrder());
		assertTrue(updates.toString(), updates.containsAll(Arrays.asList("createdSecureSocket", "sendingData",
				"receivingResponse", "connectionClosed", "transactionComplete")));
		// Empty status updates are never sent to the listener.
		assertFalse(updates.contains("initializingSecureConnection") || updates.contains(""));

		_answer = answer("K2", "T10", " TRUE ");
		assertEquals(100, c.processMessage(5000, order));
		assertEquals(Boolean.TRUE, c.getIsTestOrder());

		// Matched without regard to case, as with the HTML page in FormRulesTest.
		_answer = "Sorry: No Instance Available, try later";
		assertEquals(-300, c.processMessage(5000, order));
		assertNull(c.getTransactionID()); // earlier answer's values are cleared
		_answer = "garbage without any tag";
		assertEquals(-200, c.processMessage(5000, order));
		assertNotNull(c.getException());
		_answer = "";
		assertEquals(-400, c.processMessage(5000, order));

		try {
			c.processMessage(5000, null);
			fail("sent null content");
		} catch (IllegalArgumentException expected) {
		}
		try {
			c.processMessage(5000, "<a/>");
			fail("sent too short content");
		} catch (Exception expected) {
		}

		int closedPort;
		// The socket is closed right away, so nothing listens on the port and the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		KARTServerConnection refused = new KARTServerConnection(null, "http://localhost:" + closedPort + "/kart");
		assertEquals(-500, refused.processMessage(5000, order));
		assertNotNull(refused.getException());
		assertEquals(-700, new KARTServerConnection(null, "no url at all").processMessage(5000, order));

		_answer = null; // the server holds the answer back
		// 300 ms is enough for the held answer to time out.
		assertEquals(-600, c.processMessage(300, order));
	}

	private static String answer(String key, String id, String test) {
		String doc = "<kagiResponse kagiTransactionKey=\"" + key + "\" transactionID=\"" + id + "\" status=\"2000\" testMessage=\""
				+ test + "\"><statusMessage>Paid \u2013 thanks</statusMessage></kagiResponse><kartOrder currency=\"EUR\"/>";
		// The response document goes hex encoded inside a message with an empty encryption
		// attribute.
		return "<kagiMessage encryption=\"\" xmlns=\"http://www.lorrofen.com\">" + KAGIEncryption.hexEncodeEfficient(doc) + "</kagiMessage>";
	}
}
