package stubs;

import static stubs.BoxJob.code;
import static stubs.BoxJob.error;
import static stubs.BoxJob.event;
import static stubs.BoxJob.pin;
import static stubs.BoxJob.readData;
import static stubs.BoxJob.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the identification job of the USB box (class PHInfoManagement; the real box and the
 * phones on its ports are not rebuilt). The phones plugged into each box, with what the box reads
 * from them, and the shop's attributes a user can set on a phone come from
 * stubs/data/identification.json. Commands: PHINFO_SEARCH lists the phones (ProcessEvent 70, 71);
 * PHINFO_ADB_INFO / PHINFO_IDEVICE_INFO / PHINFO_IO_INFO read one (75 / 73 / 78, with a new
 * identification code and PIN), or ask for the phone's helper app first (76); SERVICE
 * PHINFO_SAVE_INFO keeps the note and attribute values for the phone of a code; PHINFO_CANCEL and
 * RESETBOX drop a pending reading. Boxes older than 1.0-R040 have no identification.
 */
public class IdentificationJob implements BoxJob {

	/** What a user saved for a phone: the note and attribute key to value text. */
	public static class Saved {
		public final String code;
		public final String note;
		public final Map<String, String> attributes = new LinkedHashMap<>();

		Saved(String code, String note) {
			this.code = code;
			this.note = note;
		}
	}

	private static final String AGENT_APP = "phinfo-agent.apk";

	private final Map<String, JsonArray> phones = new LinkedHashMap<>();
	private final JsonArray attributes;
	private final Random random = new Random();
	/** Identification code to phone id, for every reading made. */
	private final Map<String, String> readings = new LinkedHashMap<>();
	/** Box code to the phone id waiting for its helper app. */
	private final Map<String, String> pending = new LinkedHashMap<>();

	/** Phone id to what was last saved for it. */
	public final Map<String, Saved> saved = new ConcurrentHashMap<>();
	/** Phone ids whose reading was cancelled, in order. */
	public final List<String> cancelled = new CopyOnWriteArrayList<>();

	public IdentificationJob() throws IOException {
		this(Paths.get("stubs/data/identification.json"));
	}

	public IdentificationJob(Path dataFile) throws IOException {
		JsonObject data = readData(dataFile);
		attributes = data.getAsJsonArray("attributes");
		for (Map.Entry<String, JsonElement> box : data.getAsJsonObject("boxes").entrySet()) {
			phones.put(box.getKey(), box.getValue().getAsJsonArray());
		}
	}

	@Override
	public synchronized boolean onMessage(Link link, JsonObject message) {
		String type = text(message, "type");
		String name = text(message, "name");
		if ("RESETBOX".equals(type)) {
			cancel(link);
			return false;
		}
		if (!"PHInfoManagement".equals(text(message, "cl")) || link.boxVersion().compareTo("1.0-R040") < 0) {
			return false;
		}
		if ("SERVICE".equals(type) && "PHINFO_SAVE_INFO".equals(name)) {
			save(link, message);
		} else if ("PHINFO_SEARCH".equals(name)) {
			search(link);
		} else if ("PHINFO_ADB_INFO".equals(name)) {
			info(link, text(message, "value"), 75);
		} else if ("PHINFO_IDEVICE_INFO".equals(name)) {
			info(link, "APPLE@" + text(message, "value"), 73);
		} else if ("PHINFO_IO_INFO".equals(name)) {
			info(link, "IO@" + text(message, "value"), 78);
		} else if ("PHINFO_CANCEL".equals(name)) {
			cancel(link);
		} else {
			return false;
		}
		return true;
	}

	private void search(Link link) {
		link.send(event(70));
		JsonArray androids = new JsonArray(), idevices = new JsonArray(), iodevices = new JsonArray();
		for (JsonElement element : phones(link)) {
			JsonObject phone = element.getAsJsonObject();
			String id = text(phone, "id");
			JsonObject entry = new JsonObject();
			entry.addProperty("device", id);
			entry.addProperty("device_id", id);
			entry.addProperty("name", text(phone, "name"));
			entry.addProperty("model", text(phone, "model"));
			entry.addProperty("manufacturer", text(phone, "manufacturer"));
			entry.addProperty("valid", !phone.has("valid") || phone.get("valid").getAsBoolean());
			if (id.startsWith("APPLE@")) {
				entry.addProperty("imei", imeis(phone).isEmpty() ? null : imeis(phone).get(0));
				idevices.add(entry);
			} else if (id.startsWith("IO@")) {
				iodevices.add(entry);
			} else {
				androids.add(entry);
			}
		}
		JsonObject reply = event(71);
		reply.addProperty("argv0Para", androids.toString());
		reply.addProperty("argv1Para", idevices.toString());
		reply.addProperty("argv2Para", iodevices.toString());
		link.send(reply);
	}

	/** Reads the phone on the port, or asks for its helper app and keeps the reading pending. */
	private void info(Link link, String id, int req) {
		JsonObject phone = null;
		for (JsonElement element : phones(link)) {
			if (id.equals(text(element.getAsJsonObject(), "id"))) {
				phone = element.getAsJsonObject();
			}
		}
		String agent = phone == null ? null : text(phone, "agent");
		if ("missing".equals(agent) || "no_permissions".equals(agent)) {
			pending.put(link.boxCode(), id);
			JsonObject warning = event(76);
			warning.addProperty("argv0Para", "missing".equals(agent) ? "1" : "2");
			warning.addProperty("argv1Para", AGENT_APP);
			link.send(warning);
			return;
		}
		String code = code(random);
		String pin = pin(random);
		JsonObject result = new JsonObject();
		if (phone == null) {
			result.addProperty("result", "not_found");
		} else {
			readings.put(code, id);
			link.issued(code, pin);
			result.addProperty("result", "ok");
			result.add("data", details(phone));
		}
		JsonObject reply = event(req);
		reply.addProperty("argv0Para", result.toString());
		reply.addProperty("argv1Para", code);
		reply.addProperty("argv2Para", pin);
		link.send(reply);
	}

