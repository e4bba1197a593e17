package stubs;

import static stubs.BoxJob.code;
import static stubs.BoxJob.error;
import static stubs.BoxJob.event;
import static stubs.BoxJob.first;
import static stubs.BoxJob.perBox;
import static stubs.BoxJob.pin;
import static stubs.BoxJob.readData;
import static stubs.BoxJob.text;

import com.google.gson.Gson;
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
import java.util.function.Supplier;

/**
 * Stand-in for the testing job of the USB box (class TestManagement: it tests the parts of a used
 * phone and grades it; the real box and the phones on its ports are not rebuilt). The phones
 * plugged into each box, with the state of each part (ok, broken or absent) and their price in top
 * condition, come from stubs/data/testing.json, keyed by box code.
 *
 * Commands: TEST_SEARCH lists the phones (ProcessEvent 504); TEST starts a run on a phone (503 with
 * the operation code and PIN) and, sent again with the operation's code once every unit is done,
 * ends it (506); TEST_ADB_INFO / TEST_IDEVICE_INFO / TEST_STDUSB_INFO read the phone (511 / 513 /
 * 515). Each test unit command (TEST_UNIT_DIAG, _GPS, ...) is run on the phone's parts and answered
 * with the unit's result (551 to 587); the same command carrying the user's answer (yes/no, OK/KO/NA,
 * NUEVO/USADO/ROTO, the accessories) is kept and answered with the confirmed result. SERVICE
 * TEST_UPDATE keeps an operation's final customer, work batch and locations, SERVICE TEST_GRADE
 * grades it from the units' results and the answers (TEST GRADE with the reuse and the redeem value),
 * SERVICE UPDATE keeps the notes of a testing code. TEST_CANCEL and RESETBOX stop the running test.
 * Boxes older than 1.0-R073 have no TestManagement.
 */
public class TestingJob implements BoxJob {

	/** A phone on a box's port: what the box reads from it and the state of each part. */
	public static class Phone {
		/** ADB@serial, APPLE@udid or STDUSB@serial. */
		public String id;
		public String name, brand, manufacturer, model, os, serial, imei;
		/** Debugging authorized (Android) or paired (Apple). */
		public boolean valid;
		/** Resale price in euros in top condition. */
		public int price;
		public String battery_cycles;
		public boolean find_my_phone;
		/** Account types still signed in. */
		public List<String> accounts = new ArrayList<>();
		/** Part name to "ok" or "broken"; a part not listed is absent. */
		public Map<String, String> units = new LinkedHashMap<>();

		String state(String part) {
			return units.getOrDefault(part, "absent");
		}
	}

	/** One run of TEST: the phone, each unit's result as the box sees it, the answers and the gradings. */
	public static class Operation {
		public final String code, pin, box, phone;
		/** running, tested, graded or cancelled. */
		public volatile String state = "running";
		/** Unit command to its result: OK, KO or NA (ESTETICS: NUEVO, USADO or ROTO). */
		public final Map<String, String> results = new ConcurrentHashMap<>();
		/** Unit command to the user's answer as sent. */
		public final Map<String, String> answers = new ConcurrentHashMap<>();
		/** Accessory (charger, cable, needle, bag, headphones) to 1 yes, 0 no, -1 not answered. */
		public final Map<String, Integer> accessories = new ConcurrentHashMap<>();
		/** TEST_UPDATE params: finalclient.id, workbatch.id, location1.id, location2.id, devicelocation. */
		public final Map<String, String> params = new ConcurrentHashMap<>();
		public final List<String> notes = new CopyOnWriteArrayList<>();
		/** Every command the box got for this run, in order. */
		public final List<String> commands = new CopyOnWriteArrayList<>();
		public volatile String reware, redeem;

		Operation(String code, String pin, String box, String phone) {
			this.code = code;
			this.pin = pin;
			this.box = box;
			this.phone = phone;
		}
	}

