package belbeNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the GC web service stand-in (stubs/) and the service as GCOnlineInterface.main does, then talks to it as a POS.
public class GCOnlineInterfaceTest {
	static final String PASSWORD = "pos-secret-1";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static Process stub;
	static int gcPort, servicePort;
	static File logDir, keyFile;

	@BeforeClass
	public static void start() throws Exception {
		gcPort = freePort();
		stub = new ProcessBuilder(java(), "stubs/GCWebServiceStub.java", "" + gcPort, "gcuser", PASSWORD)
				.redirectErrorStream(true).redirectOutput(tmp.newFile("stub.out")).start();
		waitForPort(gcPort);
		logDir = tmp.newFolder("log");
		keyFile = tmp.newFile("key.txt");
		Files.write(keyFile.toPath(), ("gc_password=" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
		servicePort = startService("http://127.0.0.1:" + gcPort + "/", logDir, keyFile);
	}

	@AfterClass
	public static void stop() {
		stub.destroy();
	}

	// --- start, key file, stop ---

	@Test
	public void startLogsAndKeepsPasswordOnlyEncrypted() throws Exception {
		assertTrue(log(logDir).contains("Socket server is inited"));
		String keys = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8);
		assertFalse(keys.contains(PASSWORD));
		assertTrue(keys.contains("gc_key="));
		assertEquals(PASSWORD, Global.gc_password);

		Global.gc_password = "";
		startService(Global.gc_url, logDir, keyFile);
		assertEquals(PASSWORD, Global.gc_password);
	}

	@Test
	public void stoppingTheProcessWritesShutdownLine() throws Exception {
		File dir = tmp.newFolder();
		File key = new File(dir, "key.txt");
		Files.write(key.toPath(), "gc_password=x\n".getBytes(StandardCharsets.UTF_8));
		int port = freePort();
		Process p = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
				"belbeNia.GCOnlineInterface", settings(Global.gc_url, dir, key, port).getPath()).start();
		waitForPort(port);
		send(port, ""); // answered once the accept loop runs, the shutdown hook attached
		p.destroy();
		p.waitFor();
		assertTrue(log(dir).contains("Socket server is stopped."));
	}

	// --- POS methods, answered by the stand-in ---

	@Test
	public void enrolmentAddsMemberFoundByEmail() throws Exception {
		List<String> r = call("Method=GCEnrolment", "ReferenceNumber=E1", "FirstName=Ann", "LastName=Lee",
				"Email=ann.lee@example.com", "GoldenCircleMemberId=GC777", "HotelCode=TPE01");
		assertTrue(r.toString(), r.contains("Result=true"));
		assertTrue(r.contains("GCMembershipNumber=GC777"));
		String nameId = get(r, "NameId");

		r = call("Method=ProfileLookup", "ReferenceNumber=E2", "SearchByLookupMode=ByEmail",
				"Email=ann.lee@example.com", "LastName=Lee");
		assertEquals(Arrays.asList("Method=ProfileLookup", "ReferenceNumber=E2", "Result=true", "RecordFound=1",
				"NameId1=" + nameId, "LastName1=Lee", "FirstName1=Ann"), r);
	}

	@Test
	public void profileLookupByMembershipNumberAndLastName() throws Exception {
		List<String> r = call("Method=ProfileLookup", "ReferenceNumber=L1", "SearchByLookupMode=ByGCLastName",
				"GCMembershipNumber=GC100002", "LastName=Smith");
		assertEquals(Arrays.asList("Method=ProfileLookup", "ReferenceNumber=L1", "Result=true", "RecordFound=1",
				"NameId1=1002", "LastName1=Smith", "FirstName1=John"), r);

		r = call("Method=ProfileLookup", "ReferenceNumber=L2", "SearchByLookupMode=ByGCLastName",
				"GCMembershipNumber=GC100002", "LastName=Chen");
		assertTrue(r.contains("RecordFound=0"));
	}

