// Stand-in for the maker's KART billing server, which can't be had here. It is not the real
// service: a small HTTP server on the loopback interface that does the server's part of the
// KRM protocol with the module's own KAGIEncryption and XMLObject. It signs nothing, so the
// module refuses its getURL answer and language file. Orders are answered unpaid (denied)
// unless a test calls setApproving(true).
//
// Start: java -cp target/classes kartserver.KARTServerStandIn [port]   (default port 8086)
// from the repository root; the catalog is read from the file named by the system property
// kartserver.catalog, else stubs/kartserver/catalog.xml.

package kartserver;

import com.lorrofen.fwkagiencryption.KAGIEncryption;
import com.lorrofen.kagiregistrationmodule.KagiModuleStatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Objects;

import jaltetro.fwxmlobject.XMLObject;

public class KARTServerStandIn {

	private static final String _CATALOG_FILE = "stubs/kartserver/catalog.xml";
	private static final String _LANG_FILE = "src/main/bundle/Contents/Frameworks/KRM.framework/Resources/KRMLang.txt";
	private static final String _INIT_TIMEOUT = "30000";
	private static final String _UNKNOWN_PRODUCT = "1";

	private HttpServer _server;
	private String _serverURL;
	private volatile boolean _approving;
	private int _transactionCount;

	////////////////////////////////////////////////////
	// Starts the server on the loopback interface at port.
	////////////////////////////////////////////////////
	public KARTServerStandIn(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_serverURL = "http://secure.lorrofen.com:" + _server.getAddress().getPort();
		_server.createContext("/", this::handle);
		_server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8086;
		System.out.println("KART server stand-in at " + new KARTServerStandIn(port)._serverURL);
	}

	public void stop() {
		_server.stop(0);
	}

	// Only a test's own call makes the server approve orders (status 5000).
	public void setApproving(boolean approving) {
		_approving = approving;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		String answer;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			if (path.equals("/getURL")) {
				answer = getURL();
			} else if (path.equals("/init")) {
				answer = init(body);
			} else if (path.equals("/processTransaction")) {
				answer = processTransaction(body);
			} else if (path.equals("/languageFile")) {
				answer = KAGIEncryption.hexEncodeEfficient(readFile(_LANG_FILE));
			} else {
				code = 404;
				answer = "No such page: " + path;
			}
		} catch (Exception e) {
			code = 500;
			answer = e.toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	////////////////////////////////////////////////////
	// getURL: the init-URL document the signed getURL answer would carry.
	////////////////////////////////////////////////////
	private String getURL() {
		XMLObject initURL = new XMLObject("initURL", _serverURL + "/init");
		initURL.setAttribute("timeout", _INIT_TIMEOUT);
		return initURL.getXML();
	}

	////////////////////////////////////////////////////
	// init: finds the product named by the calling application's data in
	// the catalog and answers the F-encoded init document.
	////////////////////////////////////////////////////
	private String init(String body) throws Exception {
		XMLObject appData = new XMLObject(KAGIEncryption.hexDecodeEfficient(new XMLObject(body).getValue()));
		XMLObject reply = new XMLObject("krmInitializationReply", null);
		reply.setAttribute("status", _UNKNOWN_PRODUCT);
		XMLObject catalog = new XMLObject(readFile(System.getProperty("kartserver.catalog", _CATALOG_FILE)));
		Enumeration products = catalog.getChildrenNamed("krmInitialization").elements();
		while (products.hasMoreElements()) {
			XMLObject initialization = (XMLObject) products.nextElement();
			XMLObject product = initialization.getChildNamed("product");
			if ( (product != null)
				&& Objects.equals(product.getAttribute("vendorID"), appData.getAttribute("vendorID"))
				&& Objects.equals(product.getAttribute("partNumber"), appData.getAttribute("partNumber")) ) {
				reply.setAttribute("status", "0");
				reply.insertChild(initialization);
				break;
			}
		}
		return KAGIEncryption.encodeF(reply.getXML().replace("{server}", _serverURL));
	}

	////////////////////////////////////////////////////
	// processTransaction: decodes the order and answers the kagiResponse
	// with the order, both hex-encoded inside the kagiMessage.
	////////////////////////////////////////////////////
	private String processTransaction(String body) throws Exception {
		XMLObject message = new XMLObject(body);
		XMLObject order = new XMLObject(KAGIEncryption.hexDecodeEfficient(message.getValue()));
		String transactionID = String.valueOf(++_transactionCount);
		XMLObject response = new XMLObject("kagiResponse", null);
		response.setAttribute("kagiTransactionKey",
			digest(transactionID + message.getAttribute("sourceTransactionKey")).substring(0, 16));
		response.setAttribute("transactionID", transactionID);
		// Nothing is ever charged here, so every order is a test order.
		response.setAttribute("testMessage", "true");
		if (_approving) {
			String name = (value(order, "customer/nameFirst") + " " + value(order, "customer/nameLast")).trim();
			String code = digest(name + "\n" + value(order, "customer/email") + "\n" +
				order.getAttributeAtPath("items/item", "vendorID") + "\n" +
				order.getAttributeAtPath("items/item", "partNo"));
			order.setValueAtPath("items/item/acg/acgOutput/acgCode/keywords", name.replaceAll("[^ -~]", "?"), true);
			order.setValueAtPath("items/item/acg/acgOutput/acgCode/keywords8Bit", name, true);
			order.setValueAtPath("items/item/acg/acgOutput/acgCode/activationCode",
				code.substring(0, 20).replaceAll("(.{4})(?!$)", "$1-"), true);
			response.setAttribute("status", String.valueOf(KagiModuleStatus.TransactionStatusSuccessCertainCharge));
			response.setValueAtPath("statusMessage", "Thank you, your order has been approved.", true);
		} else {
			response.setAttribute("status", String.valueOf(KagiModuleStatus.TransactionStatusDeniedNoCharge));
			response.setValueAtPath("statusMessage", "Your order was denied and your card has not been charged.", true);
		}
		message.setValue(KAGIEncryption.hexEncodeEfficient(withoutHeader(response) + withoutHeader(order)));
		return message.getXML();
	}

	private static String value(XMLObject xml, String path) {
		String value = xml.getValueAtPath(path);
		return (value == null) ? "" : value;
	}

	private static String withoutHeader(XMLObject xml) {
		String text = xml.getXML();
		return text.substring(text.indexOf("?>") + 2);
	}

	private static String digest(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().withUpperCase().formatHex(hash);
	}

	private static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