	/** Unit command to the ProcessEvent code of its result. */
	private static final Map<String, Integer> REQS = new LinkedHashMap<>();
	static {
		REQS.put("TEST_UNIT_DIAG", 551);
		REQS.put("TEST_UNIT_IDIAG", 551);
		REQS.put("TEST_UNIT_GPS", 553);
		REQS.put("TEST_UNIT_MAGNETIC", 555);
		REQS.put("TEST_UNIT_FLASH", 557);
		REQS.put("TEST_UNIT_SPEAKER", 559);
		REQS.put("TEST_UNIT_VIBRATION", 561);
		REQS.put("TEST_UNIT_PROXIMITY", 563);
		REQS.put("TEST_UNIT_LIGHT", 565);
		REQS.put("TEST_UNIT_WIFI", 567);
		REQS.put("TEST_UNIT_BLUETOOTH", 569);
		REQS.put("TEST_UNIT_SCREEN", 571);
		REQS.put("TEST_UNIT_TELEPHONY", 573);
		REQS.put("TEST_UNIT_FCAMERA", 575);
		REQS.put("TEST_UNIT_BCAMERA", 577);
		REQS.put("TEST_UNIT_MIC", 579);
		REQS.put("TEST_UNIT_KEYS", 581);
		REQS.put("TEST_UNIT_ESTETICS", 583);
		REQS.put("TEST_UNIT_ACCESSORIES", 587);
	}

	private static final String[] ACCESSORIES = {"charger", "cable", "needle", "bag", "headphones"};

	private final Map<String, List<Phone>> phones;
	private final Map<String, Operation> running = new ConcurrentHashMap<>();
	private final Random random = new Random();

	/** Operation code to operation, for every TEST started. */
	public final Map<String, Operation> operations = new ConcurrentHashMap<>();

	/** Issues the code of a new operation (the box's own numbering: 8 digits). */
	public volatile Supplier<String> codes = () -> code(random);

	public TestingJob() throws IOException {
		this(Paths.get("stubs/data/testing.json"));
	}

	public TestingJob(Path dataFile) throws IOException {
		Gson gson = new Gson();
		phones = perBox(readData(dataFile), phone -> gson.fromJson(phone, Phone.class));
	}

	/** The phone with that id on the box, or null. */
	public Phone phone(String box, String id) {
		return first(phones.getOrDefault(box, new ArrayList<>()), phone -> phone.id.equals(id));
	}

	@Override
	public synchronized boolean onMessage(Link link, JsonObject message) {
		String type = text(message, "type");
		String name = text(message, "name");
		JsonObject result = message.has("result") && message.get("result").isJsonObject() ? message.getAsJsonObject("result") : null;
		if ("RESETBOX".equals(type)) {
			stop(link);
			return false;
		}
		if ("SERVICE".equals(type)) {
			return service(link, name, message, result);
		}
		if (!"COM".equals(type) || !"TestManagement".equals(text(message, "cl")) || link.boxVersion().compareTo("1.0-R073") < 0) {
			return false;
		}
		Operation operation = result == null ? running.get(link.boxCode()) : operations.get(text(result, "id"));
		if (operation != null && result != null) {
			operation.commands.add(name);
		}
		if ("TEST_SEARCH".equals(name)) {
			search(link);
		} else if ("TEST".equals(name) && result == null) {
			start(link, text(message, "value"));
		} else if ("TEST".equals(name)) {
			if (operation != null) {
				operation.state = "tested";
				running.remove(link.boxCode(), operation);
				link.send(event(506, operation.code));
			}
		} else if ("TEST_ADB_INFO".equals(name) || "TEST_IDEVICE_INFO".equals(name) || "TEST_STDUSB_INFO".equals(name)) {
			info(link, name, text(message, "value"));
		} else if ("TEST_CANCEL".equals(name)) {
			stop(link);
		} else if (REQS.containsKey(name)) {
			Phone phone = phone(link.boxCode(), text(message, "value"));
			if (operation == null || phone == null) {
				link.send(error("TEST_CMD"));
			} else {
				link.send(event(REQS.get(name), unit(operation, phone, name, result).toString()));
			}
		} else {
			return false;
		}
		return true;
	}

	/** TEST_UPDATE, TEST_GRADE and UPDATE (a note) of one of its operations. */
	private boolean service(Link link, String name, JsonObject message, JsonObject result) {
		if ("UPDATE".equals(name)) {
			Operation operation = operations.get(String.valueOf(text(message, "value")));
			if (operation == null) {
				return false;
			}
			operation.notes.add(text(message, "note"));
			return true;
		}
		if (!"TEST_UPDATE".equals(name) && !"TEST_GRADE".equals(name) || result == null) {
			return false;
		}
		Operation operation = operations.get(text(result, "id"));
		if (operation == null) {
			return false;
		}
		if ("TEST_UPDATE".equals(name)) {
			if (result.has("params")) {
				for (JsonElement param : result.getAsJsonArray("params")) {
					String value = text(param.getAsJsonObject(), "value");
					if (value != null) {
						operation.params.put(text(param.getAsJsonObject(), "name"), value);
					}
				}
			}
		} else {
			grade(link, operation);
		}
		return true;
	}