	@Test
	public void fetchProfileWithKeyFilePassword() throws Exception {
		List<String> r = fetch("1001", "TWD");
		assertTrue(r.toString(), r.contains("Result=true"));
		assertTrue(r.contains("GCMembershipNumber=GC100001"));
		assertTrue(r.contains("CurrentPoints=12000"));
		assertTrue(r.contains("ConvertedAmountInLocalCurrency=384000.00"));
		assertTrue(r.contains("ConvertedAmountInLocalCurrencyInCurrentYear=64000.00"));
		assertTrue(r.contains("Preference=VEGETARIAN"));
		String log = log(logDir);
		assertTrue(log.contains("Send to GC Server"));
		assertFalse(log.contains(PASSWORD));
	}

	@Test
	public void exchangeRateConvertsAmount() throws Exception {
		List<String> r = call("Method=ExchangeRate", "ReferenceNumber=X1", "HotelCode=TPE01",
				"FromCurrencyCode=USD", "ToCurrencyCode=HKD", "TierLevelFrom=Gold", "Amount=100");
		assertEquals("780.00", get(r, "ReturnedAmount"));

		// a character split between two reads of the service stays whole
		byte[] request = ("\u0001Method=ExchangeRate\u001eReferenceNumber=\u9673\u001eHotelCode=TPE01\u001eFromCurrencyCode=USD"
				+ "\u001eToCurrencyCode=HKD\u001eTierLevelFrom=Gold\u001eAmount=100\u0004").getBytes(StandardCharsets.UTF_8);
		int split = "\u0001Method=ExchangeRate\u001eReferenceNumber=".length() + 1;
		try (Socket s = new Socket("127.0.0.1", servicePort)) {
			s.getOutputStream().write(request, 0, split);
			Thread.sleep(500);
			s.getOutputStream().write(request, split, request.length - split);
			assertTrue(reply(s).contains("\u001eReferenceNumber=\u9673\u001eResult=true\u001eReturnedAmount=780.00"));
		}
	}

	@Test
	public void redeemPointsDeductsAndRefusesTooMany() throws Exception {
		List<String> r = call("Method=RedeemPoints", "ReferenceNumber=P1", "GCOperaId=OP1002", "HotelCode=HKG01",
				"PointsToBeRedeemed=200", "AwardType=FNB", "AwardSource=POS");
		assertTrue(r.toString(), r.contains("Result=true"));
		assertFalse(get(r, "TransactionId").isEmpty());
		assertTrue(fetch("1002", "USD").contains("CurrentPoints=300"));

		r = call("Method=RedeemPoints", "ReferenceNumber=P2", "NameId=1002", "HotelCode=HKG01",
				"PointsToBeRedeemed=301", "AwardType=FNB", "AwardSource=POS");
		assertTrue(r.contains("Result=false"));
		assertTrue(r.contains("ErrorCode=INSUFFICIENT_POINTS"));
		assertTrue(fetch("1002", "USD").contains("CurrentPoints=300"));
	}

	@Test
	public void insertAndDeleteFNBPreference() throws Exception {
		List<String> r = call("Method=InsertFNBPreference", "ReferenceNumber=F1", "NameId=1002", "RecordFound=2",
				"preferenceType1=FOOD", "preferenceValue1=HALAL", "preferenceType2=DRINK", "preferenceValue2=TEA");
		assertTrue(r.toString(), r.contains("Result=true"));
		r = fetch("1002", "USD");
		assertTrue(r.contains("Preference=HALAL"));
		assertTrue(r.contains("Preference=TEA"));

		r = call("Method=DeleteFNBPreference", "ReferenceNumber=F2", "NameId=1002", "RecordFound=1",
				"preferenceType1=FOOD", "preferenceValue1=HALAL", "HotelCode=HKG01");
		assertTrue(r.contains("Result=true"));
		r = fetch("1002", "USD");
		assertFalse(r.contains("Preference=HALAL"));
		assertTrue(r.contains("Preference=TEA"));
	}

	// --- error replies ---

	@Test
	public void malformedRequestsAnswerTheirOwnError() throws Exception {
		List<String> r = call("Method=Foo", "ReferenceNumber=R1", "NameId=1001", "HotelCode=TPE01", "Amount=1");
		assertEquals(Arrays.asList("Method=Foo", "ReferenceNumber=", "Result=false", "ErrorCode=PROCESS_ERROR",
				"ErrorMessage=Socket format error : Method name not found."), r);

		r = call("Method=FetchGCProfile", "ReferenceNumber=R8");
		assertTrue(r.contains("Result=false"));
		assertTrue(r.contains("ErrorMessage=Socket format error : Not Enough fields."));

		assertEquals("", send(servicePort, "Method=FetchGCProfile\u001eReferenceNumber=R9\u0004"));
	}

