// Stand-in for the GC loyalty web service, the remote server that GCOnlineInterface calls at gc_url
// and that can't be had here. SOAP 1.1 over HTTP POST, serving only what belbeNia.GCProcess sends and reads;
// members live in memory, seeded from stubs/members.txt. JDK classes only; start it from the repo root:
//   java stubs/GCWebServiceStub.java <port> <user> <password> [<PKCS12 keystore> <keystore password>]
// With a keystore it serves HTTPS, showing the key's certificate.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GCWebServiceStub {
	static final String NS = "http://tempuri.org/";
	static final List<String> OPERATIONS = List.of("EnrolGC", "ProfileLookup", "FetchGCProfile", "ExchangeRate",
			"RedeemPoints", "InsertFNBPreferences", "DeleteFNBPreferences");
	// units of each currency to one USD
	static final Map<String, BigDecimal> RATES = Map.of("USD", new BigDecimal("1"), "EUR", new BigDecimal("0.92"),
			"TWD", new BigDecimal("32"), "HKD", new BigDecimal("7.8"));

	static final List<Map<String, String>> members = new ArrayList<>();
	static final Map<String, List<String[]>> preferences = new LinkedHashMap<>(); // by NameId
	static String user, password;
	static int nextId = 5000;

	static class StubError extends RuntimeException {
		final String code;

		StubError(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		user = args[1];
		password = args[2];
		List<String> lines = Files.readAllLines(Path.of("stubs/members.txt"));
		String[] keys = lines.get(0).split("\\|");
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\\|", -1);
			Map<String, String> member = new LinkedHashMap<>();
			for (int i = 0; i < keys.length - 1; i++) {
				member.put(keys[i], values[i]);
			}
			List<String[]> prefs = new ArrayList<>();
			for (String pref : values[keys.length - 1].split(",")) {
				if (!pref.isEmpty()) {
					prefs.add(pref.split(":", 2));
				}
			}
			members.add(member);
			preferences.put(member.get("NameId"), prefs);
		}

		InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length > 4) {
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(KeyStore.getInstance(new File(args[3]), args[4].toCharArray()), args[4].toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", GCWebServiceStub::handle);
		server.start();
		System.out.println("GC web service stand-in listening on 127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange ex) throws IOException {
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		String reply;
		int status = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
			Element auth = (Element) doc.getElementsByTagNameNS("*", "AuthenticationHeader").item(0);
			Element request = firstChild((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
			String method = request.getLocalName().replaceAll("Request$", "");
			System.out.println("Received " + action + " from user " + text(auth, "UserName"));
			if (!action.startsWith(NS) || !OPERATIONS.contains(action.substring(NS.length()))) {
				throw new IllegalArgumentException("Unknown SOAPAction: " + action);
			}
			String body;
			try {
				if (!user.equals(text(auth, "UserName")) || !password.equals(text(auth, "Password"))) {
					throw new StubError("AUTHENTICATION_FAILED", "Invalid user name or password.");
				}
				body = "<Result resultStatusFlag=\"true\"/>" + operate(action.substring(NS.length()), request);
			} catch (StubError e) {
				body = "<Result resultStatusFlag=\"false\"/><Exception>" + el("ErrorCode", e.code)
						+ el("ErrorMessage", e.getMessage()) + "</Exception>";
			}
			reply = "<soap:Header><ReferenceNumber xmlns=\"" + NS + "\">" + esc(text(auth, "ReferenceNumber"))
					+ "</ReferenceNumber></soap:Header><soap:Body><" + method + "Response xmlns=\"" + NS + "\">"
					+ body + "</" + method + "Response></soap:Body>";
		} catch (Exception e) {
			status = 500;
			reply = "<soap:Body><soap:Fault><faultcode>soap:Client</faultcode>" + el("faultstring", e.getMessage())
					+ "</soap:Fault></soap:Body>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ reply + "</soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String operate(String operation, Element request) {
		StringBuilder out = new StringBuilder();
		switch (operation) {
		case "EnrolGC": {
			Map<String, String> member = new LinkedHashMap<>();
			String nameId = String.valueOf(nextId++);
			String number = text(request, "GCMembershipNumber");
			member.put("NameId", nameId);
			member.put("GCMembershipNumber", number.isEmpty() ? "GC" + nameId : number);
			member.put("GCOperaId", "OP" + nameId);
			member.put("FirstName", text(request, "FirstName"));
			member.put("LastName", text(request, "LastName"));
			member.put("Email", text(request, "Email"));
			member.put("TierLevel", "Member");
			member.put("CurrentPoints", "0");
			member.put("EnrolmentCode", text(request, "HotelCode"));
			member.put("ExpirationDate", "");
			member.put("PointsToBeExpiredInCurrentYear", "0");
			member.put("IsGCDeactivated", "false");
			member.put("AlertMessage", "");
			members.add(member);
			preferences.put(nameId, new ArrayList<>());
			out.append("<EnrolmentDetail>").append(el("NameId", nameId))
					.append(el("GCMembershipNumber", member.get("GCMembershipNumber"))).append("</EnrolmentDetail>");
			break;
		}
		case "ProfileLookup": {
			String mode = request.getAttribute("searchByLookupMode");
			out.append("<ProfileIDs>");
			for (Map<String, String> m : members) {
				boolean match = m.get("LastName").equalsIgnoreCase(text(request, "LastName"))
						&& (mode.equals("ByGCLastName") && m.get("GCMembershipNumber").equals(text(request, "GCMembershipNumber"))
						|| mode.equals("ByEmail") && m.get("Email").equalsIgnoreCase(text(request, "Email")));
				if (match) {
					out.append("<ProfileID nameId=\"").append(esc(m.get("NameId"))).append("\">")
							.append(el("LastName", m.get("LastName"))).append(el("FirstName", m.get("FirstName")))
							.append("</ProfileID>");
				}
			}
			out.append("</ProfileIDs>");
			break;
		}
		case "FetchGCProfile": {
			Map<String, String> m = member("NameId", text(request, "NameId"));
			String from = text(request, "FromCurrencyCode"), to = text(request, "ToCurrencyCode");
			out.append("<ProfileDetail>");
			for (Map.Entry<String, String> field : m.entrySet()) {
				if (!field.getValue().isEmpty()) {
					out.append(el(field.getKey(), field.getValue()));
				}
			}
			out.append(el("ConvertedAmountInLocalCurrency", convert(m.get("CurrentPoints"), from, to)));
			out.append(el("ConvertedAmountInLocalCurrencyInCurrentYear",
					convert(m.get("PointsToBeExpiredInCurrentYear"), from, to)));
			out.append("<GuestPreference>");
			for (String[] pref : preferences.get(m.get("NameId"))) {
				out.append(el("Preference", pref[1]));
			}
			out.append("</GuestPreference></ProfileDetail>");
			break;
		}
		case "ExchangeRate":
			out.append("<ExchangeRateDetail returnAmount=\"").append(convert(text(request, "Amount"),
					text(request, "FromCurrencyCode"), text(request, "ToCurrencyCode"))).append("\"/>");
			break;
		case "RedeemPoints": {
			Map<String, String> m = text(request, "GCOperaId").isEmpty() ? member("NameId", text(request, "NameId"))
					: member("GCOperaId", text(request, "GCOperaId"));
			int points = Integer.parseInt(text(request, "PointsToBeRedeemed"));
			int current = Integer.parseInt(m.get("CurrentPoints"));
			if (points > current) {
				throw new StubError("INSUFFICIENT_POINTS", "Member has " + current + " points, " + points + " asked.");
			}
			m.put("CurrentPoints", String.valueOf(current - points));
			out.append(el("TransactionId", "TX" + nextId++));
			break;
		}
		default: {
			List<String[]> prefs = preferences.get(member("NameId", text(request, "NameId")).get("NameId"));
			NodeList list = request.getElementsByTagNameNS("*", "FNBPreference");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				String type = e.getAttribute("preferenceType"), value = e.getAttribute("preferenceValue");
				prefs.removeIf(p -> p[0].equals(type) && p[1].equals(value));
				if (operation.equals("InsertFNBPreferences")) {
					prefs.add(new String[] { type, value });
				}
			}
		}
		}
		return out.toString();
	}

	static Map<String, String> member(String key, String value) {
		for (Map<String, String> m : members) {
			if (m.get(key).equals(value)) {
				return m;
			}
		}
		throw new StubError("MEMBER_NOT_FOUND", "No member with " + key + " " + value + ".");
	}

	static String convert(String amount, String from, String to) {
		for (String code : new String[] { from, to }) {
			if (!RATES.containsKey(code)) {
				throw new StubError("INVALID_CURRENCY", "Unknown currency code: " + code + ".");
			}
		}
		return new BigDecimal(amount).multiply(RATES.get(to)).divide(RATES.get(from), 2, RoundingMode.HALF_UP).toPlainString();
	}

	static Element firstChild(Element parent) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("Empty SOAP body");
	}

	static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent();
	}

	static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