	/** The phone's reading as parameters, apps, features and the attributes it can be given. */
	private JsonObject details(JsonObject phone) {
		String id = text(phone, "id");
		String method = id.startsWith("APPLE@") ? "lockdown" : id.startsWith("IO@") ? "io" : "adb";
		JsonArray params = new JsonArray();
		param(params, method, "DeviceName", text(phone, "name"));
		param(params, method, "Manufacturer", text(phone, "manufacturer"));
		param(params, method, "Model", text(phone, "model"));
		param(params, method, "ProductName", text(phone, "os"));
		param(params, method, "ProductVersion", text(phone, "os_version"));
		param(params, method, "SerialNumber", text(phone, "serial"));
		List<String> imeis = imeis(phone);
		for (int i = 0; i < imeis.size(); i++) {
			param(params, method, i == 0 ? "IMEI" : "IMEI" + (i + 1), imeis.get(i));
		}
		if (phone.has("capacity_gb")) {
			param(params, method, "Capacity", "device size with M = 1000*1000: " + phone.get("capacity_gb").getAsInt() + " GB");
		}
		if (phone.has("sim")) {
			param(params, method, "SIMPresent", String.valueOf(phone.get("sim").getAsBoolean()));
		}
		if (phone.has("accounts")) {
			JsonObject accounts = new JsonObject();
			accounts.addProperty("result", "ok");
			accounts.add("accounts", phone.get("accounts"));
			param(params, method, "Accounts", accounts.toString());
			StringBuilder lines = new StringBuilder();
			for (JsonElement account : phone.getAsJsonArray("accounts")) {
				lines.append("Account {name=").append(text(account.getAsJsonObject(), "name"))
						.append(", type=").append(text(account.getAsJsonObject(), "type")).append("}\n");
			}
			param(params, method, "AccountsInternal", lines.toString());
		}
		if (id.startsWith("APPLE@")) {
			param(params, method, "FindIPhone", String.valueOf(phone.has("find_my_iphone") && phone.get("find_my_iphone").getAsBoolean()));
		} else if (!id.startsWith("IO@")) {
			JsonObject rooted = new JsonObject();
			rooted.addProperty("result", phone.has("rooted") && phone.get("rooted").getAsBoolean() ? "ok" : "ko");
			param(params, method, "Rooted", rooted.toString());
		}
		if (phone.has("other")) {
			for (Map.Entry<String, JsonElement> other : phone.getAsJsonObject("other").entrySet()) {
				param(params, method, other.getKey(), other.getValue().getAsString());
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("id", id);
		data.addProperty("device", id);
		data.add("phparams", params);
		data.add("phapps", phone.has("apps") ? phone.get("apps") : new JsonArray());
		data.add("phfeatures", phone.has("features") ? phone.get("features") : new JsonArray());
		data.add("phattr", attributes);
		return data;
	}

	private static void param(JsonArray params, String method, String tag, String value) {
		if (value == null) {
			return;
		}
		JsonObject param = new JsonObject();
		param.addProperty("id", params.size() + 1);
		param.addProperty("tag", tag);
		param.addProperty("method", method);
		param.addProperty("value", value);
		params.add(param);
	}

	/** Keeps the note and the chosen attribute values for the phone read under the code. */
	private void save(Link link, JsonObject message) {
		String code = text(message, "value");
		String id = code == null ? null : readings.get(code);
		if (id == null) {
			link.send(error("PHINFO_SAVE_INFO"));
			return;
		}
		Saved entry = new Saved(code, text(message, "note"));
		if (message.has("infoparams")) {
			for (JsonElement element : message.getAsJsonArray("infoparams")) {
				JsonObject param = element.getAsJsonObject();
				entry.attributes.put(text(param, "tag"), valueText(text(param, "tag"), text(param, "value")));
			}
		}
		saved.put(id, entry);
		JsonObject reply = new JsonObject();
		reply.addProperty("type", "PHINFO_SAVE_INFO");
		reply.addProperty("value", code);
		link.send(reply);
	}

	/** The text of an attribute's value chosen by id, or the id when the attribute does not have it. */
	private String valueText(String key, String valueId) {
		for (JsonElement attribute : attributes) {
			if (attribute.getAsJsonObject().get("key").getAsString().equals(key)) {
				for (JsonElement value : attribute.getAsJsonObject().getAsJsonArray("values")) {
					if (value.getAsJsonObject().get("id").getAsString().equals(valueId)) {
						return text(value.getAsJsonObject(), "value");
					}
				}
			}
		}
		return valueId;
	}

	private void cancel(Link link) {
		String id = pending.remove(link.boxCode());
		if (id != null) {
			cancelled.add(id);
		}
	}

	private JsonArray phones(Link link) {
		JsonArray list = phones.get(link.boxCode());
		return list == null ? new JsonArray() : list;
	}

	private static List<String> imeis(JsonObject phone) {
		List<String> list = new ArrayList<>();
		if (phone.has("imei")) {
			for (JsonElement imei : phone.getAsJsonArray("imei")) {
				list.add(imei.getAsString());
			}
		}
		return list;
	}
}