	/** Every phone on the box, as the list's first argument. */
	private void search(Link link) {
		JsonArray devices = new JsonArray();
		for (Phone phone : phones.getOrDefault(link.boxCode(), new ArrayList<>())) {
			JsonObject entry = new JsonObject();
			entry.addProperty("device", phone.id);
			// A phone that is not authorized or paired shows no name yet.
			if (phone.valid) {
				entry.addProperty("name", phone.name);
			}
			entry.addProperty("valid", phone.valid);
			entry.addProperty("brand", phone.brand);
			entry.addProperty("manufacturer", phone.manufacturer);
			entry.addProperty("model", phone.model);
			entry.addProperty("os", phone.os);
			devices.add(entry);
		}
		link.send(event(504, devices.toString(), "[]"));
	}

	/** A new operation on a phone the box can test; a busy box or an unknown phone gets ERROR TEST_CMD. */
	private void start(Link link, String id) {
		Phone phone = id == null ? null : phone(link.boxCode(), id);
		if (phone == null || !phone.valid || running.containsKey(link.boxCode())) {
			link.send(error("TEST_CMD"));
			return;
		}
		Operation operation = new Operation(codes.get(), pin(random), link.boxCode(), id);
		operations.put(operation.code, operation);
		link.issued(operation.code, operation.pin);
		running.put(link.boxCode(), operation);
		link.send(event(503, operation.code, operation.pin));
	}

	private void info(Link link, String name, String id) {
		Phone phone = id == null ? null : phone(link.boxCode(), id);
		String kind = "TEST_ADB_INFO".equals(name) ? "ADB@" : "TEST_IDEVICE_INFO".equals(name) ? "APPLE@" : "STDUSB@";
		int req = "ADB@".equals(kind) ? 511 : "APPLE@".equals(kind) ? 513 : 515;
		JsonObject result = new JsonObject();
		if (phone == null || !phone.id.startsWith(kind) || !phone.valid) {
			result.addProperty("result", phone == null || !phone.id.startsWith(kind) ? "not_found" : "not_paired");
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("name", phone.name);
			data.addProperty("brand", phone.brand);
			data.addProperty("manufacturer", phone.manufacturer);
			data.addProperty("imei", phone.imei);
			data.addProperty("model", phone.model);
			data.addProperty("os", phone.os);
			data.addProperty("serial", phone.serial);
			result.addProperty("result", "ok");
			result.add("data", data);
		}
		link.send(event(req, result.toString()));
	}

