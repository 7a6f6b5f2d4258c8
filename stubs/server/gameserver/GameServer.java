/*
 * Stand-in for the game's HTTP server: the real server is not rebuilt. It keeps its state in
 * memory (GameState), follows plain rules, and answers every command of the client's
 * GSOCallCommands at the paths GSODataCall.toUri builds, <base>/<label>/5/<segments...>, with the
 * JSON that GSODataResponse parses. It also serves the images it names (<name>_<size>.png, at its
 * root) as solid-colour PNGs. It binds to 127.0.0.1 only.
 *
 * Authentication is HTTP Basic, as the client sends it preemptively: initialdata, achievements,
 * createcharacter (which takes its password from the credentials), remindpassword and feedback
 * need no login; every other command answers 401 to a missing or wrong name or password.
 *
 * Run: java gameserver.GameServer [port] (or -Dgso.server.port=...; 4000 by default). In a test:
 * GameServer.start(0), then baseUrl(), requests(), holdRequests()/releaseRequests(), stop().
 */
package gameserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	private static final List<String> COMMANDS = Arrays.asList("update", "gather", "plant", "listmyplants",
			"renameplant", "createcharacter", "purchaseplant", "initialdata", "sellplant", "login", "joinfaction",
			"listmynotifications", "killplant", "remindpassword", "changeemail", "changepassword", "achievements",
			"harvest", "purchasecredits", "regions", "charsearch", "feedback", "listmyregions", "renameregion");
	private static final Pattern IMAGE = Pattern.compile("/([a-z]+[0-9]+)_([0-9]+|large)\\.png");

	private volatile GameState _state = new GameState();
	private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
	private final Object _gate = new Object();
	private boolean _held = false;
	private HttpServer _server;
	private ExecutorService _executor;

	private GameServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gso.server.port", 4000);
		GameServer server = start(port);
		System.out.println("Game server stand-in listening on " + server.baseUrl());
	}

	/**
	 * Starts a server with a fresh state; port 0 takes any free port.
	 */
	public static GameServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		GameServer s = new GameServer();
		s._server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s._executor = Executors.newCachedThreadPool();
		s._server.setExecutor(s._executor);
		s._server.createContext("/", s::handle);
		s._server.start();
		return s;
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		releaseRequests();
		_server.stop(0);
		_executor.shutdownNow();
	}

	/**
	 * Forgets everything: a fresh state and no requests recorded, as a new server would have.
	 */
	public void reset() {
		_state = new GameState();
		_requests.clear();
	}

	/**
	 * The raw paths of every request received so far (images included), in order of arrival.
	 */
	public List<String> requests() {
		synchronized (_requests) {
			return new ArrayList<String>(_requests);
		}
	}

	/**
	 * From now on command requests are recorded when they arrive but not answered until
	 * releaseRequests(). Image requests are not held.
	 */
	public void holdRequests() {
		synchronized (_gate) {
			_held = true;
		}
	}

	public void releaseRequests() {
		synchronized (_gate) {
			_held = false;
			_gate.notifyAll();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			_requests.add(path);
			Matcher m = IMAGE.matcher(path);
			if (m.matches()) {
				image(ex, m.group(1), m.group(2));
				return;
			}
			synchronized (_gate) {
				while (_held) {
					_gate.wait();
				}
			}
			command(ex, path);
		} catch (InterruptedException e) {
			send(ex, 503, "text/plain", "stopped".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void image(HttpExchange ex, String name, String size) throws IOException {
		Integer colour = _state.images.get(name);
		if (colour == null) {
			send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int side = "large".equals(size) ? 256 : Math.max(1, Math.min(512, Integer.parseInt(size)));
		BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, side, side);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private void command(HttpExchange ex, String path) throws IOException {
		String[] seg = path.substring(1).split("/", -1);
		GameState.Call call;
		try {
			for (int i = 0; i < seg.length; i++) {
				seg[i] = decode(seg[i]);
			}
			call = parse(seg);
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (call == null) {
			send(ex, 404, "text/plain", "no such command".getBytes(StandardCharsets.UTF_8));
			return;
		}

		String[] creds = credentials(ex);
		GameState.Char me = creds == null ? null : _state.authenticate(creds[0], creds[1]);
		Map<String, Object> reply;
		switch (call.cmd) {
		case "initialdata":
			reply = _state.initialData();
			break;
		case "achievements":
			reply = _state.achievements();
			break;
		case "createcharacter":
			reply = _state.createCharacter(call, creds == null ? null : creds[1]);
			break;
		case "remindpassword":
			reply = _state.remindPassword(call);
			break;
		case "feedback":
			reply = _state.feedback(call, me);
			break;
		case "login":
			if (me == null || !me.name.equalsIgnoreCase(call.extraString)) {
				unauthorized(ex);
				return;
			}
			reply = _state.login(me, call);
			break;
		default:
			if (me == null) {
				unauthorized(ex);
				return;
			}
			reply = call.charId != me.id ? GameState.reply(GameState.ILLEGAL) : loggedIn(me, call);
			break;
		}
		send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> loggedIn(GameState.Char me, GameState.Call call) {
		switch (call.cmd) {
		case "update": return _state.update(me, call);
		case "regions": return _state.regions(me, call);
		case "gather": return _state.gather(me, call);
		case "plant": return _state.plant(me, call);
		case "killplant": return _state.killPlant(me, call);
		case "harvest": return _state.harvest(me, call);
		case "renameplant": return _state.renamePlant(me, call);
		case "renameregion": return _state.renameRegion(me, call);
		case "listmyplants": return _state.listMyPlants(me);
		case "listmyregions": return _state.listMyRegions(me);
		case "listmynotifications": return _state.listMyNotifications(me);
		case "charsearch": return _state.charSearch(me, call);
		case "joinfaction": return _state.joinFaction(me, call);
		case "changeemail": return _state.changeEmail(me, call);
		case "changepassword": return _state.changePassword(me, call);
		case "purchaseplant": return _state.purchasePlant(me, call);
		case "sellplant": return _state.sellPlant(me, call);
		default: return _state.purchaseCredits(me, call);
		}
	}

	/**
	 * Reads the segments in the order the client's GSODataCall.parseUri reads them. Null for an
	 * unknown command.
	 */
	private static GameState.Call parse(String[] seg) {
		GameState.Call c = new GameState.Call();
		int i = 0;
		c.cmd = seg[i++].toLowerCase();
		if (!COMMANDS.contains(c.cmd)) {
			return null;
		}
		Integer.parseInt(seg[i++]);
		switch (c.cmd) {
		case "initialdata":
		case "achievements":
			return c;
		case "feedback":
			i++;	// the sender's name
			c.extraString = seg[i++];
			return c;
		default:
			break;
		}
		if (!c.cmd.equals("login") && !c.cmd.equals("remindpassword") && !c.cmd.equals("createcharacter")) {
			c.charId = Long.parseLong(seg[i++]);
		}
		c.lat = Integer.parseInt(seg[i++]);
		c.lng = Integer.parseInt(seg[i++]);
		c.height = Integer.parseInt(seg[i++]);
		c.width = Integer.parseInt(seg[i++]);
		switch (c.cmd) {
		case "listmynotifications":
		case "joinfaction":
		case "killplant":
		case "harvest":
			c.extraId = Long.parseLong(seg[i++]);
			break;
		case "changeemail":
		case "changepassword":
		case "login":
		case "remindpassword":
		case "charsearch":
			c.extraString = seg[i++];
			break;
		case "createcharacter":
			c.extraString = seg[i++];
			c.email = seg[i++];
			break;
		case "renameregion":
		case "renameplant":
			c.extraId = Long.parseLong(seg[i++]);
			c.extraString = seg[i++];
			break;
		case "plant":
			c.extraId = Long.parseLong(seg[i++]);
			c.extraLat = Integer.parseInt(seg[i++]);
			c.extraLng = Integer.parseInt(seg[i++]);
			break;
		case "sellplant":
		case "purchaseplant":
			c.extraId = Long.parseLong(seg[i++]);
			c.quantity = Integer.parseInt(seg[i++]);
			break;
		case "purchasecredits":
			c.extraId = Long.parseLong(seg[i++]);
			c.startId = Integer.parseInt(seg[i++]);
			c.productId = seg[i++];
			c.orderId = seg[i++];
			c.notificationId = seg[i++];
			break;
		default:
			break;
		}
		return c;
	}

	/**
	 * Percent-decoding as the client's Uri.decode does it: a '+' stays a '+'.
	 */
	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** { name, password } from a Basic Authorization header, or null. */
	private static String[] credentials(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String plain;
		try {
			plain = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = plain.indexOf(':');
		return colon < 0 ? null : new String[] { plain.substring(0, colon), plain.substring(colon + 1) };
	}

	/**
	 * No WWW-Authenticate challenge: with one, the client's HTTP library would send the same
	 * credentials a second time before giving up.
	 */
	private static void unauthorized(HttpExchange ex) throws IOException {
		send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Maps, collections, strings, numbers, booleans and null as JSON. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(o, sb);
		return sb.toString();
	}

	private static void json(Object o, StringBuilder sb) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>)o).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				json(String.valueOf(e.getKey()), sb);
				sb.append(':');
				json(e.getValue(), sb);
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object e : (Collection<?>)o) {
				if (!first) sb.append(',');
				first = false;
				json(e, sb);
			}
			sb.append(']');
		} else if (o instanceof String) {
			String s = (String)o;
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				if (ch == '"' || ch == '\\') {
					sb.append('\\').append(ch);
				} else if (ch < 0x20) {
					sb.append(String.format("\\u%04x", (int)ch));
				} else {
					sb.append(ch);
				}
			}
			sb.append('"');
		} else {
			sb.append(o);
		}
	}
}
