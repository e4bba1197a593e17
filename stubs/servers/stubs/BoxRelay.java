package stubs;

import static stubs.BoxJob.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the box relay that the app's service.WebsocketService talks to, and for the boxes
 * behind it (the relay and the boxes are not rebuilt). A websocket server (Java-WebSocket) on a free
 * local port: the opening handshake must carry the Basic credentials of a user of
 * stubs/data/users.json (the file the POS REST stand-in uses; 401 otherwise); the boxes (code, PIN,
 * state, firmware version) come from stubs/data/boxes.json.
 *
 * Messages it answers, as WebsocketService parses them (every message it sends carries an 8-char
 * increasing uid):
 * MANAGE status (argv0Para "code:pin#code:pin") with INFO LIST and the known boxes of the list;
 * CONN auth / reconnect with CONN result ok (argv0Para the box agent "BOX/&lt;version&gt;"),
 * not_available while another client holds the box, son_not_connected for a box off the grid, or
 * ERROR forbidden for an unknown code or a wrong PIN; CONN disconnect with CONN disconnect ok or
 * son_not_connected; CONFIRM (kept in confirmed()). COM and SERVICE messages of the attached box go
 * to the registered jobs (BoxJob) in turn until one takes it, RESETBOX goes to every job; without an
 * attached box they get ERROR not_connected.
 *
 * It also runs the completion server (CompletionServer, HTTPS) and a plain HTTP page per box, the
 * box's web admin (the addr of its LIST entry).
 *
 * Run alone: java stubs.BoxRelay [port]  (prints pos.relay.url and pos.completion.url).
 */
public class BoxRelay {

	static final String AGENT_PREFIX = "BOX/";

	/** A box as boxes.json describes it, with the client holding it. */
	static class Box {
		String code;
		String pin;
		String state;
		String state_desc;
		String update_state;
		String version;
		Client holder;
	}

	/** One app connection: the user of its handshake and the box it is attached to. */
	class Client implements BoxJob.Link {
		final WebSocket socket;
		final String user;
		Box box;

		Client(WebSocket socket, String user) {
			this.socket = socket;
			this.user = user;
		}

		@Override
		public void send(JsonObject message) {
			message.addProperty("uid", String.format("%08d", uids.incrementAndGet()));
			String text = message.toString();
			sent.add(text);
			try {
				socket.send(text);
				// Java-WebSocket's selector thread can clear the write interest just after this
				// frame was queued (it had found the queue empty), and the frame then waits for the
				// next send: ask for the write again until the queue has gone out.
				Server running = server;
				while (running != null && socket.isOpen() && !((WebSocketImpl) socket).outQueue.isEmpty()) {
					running.onWriteDemand(socket);
					Thread.sleep(1);
				}
			} catch (RuntimeException e) {
				System.err.println("BoxRelay: not sent to " + user + ": " + e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public String boxCode() {
			return box == null ? null : box.code;
		}

		@Override
		public String boxVersion() {
			return box == null ? null : box.version;
		}

		@Override
		public void issued(String code, String pin) {
			Codes backend = codes;
			if (backend != null) {
				backend.issued(user, code, pin);
			}
		}
	}

	/** The backend side of the operation codes the boxes issue (the POS REST stand-in settles them). */
	public interface Codes {
		void issued(String user, String code, String pin);
	}

	/** Told of each operation code a job issues, with the user attached to the box. */
	public volatile Codes codes;

	private final Map<String, Box> boxes = new LinkedHashMap<>();
	private final Map<String, String> passwords;
	private final List<BoxJob> jobs = new CopyOnWriteArrayList<>();
	private final List<String> sent = new CopyOnWriteArrayList<>();
	private final List<String> confirmed = new CopyOnWriteArrayList<>();
	private final AtomicLong uids = new AtomicLong();
	private final CompletionServer completion;
	private Server server;
	private HttpServer admin;
	private String url;

	public BoxRelay() throws IOException {
		this(Paths.get("stubs/data/boxes.json"), Paths.get("stubs/data/users.json"));
	}

	public BoxRelay(Path boxesFile, Path usersFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(boxesFile, StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("boxes")) {
				JsonObject data = element.getAsJsonObject();
				Box box = new Box();
				box.code = data.get("code").getAsString();
				box.pin = data.get("pin").getAsString();
				box.state = data.get("state").getAsString();
				box.state_desc = data.get("state_desc").getAsString();
				box.update_state = data.get("update_state").getAsString();
				box.version = data.get("version").getAsString();
				boxes.put(box.code, box);
			}
		}
		passwords = readUsers(usersFile);
		completion = new CompletionServer(passwords, jobs);

		// The jobs of the box, one line each (their helpers add them here):
		register(new IdentificationJob());
		register(new ResetJob());
		register(new CopyJob());
		register(new BackupJob());
		register(new TestingJob());
	}

	/** user name to password, from a users file in the POS REST stand-in's format. */
	static Map<String, String> readUsers(Path usersFile) throws IOException {
		Map<String, String> users = new LinkedHashMap<>();
		try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
			for (JsonElement user : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("users")) {
				users.put(user.getAsJsonObject().get("username").getAsString(),
						user.getAsJsonObject().get("password").getAsString());
			}
		}
		return users;
	}

