/*
 * A plain stand-in for the maker's privacy server, for runs and tests here; not the real server.
 * It answers over HTTPS on 127.0.0.1:443 the two GETs of the app's GDPRHelper, from the values it is
 * started with (or given later through set):
 *   /prog/ap/eu-country.txt      {"CoutryList":"[<countries>]","RefreshDays":<refresh-days>}
 *   /prog/ap/privacy-policy.jsp  {"LastModifiedDate":"<modified>","RefreshDays":<refresh-days>}
 * --status other than 200 answers both with that status and a text body. Each request gives one line
 * on stdout and in log().
 *
 * The app's URLs stay as they are: the JVM's hosts file (-Djdk.net.hosts.file=stubs/hosts) maps the
 * privacy host names to 127.0.0.1, and -Djavax.net.ssl.trustStore=<keys>/truststore.p12
 * (-Djavax.net.ssl.trustStorePassword=standin) trusts the stand-in's certificate. The key pair and a
 * self-signed certificate for those names are made with the JDK's keytool in the --keys folder when
 * it has none yet (default: a new temp folder).
 *
 *   java stubs/java/standin/PrivacyServerStandIn.java [--countries DE,FR (default: the EU member states)] [--modified 2024/05/01]
 *       [--refresh-days 1] [--status 200] [--port 443] [--keys target/privacy-standin]
 *   java stubs/java/standin/PrivacyServerStandIn.java keys <folder>   (only make the key files)
 *
 * In process: new PrivacyServerStandIn("--countries", "DE", ...).start(), set(...), log(), stop().
 * Under Robolectric, start it in a test method (Conscrypt already installed) or with @ConscryptMode(OFF):
 * a JDK TLS server made before Robolectric installs Conscrypt fails its handshakes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PrivacyServerStandIn {

	public static final String PASSWORD = "standin";
	private static final String HOSTS = "dns:privacy.vendor.example,dns:stage2.vendor.example";
	/** The EU member states, the default list. */
	private static final String EU = "AT,BE,BG,CY,CZ,DE,DK,EE,ES,FI,FR,GR,HR,HU,IE,IT,LT,LU,LV,MT,NL,PL,PT,RO,SE,SI,SK";
	private static final String EU_LIST = "/prog/ap/eu-country.txt";
	private static final String POLICY = "/prog/ap/privacy-policy.jsp";

	private final Map<String, String> mOpt = new LinkedHashMap<>();
	private final List<String> mLog = new CopyOnWriteArrayList<>();
	private HttpsServer mHttps;

	/** Takes the command-line options, e.g. ("--countries", "DE,FR", "--refresh-days", "30"). */
	public PrivacyServerStandIn(String... options) {
		String[] defaults = {"countries", EU, "modified", "2024/05/01", "refresh-days", "1",
				"status", "200", "port", "443", "keys", ""};
		for (int i = 0; i < defaults.length; i += 2)
			mOpt.put(defaults[i], defaults[i + 1]);
		set(options);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("keys")) {
			System.out.println(keys(new File(args[1])));
			return;
		}
		new PrivacyServerStandIn(args).start();
		Thread.currentThread().join();
	}

	/** Changes values, also while running; same options as the constructor. */
	public synchronized void set(String... options) {
		for (int i = 0; i < options.length; i += 2) {
			String key = options[i].startsWith("--") ? options[i].substring(2) : "";
			if (!mOpt.containsKey(key) || i + 1 >= options.length)
				throw new IllegalArgumentException("bad option " + options[i] + "; options: --" + String.join(" --", mOpt.keySet()));
			mOpt.put(key, options[i + 1]);
		}
	}

	public synchronized void start() throws IOException, GeneralSecurityException {
		File dir = mOpt.get("keys").isEmpty() ? Files.createTempDirectory("privacy-standin").toFile() : new File(mOpt.get("keys"));
		File trustStore = keys(dir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(mOpt.get("port"))), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttps.createContext("/", this::handle);
		mHttps.start();
		log("ready https://127.0.0.1:" + mHttps.getAddress().getPort() + " trustStore=" + trustStore);
	}

	public synchronized void stop() {
		if (mHttps == null)
			return;
		mHttps.stop(0);
		mHttps = null;
	}

	/** The log lines so far; thread-safe, grows while the stand-in runs. */
	public List<String> log() { return mLog; }

	private void log(String line) {
		mLog.add(line);
		System.out.println(line);
	}

	/**
	 * Makes keystore.p12 (key pair and self-signed certificate for the privacy host names) with keytool
	 * and truststore.p12 (that certificate only) in dir, unless dir has them; returns the trust store.
	 */
	public static File keys(File dir) throws IOException, GeneralSecurityException {
		File keyStore = new File(dir, "keystore.p12");
		File trustStore = new File(dir, "truststore.p12");
		if (keyStore.isFile() && trustStore.isFile())
			return trustStore;
		dir.mkdirs();
		keyStore.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
				"-storepass", PASSWORD, "-alias", "privacy", "-keyalg", "EC", "-groupname", "secp256r1",
				"-dname", "CN=privacy.vendor.example", "-ext", "SAN=" + HOSTS, "-validity", "3650")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		try {
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("privacy", ks.getCertificate("privacy"));
		try (OutputStream o = new FileOutputStream(trustStore)) {
			ts.store(o, PASSWORD.toCharArray());
		}
		return trustStore;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code;
		String body;
		synchronized (this) {
			code = Integer.parseInt(mOpt.get("status"));
			if (!path.equals(EU_LIST) && !path.equals(POLICY))
				code = 404;
			if (code != 200)
				body = code + " " + ex.getRequestURI();
			else if (path.equals(EU_LIST))
				body = "{\"CoutryList\":\"[" + mOpt.get("countries") + "]\",\"RefreshDays\":" + mOpt.get("refresh-days") + "}";
			else
				body = "{\"LastModifiedDate\":\"" + mOpt.get("modified") + "\",\"RefreshDays\":" + mOpt.get("refresh-days") + "}";
		}
		log(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code + " " + body);
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