	@Test
	public void unreachableGCServerAnswersNetworkError() throws Exception {
		String url = Global.gc_url;
		Global.gc_url = "http://127.0.0.1:" + freePort() + "/";
		try {
			List<String> r = fetch("1001", "USD");
			assertTrue(r.contains("Result=false"));
			assertTrue(r.contains("ErrorCode=NETWORK_ERROR"));
		} finally {
			Global.gc_url = url;
		}
	}

	@Test
	public void httpsRefusesUntrustedCertificateAndOtherHost() throws Exception {
		File store = new File(tmp.getRoot(), "gc.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storepass", "changeit",
				"-alias", "gc", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").start().waitFor());
		int port = freePort();
		Process https = new ProcessBuilder(java(), "stubs/GCWebServiceStub.java", "" + port, "gcuser", PASSWORD,
				store.getPath(), "changeit").start();
		String url = Global.gc_url, protocol = Global.protocol;
		Global.protocol = "TLSv1.2";
		try {
			waitForPort(port);
			Global.gc_url = "https://localhost:" + port + "/";
			assertTrue(fetch("1001", "USD").contains("ErrorCode=NETWORK_ERROR"));

			System.setProperty("javax.net.ssl.trustStore", store.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			assertTrue(fetch("1001", "USD").contains("Result=true"));

			Global.gc_url = "https://127.0.0.1:" + port + "/"; // the certificate names localhost only
			assertTrue(fetch("1001", "USD").contains("ErrorCode=NETWORK_ERROR"));
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			Global.gc_url = url;
			Global.protocol = protocol;
			https.destroy();
		}
	}

	// --- helpers ---

	static List<String> fetch(String nameId, String toCurrency) throws IOException {
		return call("Method=FetchGCProfile", "ReferenceNumber=G" + nameId, "NameId=" + nameId, "HotelCode=TPE01",
				"FromCurrencyCode=USD", "ToCurrencyCode=" + toCurrency);
	}

	static List<String> call(String... fields) throws IOException {
		String reply = send(servicePort, "\u0001" + String.join("\u001e", fields) + "\u0004");
		assertTrue(reply, reply.startsWith("\u0001") && reply.endsWith("\u0004"));
		return Arrays.asList(reply.substring(1, reply.length() - 1).split("\u001e"));
	}

	static String get(List<String> reply, String key) {
		for (String field : reply) {
			if (field.startsWith(key + "=")) {
				return field.substring(key.length() + 1);
			}
		}
		throw new AssertionError(key + " not in " + reply);
	}

	static String send(int port, String message) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
			return reply(s);
		}
	}

	static String reply(Socket s) throws IOException {
		s.setSoTimeout(30000);
		s.shutdownOutput();
		InputStream in = s.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	static File settings(String gcUrl, File dir, File key, int port) throws IOException {
		File inf = File.createTempFile("GCOnlineInterface", ".inf", tmp.getRoot());
		String text = "server_port=" + port + "\ngc_url=" + gcUrl + "\ngc_user=gcuser\nlog_path=" + dir.getPath()
				+ "\ngc_key_file=" + key.getPath() + "\n";
		Files.write(inf.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return inf;
	}

	static int startService(String gcUrl, File dir, File key) throws Exception {
		int port = freePort();
		File settings = settings(gcUrl, dir, key, port);
		Thread t = new Thread(() -> {
			try {
				GCOnlineInterface.main(new String[] { settings.getPath() });
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		t.setDaemon(true);
		t.start();
		waitForPort(port);
		send(port, "");
		return port;
	}

	static String log(File dir) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (File f : dir.listFiles((d, name) -> name.startsWith("GoldenCircle_log_"))) {
			sb.append(new String(Files.readAllBytes(f.toPath()), "BIG5"));
		}
		return sb.toString();
	}

	static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on port " + port);
	}
}