	/** The user of a "Basic base64(user:password)" header when it matches the users file, else null. */
	static String basicUser(Map<String, String> users, String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String decoded;
		try {
			decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = decoded.substring(0, colon);
		return decoded.substring(colon + 1).equals(users.get(user)) ? user : null;
	}

	public BoxRelay register(BoxJob job) {
		jobs.add(job);
		return this;
	}

	public <T extends BoxJob> T job(Class<T> type) {
		for (BoxJob job : jobs) {
			if (type.isInstance(job)) {
				return type.cast(job);
			}
		}
		return null;
	}

	/** Starts the relay on a free local port (and the completion and admin servers); returns its ws:// URL. */
	public String start() throws IOException {
		return start(0);
	}

	public String start(int port) throws IOException {
		admin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		admin.createContext("/box/", this::adminPage);
		admin.start();
		completion.start();
		server = new Server(port);
		server.start();
		try {
			if (!server.started.await(10, TimeUnit.SECONDS)) {
				throw new IOException("relay did not start");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		url = "ws://127.0.0.1:" + server.getPort() + "/relay/box/websocket/pos";
		return url;
	}

	/** The completion POST address (pos.completion.url), once started. */
	public String completionUrl() {
		return completion.url();
	}

	public void stop() {
		try {
			if (server != null) {
				server.stop(1000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = null;
		if (admin != null) {
			admin.stop(0);
			admin = null;
		}
		completion.stop();
	}

	/** The user holding a box, or null. */
	public synchronized String holder(String code) {
		Box box = boxes.get(code);
		return box == null || box.holder == null ? null : box.holder.user;
	}

	/** Whether no client holds a box. */
	public synchronized boolean idle() {
		for (Box box : boxes.values()) {
			if (box.holder != null) {
				return false;
			}
		}
		return true;
	}

	/** Every message sent so far, as JSON text. */
	public List<String> sent() {
		return new ArrayList<>(sent);
	}

	/** The uids the app has confirmed. */
	public List<String> confirmed() {
		return new ArrayList<>(confirmed);
	}

	private void handle(Client client, String text) {
		JsonObject message = JsonParser.parseString(text).getAsJsonObject();
		String type = text(message, "type");
		String name = text(message, "name");
		if ("MANAGE".equals(type) && "status".equals(name)) {
			client.send(list(text(message, "argv0Para")));
		} else if ("CONN".equals(type) && ("auth".equals(name) || "reconnect".equals(name))) {
			JsonObject auth = message.has("auth") ? message.getAsJsonObject("auth") : new JsonObject();
			client.send(attach(client, text(auth, "code"), text(auth, "pin")));
		} else if ("CONN".equals(type) && "disconnect".equals(name)) {
			client.send(reply("CONN", "disconnect", release(client) ? "ok" : "son_not_connected"));
		} else if ("CONFIRM".equals(type)) {
			for (JsonObject confirm = message; confirm != null; confirm = confirm.has("next") ? confirm.getAsJsonObject("next") : null) {
				confirmed.add(text(confirm, "uid"));
			}
		} else if ("RESETBOX".equals(type) || "COM".equals(type) || "SERVICE".equals(type)) {
			if (client.box == null) {
				client.send(reply("ERROR", "not_connected", null));
				return;
			}
			for (BoxJob job : jobs) {
				if (job.onMessage(client, message) && !"RESETBOX".equals(type)) {
					return;
				}
			}
			if (!"RESETBOX".equals(type)) {
				System.err.println("BoxRelay: no job takes " + text);
			}
		} else {
			System.err.println("BoxRelay: unknown message " + text);
		}
	}

	/** INFO LIST with the boxes of a "code:pin#code:pin" list that exist with that PIN. */
	private synchronized JsonObject list(String codes) {
		JsonArray sons = new JsonArray();
		for (String entry : codes == null ? new String[0] : codes.split("#")) {
			int colon = entry.indexOf(':');
			Box box = colon < 0 ? null : boxes.get(entry.substring(0, colon));
			if (box == null || !box.pin.equals(entry.substring(colon + 1))) {
				continue;
			}
			JsonObject son = new JsonObject();
			son.addProperty("code", box.code);
			son.addProperty("pin", box.pin);
			son.addProperty("hasClient", box.holder != null);
			son.addProperty("state", box.state);
			son.addProperty("state_desc", box.state_desc);
			son.addProperty("update_state", box.update_state);
			son.addProperty("userAgent", AGENT_PREFIX + box.version);
			// A box off the grid has no address to reach its web admin at.
			if (!"OFF_GRID".equals(box.state)) {
				son.addProperty("addr", "127.0.0.1:" + admin.getAddress().getPort() + "/box/" + box.code);
			}
			sons.add(son);
		}
		JsonObject list = reply("INFO", "LIST", null);
		list.add("sonList", sons);
		return list;
	}

	private synchronized JsonObject attach(Client client, String code, String pin) {
		Box box = code == null ? null : boxes.get(code);
		if (box == null || !box.pin.equals(pin)) {
			return reply("ERROR", "forbidden", null);
		}
		if (box.holder != null && box.holder != client) {
			return reply("CONN", "result", "not_available");
		}
		if ("OFF_GRID".equals(box.state)) {
			return reply("CONN", "result", "son_not_connected");
		}
		release(client);
		box.holder = client;
		client.box = box;
		JsonObject ok = reply("CONN", "result", "ok");
		ok.addProperty("argv0Para", AGENT_PREFIX + box.version);
		return ok;
	}

	/** Frees the client's box; false when it held none. */
	private synchronized boolean release(Client client) {
		if (client.box == null) {
			return false;
		}
		client.box.holder = null;
		client.box = null;
		return true;
	}

	private static JsonObject reply(String type, String name, String value) {
		JsonObject message = new JsonObject();
		message.addProperty("type", type);
		message.addProperty("name", name);
		if (value != null) {
			message.addProperty("value", value);
		}
		return message;
	}

	/** The box's web admin: its code, version, state and who holds it. */
	private void adminPage(HttpExchange exchange) throws IOException {
		String html;
		int status = 200;
		synchronized (this) {
			Box box = boxes.get(exchange.getRequestURI().getPath().substring("/box/".length()));
			if (box == null) {
				status = 404;
				html = "<html><body>No such box</body></html>";
			} else {
				html = "<html><body><h1>Box " + box.code + "</h1><p>Version " + box.version + "</p><p>State "
						+ box.state + " (" + box.state_desc + ")</p><p>Client: "
						+ (box.holder == null ? "none" : box.holder.user) + "</p></body></html>";
			}
		}
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private class Server extends WebSocketServer {
		final CountDownLatch started = new CountDownLatch(1);

		Server(int port) {
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			setReuseAddr(true);
		}

		@Override
		public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
				ClientHandshake request) throws InvalidDataException {
			ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
			String user = basicUser(passwords, request.getFieldValue("Authorization"));
			if (user == null) {
				// The library answers a refused handshake with a page of its own; the 401 is queued
				// first, so that is the status the client reads.
				((WebSocketImpl) conn).outQueue.add(ByteBuffer.wrap(("HTTP/1.1 401 Unauthorized\r\n"
						+ "WWW-Authenticate: Basic realm=\"relay\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII)));
				throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad credentials");
			}
			conn.setAttachment(new Client(conn, user));
			return builder;
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			Client client = conn.getAttachment();
			if (client != null) {
				release(client);
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			try {
				handle(conn.getAttachment(), message);
			} catch (RuntimeException e) {
				System.err.println("BoxRelay: failed on " + message);
				e.printStackTrace();
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			System.err.println("BoxRelay: " + ex);
		}

		@Override
		public void onStart() {
			started.countDown();
		}
	}

	public static void main(String[] args) throws Exception {
		BoxRelay relay = new BoxRelay();
		System.out.println("pos.relay.url=" + relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
		System.out.println("pos.completion.url=" + relay.completionUrl());
	}
}