	/**
	 * Runs a unit on the phone's parts, or takes the user's answer to it, and returns the unit's
	 * result as the app reads it; the unit's result as the box sees it goes into the operation.
	 */
	private JsonObject unit(Operation operation, Phone phone, String name, JsonObject message) {
		String answer = message == null ? null : text(message, "result");
		if (answer != null) {
			operation.answers.put(name, answer);
		}
		answer = operation.answers.get(name);
		boolean answered = answer != null;
		boolean yes = "true".equals(answer) || "OK".equals(answer);
		JsonObject r = new JsonObject();
		String part;
		switch (name) {
			case "TEST_UNIT_DIAG":
			case "TEST_UNIT_IDIAG":
				if (present(phone, "battery")) {
					r.addProperty("batery", works(phone, "battery") ? 3 : 1);
					r.addProperty("battery_cycles", phone.battery_cycles);
				}
				if (present(phone, "usb")) {
					r.addProperty("usb", works(phone, "usb"));
				}
				if (phone.id.startsWith("APPLE@")) {
					r.addProperty("activation_status", works(phone, "activation") ? "Activated" : "Unactivated");
					r.addProperty("find_my_phone", String.valueOf(phone.find_my_phone));
					operation.results.put(name, worst(result(phone, "battery"), result(phone, "usb"), result(phone, "activation"),
							phone.find_my_phone ? "KO" : "OK"));
				} else {
					StringBuilder accounts = new StringBuilder();
					for (String account : phone.accounts) {
						accounts.append(accounts.length() > 0 ? "\n" : "").append("Account {name=owner, type=").append(account).append("}");
					}
					r.addProperty("accounts", accounts.toString());
					operation.results.put(name, worst(result(phone, "battery"), result(phone, "usb"), phone.accounts.isEmpty() ? "OK" : "KO"));
				}
				return r;
			case "TEST_UNIT_ESTETICS":
				r.addProperty("isEsteticsConfirmation", answered);
				if (answered) {
					r.addProperty("esteticsConfirmationValue", answer);
					operation.results.put(name, answer);
				}
				return r;
			case "TEST_UNIT_ACCESSORIES":
				String[] values = message == null ? new String[0] : new String[] {text(message, "result_charger"),
						text(message, "result_cable"), text(message, "result_needle"), text(message, "result_bag"),
						text(message, "result_headphones")};
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null) {
						operation.accessories.put(ACCESSORIES[i], Integer.parseInt(values[i]));
					}
				}
				r.addProperty("isAccessoriesConfirmation", !operation.accessories.isEmpty());
				r.addProperty("accessoriesConfirmationChargerValue", operation.accessories.getOrDefault("charger", -1));
				r.addProperty("accessoriesConfirmationChargeCableValue", operation.accessories.getOrDefault("cable", -1));
				r.addProperty("accessoriesConfirmationNeedleValue", operation.accessories.getOrDefault("needle", -1));
				r.addProperty("accessoriesConfirmationBagValue", operation.accessories.getOrDefault("bag", -1));
				r.addProperty("accessoriesConfirmationHeadphonesValue", operation.accessories.getOrDefault("headphones", -1));
				return r;
			case "TEST_UNIT_GPS":
				part = "gps";
				r.addProperty("present", present(phone, part));
				r.addProperty("enabled", true);
				r.addProperty("sat", works(phone, part) ? 7 : 0);
				break;
			case "TEST_UNIT_MAGNETIC":
				part = present(phone, "magnetic") ? "magnetic" : "accelerometer";
				r.addProperty("accelerometer", present(phone, "accelerometer"));
				r.addProperty("magnetometer", present(phone, "magnetic"));
				if (present(phone, "magnetic")) {
					r.addProperty("resultmagnetic", works(phone, "magnetic") ? "ok" : "ko");
				}
				user(r, "Magnetic", answered, answer);
				break;
			case "TEST_UNIT_FLASH":
				part = "flash";
				r.addProperty("flashPresent", present(phone, part));
				r.addProperty("backPresent", present(phone, "bcamera"));
				r.addProperty("flashStarted", works(phone, part));
				r.addProperty("isFlashConfirmation", answered);
				r.addProperty("isFlashConfirmationValue", yes);
				break;
			case "TEST_UNIT_SPEAKER":
				part = "speaker";
				r.addProperty("speeakerPresent", present(phone, part));
				r.addProperty("speeakerActive", works(phone, part));
				r.addProperty("isSpeakerConfirmation", answered);
				r.addProperty("isSpeakerConfirmationValue", yes);
				user(r, "Speaker", answered, answer);
				break;
			case "TEST_UNIT_VIBRATION":
				part = "vibration";
				r.addProperty("hasVibrator", present(phone, part));
				r.addProperty("vibrationOn", works(phone, part));
				r.addProperty("isVibratingConfirmation", answered);
				r.addProperty("isVibratingConfirmationValue", yes);
				user(r, "Vibration", answered, answer);
				break;
			case "TEST_UNIT_PROXIMITY":
			case "TEST_UNIT_LIGHT":
			case "TEST_UNIT_MIC":
				part = name.substring("TEST_UNIT_".length()).toLowerCase();
				r.addProperty("present", present(phone, part));
				r.addProperty("working", works(phone, part));
				r.addProperty("checked", true);
				if (!"light".equals(part)) {
					user(r, "proximity".equals(part) ? "Proximity" : "Mic", answered, answer);
				}
				break;
			case "TEST_UNIT_WIFI":
				part = "wifi";
				r.addProperty("wifi", present(phone, part));
				r.addProperty("enabled", true);
				r.addProperty("scanning", false);
				r.addProperty("ok", works(phone, part));
				user(r, "Wifi", answered, answer);
				break;
			case "TEST_UNIT_BLUETOOTH":
				part = "bluetooth";
				r.addProperty("bluetooth", present(phone, part));
				r.addProperty("enabled", true);
				r.addProperty("started", true);
				r.addProperty("enabled_state", true);
				r.addProperty("started_state", works(phone, part) ? 1 : 0);
				user(r, "Bluetooth", answered, answer);
				break;
			case "TEST_UNIT_SCREEN":
				part = "screen";
				r.addProperty("testExecuted", true);
				r.addProperty("testResult", works(phone, part));
				if (present(phone, "touchscreen")) {
					r.addProperty("test3", works(phone, "touchscreen") ? 1 : 0);
				}
				user(r, "Screen", answered, answer);
				if (!answered) {
					operation.results.put(name, worst(result(phone, part), result(phone, "touchscreen")));
					return r;
				}
				break;
			case "TEST_UNIT_TELEPHONY":
				part = "telephony";
				r.addProperty("phone", works(phone, part));
				break;
			case "TEST_UNIT_FCAMERA":
				part = "fcamera";
				r.addProperty("frontPresent", present(phone, part));
				r.addProperty("testExecuted", true);
				r.addProperty("validFTaken", works(phone, part));
				break;
			case "TEST_UNIT_BCAMERA":
				part = "bcamera";
				r.addProperty("backPresent", present(phone, part));
				r.addProperty("testExecuted", true);
				r.addProperty("validBTaken", works(phone, part));
				break;
			default:
				part = "keys";
				r.addProperty("power_button", works(phone, part));
				r.addProperty("volume_up", works(phone, part));
				r.addProperty("volume_down", works(phone, part));
				user(r, "Keys", answered, answer);
		}
		// What the person at the phone saw decides over what the box read.
		operation.results.put(name, !answered ? result(phone, part) : "NA".equals(answer) ? "NA" : yes ? "OK" : "KO");
		return r;
	}

	/** The user's OK / KO / NA for a unit the app asks about (Apple and plain USB phones). */
	private static void user(JsonObject r, String unit, boolean answered, String answer) {
		r.addProperty("isUser" + unit + "Confirmation", answered);
		if (answered) {
			r.addProperty("user" + unit + "ConfirmationValue", answer);
		}
	}

	/**
	 * Grades a tested phone from its price: the aesthetics (NUEVO full, USADO 80%, ROTO 40%) and
	 * each accessory missing (2% each) set its condition, each failed unit takes a repair of 15% of
	 * the price off the reuse value, and the box offers 60% of the reuse value to redeem it.
	 */
	private void grade(Link link, Operation operation) {
		Phone phone = phone(operation.box, operation.phone);
		int failed = 0;
		for (Map.Entry<String, String> result : operation.results.entrySet()) {
			if (!"TEST_UNIT_ESTETICS".equals(result.getKey()) && "KO".equals(result.getValue())) {
				failed++;
			}
		}
		String aesthetics = operation.results.getOrDefault("TEST_UNIT_ESTETICS", "USADO");
		double condition = "NUEVO".equals(aesthetics) ? 1.0 : "ROTO".equals(aesthetics) ? 0.4 : 0.8;
		for (int present : operation.accessories.values()) {
			if (present == 0) {
				condition -= 0.02;
			}
		}
		long reuse = Math.max(0, Math.round(phone.price * condition - failed * phone.price * 0.15));
		operation.reware = String.valueOf(reuse);
		operation.redeem = String.valueOf(Math.round(reuse * 0.6));
		operation.state = "graded";
		JsonObject grade = new JsonObject();
		grade.addProperty("type", "TEST");
		grade.addProperty("name", "GRADE");
		grade.addProperty("argv0Para", operation.reware);
		grade.addProperty("argv1Para", operation.redeem);
		link.send(grade);
	}

	private void stop(Link link) {
		Operation operation = running.remove(link.boxCode());
		if (operation != null) {
			operation.state = "cancelled";
		}
	}

	private static boolean present(Phone phone, String part) {
		return !"absent".equals(phone.state(part));
	}

	private static boolean works(Phone phone, String part) {
		return "ok".equals(phone.state(part));
	}

	/** OK for a part that works, KO for a broken one, NA for one the phone lacks. */
	private static String result(Phone phone, String part) {
		return works(phone, part) ? "OK" : present(phone, part) ? "KO" : "NA";
	}

	/** KO if any is, else OK if any is, else NA. */
	private static String worst(String... results) {
		String worst = "NA";
		for (String result : results) {
			if ("KO".equals(result)) {
				return "KO";
			}
			if ("OK".equals(result)) {
				worst = "OK";
			}
		}
		return worst;
	}
}
