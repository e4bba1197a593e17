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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the reset jobs of the USB box (classes ResetManagement, the factory reset of a phone,
 * and IOSDemoManagement, the reset of an Apple store-demo unit; the real box and the phones on its
 * ports are not rebuilt). The phones plugged into each box (Android and Apple, with model, OS,
 * encryption, accounts, apps, ...) come from stubs/data/reset.json, keyed by box code; a reset works
 * on them and leaves its result in their fields (phone(box, id)), and every operation is kept in
 * operations.
 *
 * Commands: RESET_SEARCH lists the phones (ProcessEvent 50, 51); RESET_ADB_INFO / RESET_IDEVICE_INFO
 * read one (58 / 56); RESET runs prepare, check, reset and verify (52 with the operation id and PIN,
 * the 54 steps, 59 to 62 at each phase's end, 53 at the end). IOSDEMO_SEARCH (180, 181),
 * IOSDEMO_IDEVICE_INFO (186) and IOSDEMO (182, 184, 189 to 192, 183) do the same for a demo unit (a
 * model number starting with "3"). While a phone needs something done on it (helper app, its
 * permissions, accounts removed, device admin, Find My iPhone off) the box prompts and checks again
 * until the phone's fields show it done (a test plays the person at the phone by changing them).
 * RESET_CANCEL / IOSDEMO_CANCEL stop the running reset at its next step (ERROR for the phase it
 * stopped in), RESETBOX stops it silently. SERVICE RESET_UPDATE / IOSDEMO_UPDATE keep the final
 * customer and work batch of an operation, SERVICE UPDATE its notes. Boxes older than 1.0-R040 have
 * no ResetManagement, older than 1.1-R086 no IOSDemoManagement.
 */
public class ResetJob implements BoxJob {

	/** A phone on a box's port as the box reads it; the fields a person at the phone changes are volatile. */
	public static class Phone {
		/** ADB@serial or APPLE@udid. */
		public String id;
		public String name, brand, manufacturer, model, model_number, os, sdk, serial, imei;
		/** Debugging authorized (Android) or paired (Apple). */
		public boolean valid;
		public boolean encrypted;
		/** The box can clear the data of the apps that come with the phone. */
		public boolean hasclear;
		public volatile boolean helper_app, helper_permissions, device_admin, find_my_iphone;
		public volatile List<String> accounts = new ArrayList<>();
		public List<String> apps = new ArrayList<>();
		public List<String> system_apps = new ArrayList<>();
		public long data_mb;
		public boolean sim;
		/** SD card: 0 none, 1 maybe, 2 inserted. */
		public int sd;
		/** "in use", then "wiped" after a reset or "demo" after a demo reset. */
		public volatile String state;
		/** "full" when the content was overwritten before the reset, "fast" when not. */
		public volatile String erase;

		boolean apple() {
			return id.startsWith("APPLE@");
		}
	}

	/** One run of RESET or IOSDEMO: its id and PIN, the phone, what became of it and what the user added. */
	public static class Operation {
		public final String code, pin, kind, box, phone;
		public final boolean fullClean;
		/** running, done, failed or cancelled. */
		public volatile String state = "running";
		public volatile String finalClient, workBatch;
		public final List<String> notes = new CopyOnWriteArrayList<>();
		volatile boolean stop, quiet;

		Operation(String code, String pin, String kind, String box, String phone, boolean fullClean) {
			this.code = code;
			this.pin = pin;
			this.kind = kind;
			this.box = box;
			this.phone = phone;
			this.fullClean = fullClean;
		}
	}

	/** Thrown inside a run when it is stopped. */
	private static class Stopped extends RuntimeException {
		Stopped() {
			super(null, null, false, false);
		}
	}

	private static final long STEP_MS = 40;
	private static final String HELPER_APK = "/sdcard/Download/son-helper.apk";

	private final Map<String, List<Phone>> phones;
	private final Map<String, Operation> running = new ConcurrentHashMap<>();
	private final Random random = new Random();

	/** Operation id to operation, for every RESET and IOSDEMO started. */
	public final Map<String, Operation> operations = new ConcurrentHashMap<>();

	public ResetJob() throws IOException {
		this(Paths.get("stubs/data/reset.json"));
	}

	public ResetJob(Path dataFile) throws IOException {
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
		String value = text(message, "value");
		if ("RESETBOX".equals(type)) {
			stop(link, true);
			return false;
		}
		if ("SERVICE".equals(type)) {
			return update(name, message);
		}
		String cl = text(message, "cl");
		if ("ResetManagement".equals(cl) && link.boxVersion().compareTo("1.0-R040") >= 0) {
			if ("RESET_SEARCH".equals(name)) {
				search(link, 50, 51);
			} else if ("RESET_ADB_INFO".equals(name)) {
				info(link, value, 58);
			} else if ("RESET_IDEVICE_INFO".equals(name)) {
				info(link, "APPLE@" + value, 56);
			} else if ("RESET".equals(name)) {
				start(link, "reset", value, "true".equals(text(message, "argv2Para")));
			} else if ("RESET_CANCEL".equals(name)) {
				stop(link, false);
			} else {
				return false;
			}
			return true;
		}
		if ("IOSDemoManagement".equals(cl) && link.boxVersion().compareTo("1.1-R086") >= 0) {
			if ("IOSDEMO_SEARCH".equals(name)) {
				search(link, 180, 181);
			} else if ("IOSDEMO_IDEVICE_INFO".equals(name)) {
				info(link, "APPLE@" + value, 186);
			} else if ("IOSDEMO".equals(name)) {
				start(link, "iosdemo", value, "true".equals(text(message, "argv2Para")));
			} else if ("IOSDEMO_CANCEL".equals(name)) {
				stop(link, false);
			} else {
				return false;
			}
			return true;
		}
		return false;
	}

	/** RESET_UPDATE / IOSDEMO_UPDATE (final customer, work batch) and UPDATE (a note) of one of its operations. */
	private boolean update(String name, JsonObject message) {
		if ("UPDATE".equals(name)) {
			Operation operation = operations.get(String.valueOf(text(message, "value")));
			if (operation == null) {
				return false;
			}
			operation.notes.add(text(message, "note"));
			return true;
		}
		if (!"RESET_UPDATE".equals(name) && !"IOSDEMO_UPDATE".equals(name) || !message.has("result")) {
			return false;
		}
		JsonObject result = message.getAsJsonObject("result");
		Operation operation = operations.get(text(result, "id"));
		if (operation != null && result.has("params")) {
			for (JsonElement element : result.getAsJsonArray("params")) {
				String param = text(element.getAsJsonObject(), "name");
				if ("finalclient.id".equals(param)) {
					operation.finalClient = text(element.getAsJsonObject(), "value");
				} else if ("workbatch.id".equals(param)) {
					operation.workBatch = text(element.getAsJsonObject(), "value");
				}
			}
		}
		return true;
	}

	/** The phones on the box: Android ones as the list's first argument, Apple ones as its second. */
	private void search(Link link, int begin, int end) {
		link.send(event(begin));
		JsonArray androids = new JsonArray(), idevices = new JsonArray();
		for (Phone phone : phones.getOrDefault(link.boxCode(), new ArrayList<>())) {
			JsonObject entry = new JsonObject();
			entry.addProperty(phone.apple() ? "device_id" : "device", phone.id);
			// A phone that is not paired shows no name yet.
			entry.addProperty("name", phone.apple() && !phone.valid ? "-" : phone.name);
			entry.addProperty("valid", phone.valid);
			entry.addProperty("brand", phone.brand);
			entry.addProperty("manufacturer", phone.manufacturer);
			entry.addProperty("model", phone.model);
			entry.addProperty("os", phone.os);
			if (phone.apple()) {
				entry.addProperty("imei", phone.valid ? phone.imei : "lockdown_error");
				entry.addProperty("model_number", phone.model_number);
				idevices.add(entry);
			} else {
				entry.addProperty("sdk", phone.sdk);
				entry.addProperty("serial", phone.serial);
				androids.add(entry);
			}
		}
		link.send(event(end, androids.toString(), idevices.toString()));
	}

	private void info(Link link, String id, int req) {
		Phone phone = phone(link.boxCode(), id);
		JsonObject result = new JsonObject();
		if (phone == null || !phone.valid) {
			result.addProperty("result", phone == null ? "not_found" : "not_paired");
		} else {
			JsonObject data = new JsonObject();
			data.addProperty("name", phone.name);
			data.addProperty("brand", phone.brand);
			data.addProperty("manufacturer", phone.manufacturer);
			data.addProperty("imei", phone.imei);
			data.addProperty("model", phone.model);
			data.addProperty("os", phone.os);
			data.addProperty("sdk", phone.sdk);
			data.addProperty("serial", phone.serial);
			data.addProperty("encrypted", String.valueOf(phone.encrypted));
			data.addProperty("hasclear", String.valueOf(phone.hasclear));
			result.addProperty("result", "ok");
			result.add("data", data);
		}
		link.send(event(req, result.toString()));
	}

	/** Starts a run on its own thread; a second one on a busy box, or one the phone can't take, gets ERROR *_CMD. */
	private void start(Link link, String kind, String id, boolean fullClean) {
		String prefix = "reset".equals(kind) ? "RESET_" : "IOSDEMO_";
		Phone phone = id == null ? null : phone(link.boxCode(), id);
		if (phone == null || !phone.valid || running.containsKey(link.boxCode())
				|| "iosdemo".equals(kind) && (!phone.apple() || phone.model_number == null || !phone.model_number.startsWith("3"))) {
			link.send(error(prefix + "CMD"));
			return;
		}
		Operation operation = new Operation(code(random), pin(random), kind, link.boxCode(), id, fullClean);
		operations.put(operation.code, operation);
		link.issued(operation.code, operation.pin);
		running.put(link.boxCode(), operation);
		Thread thread = new Thread(() -> run(link, operation, phone, prefix), "ResetJob " + operation.code);
		thread.setDaemon(true);
		thread.start();
	}

	private void stop(Link link, boolean quiet) {
		Operation operation = running.get(link.boxCode());
		if (operation != null) {
			operation.quiet = quiet;
			operation.stop = true;
		}
	}

	private void run(Link link, Operation operation, Phone phone, String prefix) {
		boolean demo = "iosdemo".equals(operation.kind);
		// The reset's codes are 52 to 62, the demo's 182 to 192.
		int base = demo ? 130 : 0;
		String phase = "PREPARE";
		try {
			link.send(event(base + 52, operation.code, operation.pin));
			step(operation);
			prepare(link, operation, phone, base);

			phase = "CHECK";
			check(link, operation, phone, base);

			phase = "RESET";
			if (phone.apple()) {
				restore(link, operation, phone, base);
			} else {
				wipe(link, operation, phone);
			}
			synchronized (phone) {
				phone.accounts = new ArrayList<>();
				phone.apps.clear();
				phone.data_mb = 0;
				phone.helper_app = false;
				phone.helper_permissions = false;
				phone.device_admin = false;
				phone.erase = operation.fullClean ? "full" : "fast";
				phone.state = demo ? "demo" : "wiped";
			}
			link.send(event(base + 61));
			step(operation);

			phase = "VERIFY";
			if (!phone.accounts.isEmpty() || !phone.apps.isEmpty() || phone.data_mb != 0) {
				operation.state = "failed";
				link.send(error(prefix + phase));
				return;
			}
			link.send(event(base + 62));
			step(operation);
			operation.state = "done";
			link.send(event(base + 53, operation.code, operation.pin));
		} catch (Stopped stopped) {
			operation.state = "cancelled";
			if (!operation.quiet) {
				link.send(error(prefix + phase));
			}
		} finally {
			running.remove(operation.box, operation);
		}
	}

	/** The helper app on an Android phone, with its permissions, then the phone's IMEI. */
	private void prepare(Link link, Operation operation, Phone phone, int base) {
		if (!phone.apple()) {
			if (!phone.helper_app) {
				link.send(event(54, "installson", HELPER_APK));
				await(operation, () -> phone.helper_app);
			}
			if (!phone.helper_permissions) {
				link.send(event(54, "installpermissions"));
				await(operation, () -> phone.helper_permissions);
			}
		}
		JsonObject prepared = new JsonObject();
		prepared.addProperty("result", "ok");
		prepared.addProperty("imei", phone.imei);
		link.send(event(base + 54, "prepare", prepared.toString()));
		step(operation);
		link.send(event(base + 59, phone.imei));
		step(operation);
	}

	/** Reports the SIM, SD and what still keeps the phone from being reset, until nothing does. */
	private void check(Link link, Operation operation, Phone phone, int base) {
		while (true) {
			boolean accounts = !phone.accounts.isEmpty(), admin = phone.device_admin, findMy = phone.find_my_iphone;
			JsonObject data = new JsonObject();
			data.addProperty("sim", String.valueOf(phone.sim));
			data.addProperty("sd", String.valueOf(phone.sd));
			if (phone.apple()) {
				data.addProperty("find_my_phone", String.valueOf(findMy));
			} else {
				data.addProperty("accounts", String.valueOf(accounts));
				data.addProperty("admin", String.valueOf(admin));
			}
			JsonObject checked = new JsonObject();
			checked.addProperty("result", "ok");
			checked.add("data", data);
			link.send(event(base + 54, "check", checked.toString()));
			step(operation);
			if (phone.apple() ? !findMy : !accounts && admin) {
				break;
			}
			await(operation, () -> phone.apple() ? phone.find_my_iphone != findMy
					: phone.accounts.isEmpty() == accounts || phone.device_admin != admin);
		}
		link.send(event(base + 60));
		step(operation);
	}

	/** Android: the user's apps uninstalled, the phone's own apps cleared, the content overwritten on a full clean. */
	private void wipe(Link link, Operation operation, Phone phone) {
		int apps = phone.apps.size();
		for (int i = 1; i <= apps; i++) {
			synchronized (phone) {
				phone.apps.remove(0);
			}
			link.send(event(54, "uninstall", String.valueOf(i), String.valueOf(apps)));
			step(operation);
		}
		if (phone.hasclear) {
			int own = phone.system_apps.size();
			for (int i = 1; i <= own; i++) {
				link.send(event(54, "clear", String.valueOf(i), String.valueOf(own)));
				step(operation);
			}
		}
		if (operation.fullClean) {
			long total = phone.data_mb;
			for (int done = 25; done <= 100; done += 25) {
				synchronized (phone) {
					phone.data_mb = total * (100 - done) / 100;
				}
				link.send(event(54, "deletingcontent", done + "%"));
				step(operation);
			}
		}
	}

	/** Apple: connect, pair, read, download the firmware, then restore it (phases 0 to 7 of the box). */
	private void restore(Link link, Operation operation, Phone phone, int base) {
		for (int phase = 0; phase <= 3; phase++) {
			link.send(event(base + 54, "phase", phase + ":..."));
			step(operation);
		}
		for (int done = 0; done <= 100; done += 50) {
			link.send(event(base + 54, "downloading", done + "%"));
			step(operation);
		}
		link.send(event(base + 54, "phase", "4:..."));
		long total = phone.data_mb;
		for (int done = 50; done <= 100; done += 50) {
			synchronized (phone) {
				phone.data_mb = total * (100 - done) / 100;
			}
			link.send(event(base + 54, "progress", done + "%"));
			step(operation);
		}
		for (int phase = 5; phase <= 7; phase++) {
			link.send(event(base + 54, "phase", phase + ":..."));
			step(operation);
		}
	}

	private static void step(Operation operation) {
		sleep();
		if (operation.stop) {
			throw new Stopped();
		}
	}

	/** Checks the phone again every step until the person at it has done what was asked. */
	private static void await(Operation operation, BooleanSupplier done) {
		while (!done.getAsBoolean()) {
			step(operation);
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new Stopped();
		}
	}
}
