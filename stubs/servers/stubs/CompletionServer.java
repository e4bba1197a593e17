package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the completion server that WebsocketService's StartCompletionTask posts to (the
 * real one is not rebuilt); started by BoxRelay. HTTPS on a free local port with a self-signed
 * certificate for 127.0.0.1 made at run time with the JDK's keytool; start() makes this JVM's
 * HttpsURLConnection trust it.
 *
 * POST code, pin, language, zone (form), Basic credentials of a user of the users file (401
 * otherwise). Answer (200): &lt;out&gt; with the params resultCode ("0", or "1" with an error when no
 * job knows the code), resultid (the code), resultpin (the pin), and the &lt;devices&gt; element that
 * the box job owning the code supplies (a BoxJob that also implements Devices).
 */
public class CompletionServer {

	static final String PATH = "/scrax/inline/auth/jspTransform.jsp";
	private static final char[] STORE_PASS = "relay-tls".toCharArray();
	private static KeyStore keyStore;

	/** Implemented by the box job that issues copy codes. */
	public interface Devices {
		/** The &lt;devices&gt; element for the posted form (code, pin, language, zone), or null when the code is not this job's. */
		String devicesXml(Map<String, String> form);
	}

	private final Map<String, String> passwords;
	private final List<BoxJob> jobs;
	private HttpsServer server;
	private String url;

	CompletionServer(Map<String, String> passwords, List<BoxJob> jobs) {
		this.passwords = passwords;
		this.jobs = jobs;
	}

	/** A key pair and self-signed certificate for 127.0.0.1 and localhost, made once per JVM. */
	static synchronized KeyStore keyStore() throws IOException {
		if (keyStore == null) {
			Path dir = Files.createTempDirectory("relay-tls");
			Path file = dir.resolve("relay-tls.p12");
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", file.toString(), "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS))
					.redirectErrorStream(true).start();
			String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed: " + output);
				}
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(file)) {
					store.load(in, STORE_PASS);
				}
				keyStore = store;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return keyStore;
	}

	public String start() throws IOException {
		try {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore(), STORE_PASS);
			SSLContext serverContext = SSLContext.getInstance("TLS");
			serverContext.init(keys.getKeyManagers(), null, null);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keyStore());
			SSLContext clientContext = SSLContext.getInstance("TLS");
			clientContext.init(null, trust.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		server.createContext(PATH, this::handle);
		server.start();
		url = "https://127.0.0.1:" + server.getAddress().getPort() + PATH;
		return url;
	}

	public String url() {
		return url;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		String body;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			body = "";
		} else if (BoxRelay.basicUser(passwords, exchange.getRequestHeaders().getFirst("Authorization")) == null) {
			status = 401;
			body = "";
		} else {
			status = 200;
			body = answer(form(readAll(exchange.getRequestBody())));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(Map<String, String> form) {
		String devices = null;
		for (BoxJob job : jobs) {
			if (job instanceof Devices && (devices = ((Devices) job).devicesXml(form)) != null) {
				break;
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><out>");
		param(xml, "resultCode", devices != null ? "0" : "1");
		if (devices == null) {
			param(xml, "error", form.get("code") == null || form.get("pin") == null ? "missing code or pin" : "unknown code");
		}
		param(xml, "resultid", form.getOrDefault("code", "-"));
		param(xml, "resultpin", form.getOrDefault("pin", "-"));
		if (devices != null) {
			xml.append(devices);
		}
		return xml.append("</out>").toString();
	}

	private static void param(StringBuilder xml, String name, String value) {
		xml.append("<param><name>").append(name).append("</name><value>").append(escape(value)).append("</value></param>");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && eq < pair.length() - 1) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
