package stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the POS REST web service that the app's webservice.PosClient talks to (the real
 * service and its SMS and mail gateways are not rebuilt). Users and their account data come from
 * stubs/data/users.json (shared with the box relay stand-in). Every call but recover and the
 * contacts download needs the Basic credentials of a user (401 otherwise). Codes are created from
 * the uploaded contacts with a code, PIN and expiry, activated, listed, consumed or released by
 * operation; the SMS and emails it is asked to send are kept in lists (getSms(), getMails()) and
 * appended to target/stub-outbox.log.
 *
 * Paths, under the base URL that start() returns (…/api):
 * GET account; POST code, code/activate, code/sms, code/email, contacts/sms, contacts/email,
 * report/email, recover, operation, codes; GET contacts/{code}?pin= (the link sent by SMS).
 *
 * Run alone: java stubs.PosServer [port]  (prints the base URL for -Dpos.server.url).
 */
public class PosServer {

	public static class Sms {
		public final String to;
		public final String text;

		Sms(String to, String text) {
			this.to = to;
			this.text = text;
		}

		@Override
		public String toString() {
			return "SMS to=" + to + " text=" + text;
		}
	}

	public static class Mail {
		public final String to;
		public final String subject;
		public final String body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}

		@Override
		public String toString() {
			return "MAIL to=" + to + " subject=" + subject + " body=" + body.replace("\n", "\\n");
		}
	}

	/** A code as the server keeps it; the public part goes out as webservice.model.Code. */
	static class StoredCode {
		String value;
		String pin;
		String source_name;
		String tier_name;
		Long consumed_at;
		Integer consumption_count = 0;
		Integer contact_count;
		Long created_at;
		Long expires_at;
		Long last_modified_at;
		Long refunded_at;
		transient String owner;
		transient boolean activated;
		transient List<String> vcards;
		/** The operations settled on it (copyfinished, releaseCode*, cancel*), in order. */
		transient List<String> operations = new ArrayList<>();
	}

	private static final long CODE_VALIDITY_MS = 30L * 24 * 60 * 60 * 1000;
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	private final Random random = new Random();
	private final Path outboxFile;
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private final Map<String, StoredCode> codes = new LinkedHashMap<>();
	private final List<Sms> sms = new ArrayList<>();
	private final List<Mail> mails = new ArrayList<>();
	private HttpServer server;
	private String baseUrl;

	public PosServer() throws IOException {
		this(Paths.get("stubs/data/users.json"), Paths.get("target/stub-outbox.log"));
	}

	public PosServer(Path usersFile, Path outboxFile) throws IOException {
		this.outboxFile = outboxFile;
		try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
			for (JsonElement user : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("users")) {
				users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
			}
		}
	}

	/** Starts on a free local port and returns the base URL to give the app as pos.server.url. */
	public String start() throws IOException {
		return start(0);
	}

	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
		return baseUrl;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public synchronized List<Sms> getSms() {
		return new ArrayList<>(sms);
	}

	public synchronized List<Mail> getMails() {
		return new ArrayList<>(mails);
	}

	/** The codes a user holds, as the codes call lists them. */
	public synchronized List<String> getCodeValues(String username) {
		List<String> values = new ArrayList<>();
		for (StoredCode code : codes.values()) {
			if (code.owner.equals(username)) {
				values.add(code.value);
			}
		}
		return values;
	}

	/** An operation code a box issued for a user's job (copy, reset, identification, backup, testing), settled by operation. */
	public synchronized void addBoxCode(String username, String value, String pin) {
		long now = System.currentTimeMillis();
		StoredCode code = new StoredCode();
		code.value = value;
		code.pin = pin;
		code.owner = username;
		code.contact_count = 0;
		code.activated = true;
		code.created_at = now;
		code.last_modified_at = now;
		code.expires_at = now + CODE_VALIDITY_MS;
		codes.put(value, code);
	}

	/** The operations settled on a code, in order (none for an unknown one). */
	public synchronized List<String> operations(String value) {
		StoredCode code = codes.get(value);
		return code == null ? new ArrayList<>() : new ArrayList<>(code.operations);
	}

	/** Whether a code was given back (released or cancelled). */
	public synchronized boolean refunded(String value) {
		StoredCode code = codes.get(value);
		return code != null && code.refunded_at != null;
	}

	/** How many times a code was consumed (0 for an unknown one). */
	public synchronized int consumptions(String value) {
		StoredCode code = codes.get(value);
		return code == null ? 0 : code.consumption_count;
	}

	private static class HttpError extends Exception {
		final int status;

		HttpError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String contentType = "application/json; charset=UTF-8";
		String reply;
		try {
			String path = exchange.getRequestURI().getPath().substring("/api".length());
			String method = exchange.getRequestMethod();
			byte[] body = readAll(exchange.getRequestBody());
			synchronized (this) {
				if (method.equals("POST") && path.equals("/recover")) {
					reply = recover(data(body));
				} else if (method.equals("GET") && path.startsWith("/contacts/")) {
					reply = download(path.substring("/contacts/".length()), exchange.getRequestURI().getRawQuery());
					contentType = "text/x-vcard; charset=UTF-8";
				} else {
					String user = authenticate(exchange);
					reply = route(method, path, user, body);
				}
			}
		} catch (HttpError e) {
			status = e.status;
			JsonObject error = new JsonObject();
			error.addProperty("error", e.getMessage());
			reply = error.toString();
		} catch (RuntimeException e) {
			status = 400;
			JsonObject error = new JsonObject();
			error.addProperty("error", String.valueOf(e));
			reply = error.toString();
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String route(String method, String path, String user, byte[] body) throws HttpError, IOException {
		if (method.equals("GET") && path.equals("/account")) {
			return users.get(user).get("account").toString();
		}
		if (!method.equals("POST")) {
			throw new HttpError(404, "no such call");
		}
		switch (path) {
			case "/code":
				return createCode(user, data(body));
			case "/code/activate":
				return activate(user, data(body));
			case "/code/sms":
				return sendCodeSms(user, data(body));
			case "/code/email":
				return sendCodeEmail(user, data(body));
			case "/contacts/sms":
				return sendContactsSms(user, data(body));
			case "/contacts/email":
				return sendContactsEmail(user, data(body));
			case "/report/email":
				return sendReportEmail(user, data(body));
			case "/operation":
				return operation(user, data(body));
			case "/codes":
				return listCodes(user);
			default:
				throw new HttpError(404, "no such call");
		}
	}

	private String authenticate(HttpExchange exchange) throws HttpError {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String decoded;
			try {
				decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				throw new HttpError(401, "bad credentials");
			}
			int colon = decoded.indexOf(':');
			if (colon > -1) {
				JsonObject user = users.get(decoded.substring(0, colon));
				if (user != null && user.get("password").getAsString().equals(decoded.substring(colon + 1))) {
					return decoded.substring(0, colon);
				}
			}
		}
		throw new HttpError(401, "bad credentials");
	}

	/** request.data of a body {"request":{"meta":{…},"data":{…}}}. */
	private static JsonObject data(byte[] body) {
		JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonObject("request");
		JsonElement data = request.get("data");
		return data == null || data.isJsonNull() ? new JsonObject() : data.getAsJsonObject();
	}

	private static String text(JsonObject data, String name) throws HttpError {
		JsonElement value = data.get(name);
		if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
			throw new HttpError(400, "missing " + name);
		}
		return value.getAsString();
	}

	private String createCode(String user, JsonObject data) throws HttpError {
		JsonObject transfer = data.getAsJsonObject("transfer");
		if (transfer == null || !transfer.has("vcards")) {
			throw new HttpError(400, "missing transfer");
		}
		List<String> vcards = new ArrayList<>();
		for (JsonElement vcard : transfer.getAsJsonArray("vcards")) {
			vcards.add(vcard.getAsString());
		}
		long now = System.currentTimeMillis();
		StoredCode code = new StoredCode();
		do {
			code.value = randomText(CODE_CHARS, 8);
		} while (codes.containsKey(code.value));
		code.pin = randomText("0123456789", 4);
		code.owner = user;
		code.vcards = vcards;
		code.contact_count = vcards.size();
		code.source_name = transfer.has("device") && !transfer.get("device").isJsonNull()
				? transfer.get("device").getAsString() : null;
		code.tier_name = tierFor(users.get(user).getAsJsonObject("account").getAsJsonArray("tiers"), vcards.size());
		code.created_at = now;
		code.last_modified_at = now;
		code.expires_at = now + CODE_VALIDITY_MS;
		codes.put(code.value, code);

		JsonObject reply = new JsonObject();
		reply.addProperty("code", code.value);
		reply.addProperty("pin", code.pin);
		return reply.toString();
	}

	/** The tier with the lowest limit that holds count; above every limit, the highest. */
	private static String tierFor(JsonArray tiers, int count) {
		String name = null;
		long best = Long.MAX_VALUE;
		String highest = null;
		long highestLimit = Long.MIN_VALUE;
		for (JsonElement element : tiers) {
			JsonObject tier = element.getAsJsonObject();
			long limit = tier.get("limit").getAsLong();
			if (count <= limit && limit < best) {
				best = limit;
				name = tier.get("name").getAsString();
			}
			if (limit > highestLimit) {
				highestLimit = limit;
				highest = tier.get("name").getAsString();
			}
		}
		return name != null ? name : highest;
	}

	private String randomText(String chars, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			text.append(chars.charAt(random.nextInt(chars.length())));
		}
		return text.toString();
	}

	/** The user's code with this value and PIN: 404 when unknown, 403 on a wrong PIN. */
	private StoredCode ownCode(String user, JsonObject data) throws HttpError {
		StoredCode code = codes.get(text(data, "code"));
		if (code == null || !code.owner.equals(user)) {
			throw new HttpError(404, "unknown code");
		}
		if (!code.pin.equals(text(data, "pin"))) {
			throw new HttpError(403, "wrong pin");
		}
		return code;
	}

	/** A code that can be sent: activated and not expired (409 otherwise). */
	private StoredCode activeCode(String user, JsonObject data) throws HttpError {
		StoredCode code = ownCode(user, data);
		if (!code.activated) {
			throw new HttpError(409, "code not activated");
		}
		if (System.currentTimeMillis() > code.expires_at) {
			throw new HttpError(409, "code expired");
		}
		return code;
	}

	private String activate(String user, JsonObject data) throws HttpError {
		StoredCode code = ownCode(user, data);
		if (System.currentTimeMillis() > code.expires_at) {
			throw new HttpError(409, "code expired");
		}
		code.activated = true;
		code.last_modified_at = System.currentTimeMillis();
		JsonObject reply = new JsonObject();
		reply.addProperty("expiration", code.expires_at);
		return reply.toString();
	}

	private String sendCodeSms(String user, JsonObject data) throws HttpError, IOException {
		StoredCode code = activeCode(user, data);
		send(new Sms(text(data, "to"), "Code " + code.value + " PIN " + code.pin
				+ " valid until " + new Date(code.expires_at)));
		return ok();
	}

	private String sendContactsSms(String user, JsonObject data) throws HttpError, IOException {
		StoredCode code = activeCode(user, data);
		send(new Sms(text(data, "to"), "Your " + code.contact_count + " contacts: " + downloadLink(code)));
		return ok();
	}

	private String sendCodeEmail(String user, JsonObject data) throws HttpError, IOException {
		StoredCode code = activeCode(user, data);
		send(new Mail(text(data, "to"), "Your contacts code",
				"Code: " + code.value + "\nPIN: " + code.pin + "\nValid until: " + new Date(code.expires_at)));
		return ok();
	}

	private String sendContactsEmail(String user, JsonObject data) throws HttpError, IOException {
		StoredCode code = activeCode(user, data);
		send(new Mail(text(data, "to"), "Your " + code.contact_count + " contacts",
				"Download: " + downloadLink(code) + "\n\n" + String.join("", code.vcards)));
		return ok();
	}

	/** A report of a job run with a code (a code of the box jobs need not be one of the user's). */
	private String sendReportEmail(String user, JsonObject data) throws HttpError, IOException {
		String operation = data.has("operation") && !data.get("operation").isJsonNull()
				? data.get("operation").getAsString() : "code";
		String value = data.has("code") && !data.get("code").isJsonNull() ? data.get("code").getAsString() : "";
		StringBuilder body = new StringBuilder("Operation: " + operation + "\nCode: " + value + "\nBy: " + user);
		StoredCode code = codes.get(value);
		if (code != null && code.owner.equals(user)) {
			body.append("\nContacts: ").append(code.contact_count)
					.append("\nTier: ").append(code.tier_name)
					.append("\nCreated: ").append(new Date(code.created_at));
		}
		send(new Mail(text(data, "to"), "Report: " + operation + " " + value, body.toString()));
		return ok();
	}

	private String downloadLink(StoredCode code) {
		return baseUrl + "/contacts/" + code.value + "?pin=" + code.pin;
	}

	/** The contacts link: the vCards of an activated code, counted as one consumption. */
	private String download(String value, String query) throws HttpError {
		StoredCode code = codes.get(value);
		String pin = null;
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("pin=")) {
					pin = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
				}
			}
		}
		if (code == null || !code.activated || !code.pin.equals(pin)) {
			throw new HttpError(404, "unknown code");
		}
		if (System.currentTimeMillis() > code.expires_at) {
			throw new HttpError(410, "code expired");
		}
		consume(code);
		return String.join("", code.vcards);
	}

	private static void consume(StoredCode code) {
		long now = System.currentTimeMillis();
		code.consumed_at = now;
		code.consumption_count++;
		code.last_modified_at = now;
	}

	/** copyfinished consumes the code; releaseCode* and cancel* give it back (refunded). */
	private String operation(String user, JsonObject data) throws HttpError {
		String operation = text(data, "operation");
		StoredCode code = codes.get(text(data, "code"));
		if (code == null || !code.owner.equals(user)) {
			throw new HttpError(404, "unknown code");
		}
		if (operation.equals("copyfinished")) {
			consume(code);
		} else if (operation.startsWith("release") || operation.startsWith("cancel")) {
			code.refunded_at = System.currentTimeMillis();
			code.last_modified_at = code.refunded_at;
		} else {
			throw new HttpError(400, "unknown operation " + operation);
		}
		code.operations.add(operation);
		return ok();
	}

	private String listCodes(String user) {
		List<StoredCode> own = new ArrayList<>();
		for (StoredCode code : codes.values()) {
			if (code.owner.equals(user)) {
				own.add(code);
			}
		}
		JsonObject reply = new JsonObject();
		reply.add("codes", gson.toJsonTree(own));
		return reply.toString();
	}

	/** A known email gets a mail with its user name and a reset token; an unknown one is a 401. */
	private String recover(JsonObject data) throws HttpError, IOException {
		String email = text(data, "email");
		for (JsonObject user : users.values()) {
			if (user.get("email").getAsString().equalsIgnoreCase(email)) {
				send(new Mail(email, "Password recovery", "User: " + user.get("username").getAsString()
						+ "\nReset token: " + randomText(CODE_CHARS, 12)));
				return ok();
			}
		}
		throw new HttpError(401, "unknown email");
	}

	private void send(Object message) throws IOException {
		if (message instanceof Sms) {
			sms.add((Sms) message);
		} else {
			mails.add((Mail) message);
		}
		if (outboxFile.getParent() != null) {
			Files.createDirectories(outboxFile.getParent());
		}
		Files.write(outboxFile, (new Date() + " " + message + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String ok() {
		JsonObject reply = new JsonObject();
		reply.addProperty("result", "ok");
		return reply.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		PosServer server = new PosServer();
		System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

}
