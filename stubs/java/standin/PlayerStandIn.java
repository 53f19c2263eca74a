/*
 * A plain stand-in for the PC media player program, for runs and tests here; not the real program.
 * It listens on 127.0.0.1 only: it answers the phone's SSDP M-SEARCH by unicast, serves the device
 * description and the control API (API 2, or API 1 with --api 1) over HTTP, and decodes the phone's
 * UDP mouse and keyboard packets. Each request and packet gives one line on stdout and in log().
 *
 *   java stubs/java/standin/PlayerStandIn.java [--passcode 1234] [--version 16] [--edition ULTRA]
 *       [--name "Stand-in PC Player"] [--ssdp-port 1900] [--http-port 18080] [--udp-port 0] [--api 2]
 *       [--audio English,Deutsch] [--subtitles English,Français]
 *
 * A port of 0 takes a free port. An empty --passcode (the default) lets every pass through.
 * In process: new PlayerStandIn("--ssdp-port", "0", ...).start(), the getters, log(), stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PlayerStandIn {

	private static final String ST = "urn:schemas-torletro-com:service:RemoteControl:1";
	private static final String RP = "remote";	// relative path handed out in connect
	private static final String APP_ID = "StandInPlayer";
	private static final Map<String, String> API2_PREFIX = Map.of("send_nav_cmd", "nav", "send_mc_cmd", "mc",
			"send_ac_cmd", "ac", "send_dc_cmd", "dc", "send_custom_cmd", "custom", "get_player_info", "info");

	private record Reply(int code, String type, String body) {}

	private final Map<String, String> mOpt = new LinkedHashMap<>();
	private final String mUsn = "uuid:" + UUID.randomUUID() + "::" + ST;
	private final List<String> mLog = new CopyOnWriteArrayList<>();
	private final List<String> mAudio;
	private final List<String> mSubtitles;
	private int mAudioIdx = 0;
	private int mSubtitleIdx = -1;
	private String mToken = null;
	private HttpServer mHttp;
	private DatagramSocket mSsdp;
	private DatagramSocket mUdp;
	private ExecutorService mPool;

	/** Takes the command-line options, e.g. ("--passcode", "1234", "--http-port", "0"). */
	public PlayerStandIn(String... options) {
		String[] defaults = {"passcode", "", "version", "16", "edition", "ULTRA", "name", "Stand-in PC Player",
				"ssdp-port", "1900", "http-port", "18080", "udp-port", "0", "api", "2",
				"audio", "English,Deutsch", "subtitles", "English,Français"};
		for (int i = 0; i < defaults.length; i += 2)
			mOpt.put(defaults[i], defaults[i + 1]);
		for (int i = 0; i < options.length; i += 2) {
			String key = options[i].startsWith("--") ? options[i].substring(2) : "";
			if (!mOpt.containsKey(key) || i + 1 >= options.length)
				throw new IllegalArgumentException("bad option " + options[i] + "; options: --" + String.join(" --", mOpt.keySet()));
			mOpt.put(key, options[i + 1]);
		}
		mAudio = tracks(mOpt.get("audio"));
		mSubtitles = tracks(mOpt.get("subtitles"));
	}

	public static void main(String[] args) throws Exception {
		new PlayerStandIn(args).start();
		Thread.currentThread().join();
	}

	public synchronized void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "PlayerStandIn");
			t.setDaemon(true);
			return t;
		});
		mHttp = HttpServer.create(new InetSocketAddress(loopback, port("http-port")), 0);
		mHttp.setExecutor(mPool);
		mHttp.createContext("/", this::handle);
		mUdp = new DatagramSocket(new InetSocketAddress(loopback, port("udp-port")));
		mSsdp = new DatagramSocket(null);
		mSsdp.setReuseAddress(true);
		mSsdp.bind(new InetSocketAddress(loopback, port("ssdp-port")));
		mHttp.start();
		mPool.execute(() -> receive(mSsdp, this::ssdp));
		mPool.execute(() -> receive(mUdp, this::packet));
		log("ready api=" + mOpt.get("api") + " ssdp=" + getSsdpPort() + " http=" + getHttpPort() + " udp=" + getUdpPort());
	}

	public synchronized void stop() {
		if (mHttp == null)
			return;
		mHttp.stop(0);
		mSsdp.close();
		mUdp.close();
		mPool.shutdownNow();
		mHttp = null;
	}

	public int getSsdpPort() { return mSsdp.getLocalPort(); }
	public int getHttpPort() { return mHttp.getAddress().getPort(); }
	public int getUdpPort() { return mUdp.getLocalPort(); }
	public String getUsn() { return mUsn; }

	/** The log lines so far; thread-safe, grows while the stand-in runs. */
	public List<String> log() { return mLog; }

	private void log(String line) {
		mLog.add(line);
		System.out.println(line);
	}

	// ------------------ SSDP and UDP

	private void receive(DatagramSocket socket, Consumer<DatagramPacket> handler) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				handler.accept(p);
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed())
					log("error " + e);
			}
		}
	}

	private void ssdp(DatagramPacket p) {
		String[] lines = new String(p.getData(), 0, p.getLength(), UTF_8).split("\r?\n");
		String from = p.getAddress().getHostAddress() + ":" + p.getPort();
		if (!lines[0].trim().equalsIgnoreCase("M-SEARCH * HTTP/1.1")) {
			log("ssdp ignored \"" + lines[0].trim() + "\" from " + from);
			return;
		}
		String st = null;
		for (String line : lines) {
			int c = line.indexOf(':');
			if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase("ST"))
				st = line.substring(c + 1).trim();
		}
		boolean ours = ST.equals(st) || "ssdp:all".equals(st);
		log("ssdp M-SEARCH st=" + st + " from " + from + (ours ? "" : " (not ours)"));
		if (!ours)
			return;
		byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
				+ "LOCATION: http://127.0.0.1:" + getHttpPort() + "/desc.xml\r\n"
				+ "SERVER: OS/1.0 UPnP/1.0 Stand-in/1.0\r\nST: " + ST + "\r\nUSN: " + mUsn + "\r\n\r\n").getBytes(UTF_8);
		try {
			mSsdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		} catch (IOException e) {
			log("ssdp reply failed: " + e);
		}
	}

	/** 36-byte input packet, little-endian: "KM", length 32, token, type, 5 fields, 4 XOR check bytes. */
	private void packet(DatagramPacket p) {
		ByteBuffer b = ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength())).order(ByteOrder.LITTLE_ENDIAN);
		String hex = HexFormat.of().formatHex(b.array());
		if (b.limit() != 36 || b.get(0) != 'K' || b.get(1) != 'M' || b.getShort(2) != 32) {
			log("udp bad packet " + hex);
			return;
		}
		for (int i = 0; i < 4; i++) {
			int x = 0;
			for (int j = i; j < 32; j += 4)
				x ^= b.get(j);
			if (x != b.get(32 + i)) {
				log("udp bad check bytes " + hex);
				return;
			}
		}
		int type = b.getInt(8);
		if (type == 0) {
			int flags = b.getInt(24);
			log(flags == 0x0001 ? "mouse move " + b.getInt(12) + " " + b.getInt(16)
					: flags == 0x0800 ? "mouse wheel " + b.getInt(20)
					: String.format("mouse flags 0x%04x", flags));
		} else if (type == 1) {
			int flags = b.getInt(16);
			log("key vk=" + (b.getShort(12) & 0xffff) + " scan=" + (b.getShort(14) & 0xffff)
					+ (flags == 0 ? "" : String.format(" flags=0x%x", flags)));
		} else {
			log("udp unknown type " + type + " " + hex);
		}
	}

	// ------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			boolean api2 = !mOpt.get("api").equals("1");
			if (path.equals("/desc.xml"))
				r = description(api2);
			else if (api2 && path.startsWith("/agent/"))
				r = agent(path.substring("/agent/".length()), q, body);
			else if (!api2 && path.startsWith("/control/"))
				r = control(path.substring("/control/".length()), q);
			else
				r = refuse(404, "404 " + ex.getRequestMethod() + " " + ex.getRequestURI());
		} catch (RuntimeException e) {
			r = refuse(500, "500 " + ex.getRequestURI() + ": " + e);
		}
		byte[] bytes = r.body().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.code(), bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private Reply description(boolean api2) {
		log("description");
		String name = mOpt.get("name").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>\n"
				+ "<friendlyName>" + name + "</friendlyName>\n"
				+ "<iconList><icon><url>/icon.png</url></icon></iconList>\n"
				+ "<serviceList><service>\n"
				+ "<serviceType>" + ST + "</serviceType>\n"
				+ "<controlURL>" + (api2 ? "/agent/" : "/control/") + "</controlURL><controlPort>" + getHttpPort()
				+ "</controlPort><controlProtocol>http</controlProtocol>\n"
				+ "</service></serviceList></device></root>\n");
	}

	/** API 2: get_app_list, authentication, connect, disconnect, and the token calls under RP. */
	private Reply agent(String rest, Map<String, String> q, String body) {
		if (rest.startsWith(RP + "/")) {
			String api = rest.substring(RP.length() + 1);
			boolean known = API2_PREFIX.containsKey(api) || api.equals("get_control_info") || api.equals("put_text_input");
			if (!known)
				return refuse(404, "404 /agent/" + rest);
			if (!tokenOk(q.get("token")))
				return refuse(401, "401 " + api + ": wrong token " + shown(q.get("token")));
			if (api.equals("get_control_info")) {
				log("get_control_info udp_port=" + getUdpPort());
				return json("{\"udp_port\":\"" + getUdpPort() + "\",\"udp_token\":\"" + UUID.randomUUID()
						+ "\",\"supported_features\":[\"Mouse\",\"Keyboard\",\"TextInput\"]}");
			}
			if (api.equals("put_text_input")) {
				String text = jsonString(body, "text");
				if (text == null)
					return refuse(400, "400 put_text_input: no text in " + body);
				log("text \"" + text + "\"");
				return ok();
			}
			return command(API2_PREFIX.get(api), q.get("name"), q.get("action"));
		}
		switch (rest) {
		case "get_app_list":
			log("get_app_list");
			return json("[{\"app_version\":" + quote(mOpt.get("version")) + ",\"app_name\":" + quote(mOpt.get("name"))
					+ ",\"app_id\":\"" + APP_ID + "\",\"app_version_type\":" + quote(mOpt.get("edition"))
					+ ",\"supported_services\":[\"RemoteControl\",\"MediaSync\"]}]");
		case "authentication":
			if (!passOk(q.get("pass")))
				return refuse(401, "401 authentication: wrong pass " + shown(q.get("pass")));
			log("authentication ok");
			return ok();
		case "connect":
			if (!passOk(q.get("pass")))
				return refuse(401, "401 connect: wrong pass " + shown(q.get("pass")));
			String token = UUID.randomUUID().toString();
			synchronized (this) {
				mToken = token;
			}
			log("connect app=" + q.get("app") + " services=" + q.get("service") + " location=" + q.get("location"));
			return json("{\"token\":\"" + token + "\",\"services\":[{\"service_id\":\"" + ST + "\",\"relative_path\":\"" + RP + "\"}]}");
		case "disconnect":
			if (!tokenOk(q.get("token")))
				return refuse(401, "401 disconnect: wrong token " + shown(q.get("token")));
			synchronized (this) {
				mToken = null;
			}
			log("disconnect");
			return ok();
		default:
			return refuse(404, "404 /agent/" + rest);
		}
	}

	/** API 1: everything on the control URL itself, selected by query or cmd; passKey on every cmd. */
	private Reply control(String rest, Map<String, String> q) {
		if (rest.equals("disconnect")) {
			log("disconnect");
			return ok();
		}
		String cmd = q.get("cmd");
		if (!rest.isEmpty() || (cmd == null && !"GetApplication".equals(q.get("query"))))
			return refuse(404, "404 /control/" + rest + " " + q);
		if (cmd == null) {
			// an edition this free build refuses is a player without the RemoteControl feature
			String edition = mOpt.get("edition");
			boolean remote = edition.equals("ULTRA") || edition.equals("TRIAL");
			log("GetApplication");
			return json("{\"SupportedAPPList\":[{\"UDP\":\"" + getUdpPort() + "\",\"APPID\":\"" + APP_ID
					+ "\",\"Modules\":[\"Movie\",\"Video\",\"Photo\",\"Music\"],\"SupportedFeatures\":["
					+ (remote ? "\"RemoteControl\"" : "") + "]}]}");
		}
		if (!passOk(q.get("passKey")))
			return refuse(401, "401 " + cmd + ": wrong passKey " + shown(q.get("passKey")));
		if (cmd.equals("StartServer")) {
			log("StartServer location=" + q.get("LOCATION") + " usn=" + q.get("USN"));
			return ok();
		}
		if (cmd.equals("StartApplication")) {
			log("StartApplication " + q.get("Target"));
			return ok();
		}
		return command("cmd", cmd, q.get("Tab"));
	}

	private Reply command(String prefix, String name, String action) {
		log(prefix + " " + name + (action == null ? "" : " " + action));
		if ("SelectLanguage".equals(name) || "SelectSubtitle".equals(name))
			select(name.equals("SelectLanguage"), action);
		if ("GetPlayerInfo".equals(name)) {
			synchronized (this) {
				return json("{\"audioIdx\":\"" + mAudioIdx + "\",\"audioList\":" + jsonList(mAudio)
						+ ",\"subtitleIdx\":\"" + mSubtitleIdx + "\",\"subtitleList\":" + jsonList(mSubtitles) + "}");
			}
		}
		return ok();
	}

	private synchronized void select(boolean audio, String action) {
		try {
			int i = Integer.parseInt(action);
			if (i >= (audio ? 0 : -1) && i < (audio ? mAudio : mSubtitles).size()) {
				if (audio)
					mAudioIdx = i;
				else
					mSubtitleIdx = i;
				return;
			}
		} catch (NumberFormatException e) {
			// falls through to the log line
		}
		log((audio ? "SelectLanguage" : "SelectSubtitle") + " ignored: no track " + action);
	}

	private synchronized boolean tokenOk(String token) {
		return mToken != null && mToken.equals(token);
	}

	private boolean passOk(String pass) {
		return mOpt.get("passcode").isEmpty() || mOpt.get("passcode").equals(pass);
	}

	private int port(String key) {
		return Integer.parseInt(mOpt.get(key));
	}

	private Reply refuse(int code, String line) {
		log(line);
		return new Reply(code, "text/plain", line);
	}

	private static Reply ok() {
		return new Reply(200, "text/plain", "OK");
	}

	private static Reply json(String body) {
		return new Reply(200, "application/json", body);
	}

	private static List<String> tracks(String list) {
		return list.isEmpty() ? List.of() : List.of(list.split(","));
	}

	/** Query parameters, decoded; a repeated name keeps all values joined by ",". */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				String value = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8);
				q.merge(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), value, (a, b) -> a + "," + b);
			}
		return q;
	}

	private static String shown(String s) {
		return s == null ? "(none)" : "\"" + s + "\"";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String jsonList(List<String> list) {
		return list.stream().map(PlayerStandIn::quote).collect(Collectors.joining(",", "[", "]"));
	}

	/** The string value of key in a flat JSON object, unescaped; null when absent or not a string. */
	private static String jsonString(String json, String key) {
		int i = json.indexOf("\"" + key + "\"");
		if (i < 0)
			return null;
		i = json.indexOf(':', i + key.length() + 2) + 1;
		while (i > 0 && i < json.length() && Character.isWhitespace(json.charAt(i)))
			i++;
		if (i <= 0 || i >= json.length() || json.charAt(i) != '"')
			return null;
		StringBuilder s = new StringBuilder();
		for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\' && i + 1 < json.length()) {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
				}
			}
			s.append(c);
		}
		return s.toString();
	}
}
