package stubs;

import static stubs.BoxJob.code;
import static stubs.BoxJob.error;
import static stubs.BoxJob.event;
import static stubs.BoxJob.first;
import static stubs.BoxJob.pin;
import static stubs.BoxJob.readData;
import static stubs.BoxJob.text;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the backup and restore job of the USB box (class BackupManagement; the real box, the
 * phones and the storage on its ports are not rebuilt). The phones (what they hold, counted by
 * category) and the storage (capacity, the backup it holds) plugged into each box come from
 * stubs/data/backup.json, keyed by box code. A backup copies a phone's counts onto the storage, a
 * restore adds a storage's backup to a phone; both leave their result in these fields
 * (phone(box, id), storage(box, id)), and every run is kept in operations.
 *
 * Commands: BACKUP_SOURCE_SEARCH lists the phones (ProcessEvent 101), BACKUP_TARGET_SEARCH the
 * storage (103, hasbackup "true" when it holds a backup); BACKUP_ADB_INFO / BACKUP_MASS_INFO read a
 * phone / a storage (109 / 111, free space in hex); BACKUP runs 104 (operation id and PIN), the 112
 * steps of each category and 105; RESTORE runs 106, the 112 steps and 107. Warnings (117): the helper
 * app to install (1) and its permissions (2), MIUI optimization on (5) and the helper not the default
 * SMS app (6, a restore with messages): the box checks again until the phone's fields show it done (a
 * test plays the person at the phone by changing them); a phone unplugged (3): the box waits for it;
 * no room on the storage or the phone (4, then ERROR BACKUP_EXEC / RESTORE_EXEC). A backup older than
 * validity_days gets ERROR BACKUP_VALIDITY. BACKUP_CANCEL stops the run at its next step (the end
 * comes, nothing copied), RESETBOX stops it silently. SERVICE UPDATE keeps an operation's notes.
 * Boxes older than 1.0-R054 have no BackupManagement.
 */
public class BackupJob implements BoxJob {

	/** The categories in the order the box copies them. */
	public static final String[] CATEGORIES = {"multimedia", "contacts", "sms", "calendar", "calllog", "apps"};

	/** A phone on a box's port; the fields a person at the phone changes are volatile. */
	public static class Phone {
		/** ADB@serial. */
		public String id;
		public String name, brand, manufacturer, model, os, sdk, serial;
		public long capacity;
		/** Bytes of its multimedia files. */
		public volatile long bytes;
		/** Count by category (CATEGORIES). */
		public volatile Map<String, Long> contents = new LinkedHashMap<>();
		public volatile boolean plugged = true, helper_app, helper_permissions, miui_optimization, default_sms;
	}

	/** What a backup keeps of a phone. */
	public static class Backup {
		/** The phone's id, name and model. */
		public String phone, name, model;
		/** ISO-8601 time it was made. */
		public String created;
		public long bytes;
		public Map<String, Long> contents = new LinkedHashMap<>();
	}

	/** A mass storage on a box's port. */
	public static class Storage {
		/** MASS@... */
		public String id;
		public String name, manufacturer, model;
		public long capacity;
		/** Usable by the box (formatted). */
		public boolean valid = true;
		public volatile Backup backup;
	}

	/** The phones and storage of one box. */
	public static class Box {
		public List<Phone> phones = new ArrayList<>();
		public List<Storage> storage = new ArrayList<>();
	}

	/** One run of BACKUP or RESTORE. */
	public static class Operation {
		public final String code, pin, kind, box, source, target;
		/** running, done, failed or cancelled. */
		public volatile String state = "running";
		public final List<String> notes = new CopyOnWriteArrayList<>();
		volatile boolean stop, quiet;

		Operation(String code, String pin, String kind, String box, String source, String target) {
			this.code = code;
			this.pin = pin;
			this.kind = kind;
			this.box = box;
			this.source = source;
			this.target = target;
		}
	}

	private static class Data {
		int validity_days;
		Map<String, Box> boxes = new LinkedHashMap<>();
	}

	private static final long STEP_MS = 30;
	private static final String HELPER_APK = "/sdcard/Download/backup-helper.apk";

	private final Data data;
	private final Random random = new Random();
	private final Map<String, Operation> running = new ConcurrentHashMap<>();

	/** Every run by operation id. */
	public final Map<String, Operation> operations = new ConcurrentHashMap<>();

	public BackupJob() throws IOException {
		this(Paths.get("stubs/data/backup.json"));
	}

	public BackupJob(Path dataFile) throws IOException {
		data = new Gson().fromJson(readData(dataFile), Data.class);
	}

	public Phone phone(String box, String id) {
		return first(box(box).phones, phone -> phone.id.equals(id));
	}

	public Storage storage(String box, String id) {
		return first(box(box).storage, storage -> storage.id.equals(id));
	}

	@Override
	public synchronized boolean onMessage(Link link, JsonObject message) {
		String type = text(message, "type");
		String name = text(message, "name");
		if ("RESETBOX".equals(type)) {
			stop(link, true);
			return false;
		}
		if ("SERVICE".equals(type)) {
			Operation operation = "UPDATE".equals(name) ? operations.get(String.valueOf(text(message, "value"))) : null;
			if (operation == null) {
				return false;
			}
			operation.notes.add(text(message, "note"));
			return true;
		}
		if (!"BackupManagement".equals(text(message, "cl")) || link.boxVersion().compareTo("1.0-R054") < 0) {
			return false;
		}
		if ("BACKUP_SOURCE_SEARCH".equals(name)) {
			link.send(event(101, phones(link).toString()));
		} else if ("BACKUP_TARGET_SEARCH".equals(name)) {
			link.send(event(103, storage(link).toString()));
		} else if ("BACKUP_ADB_INFO".equals(name)) {
			Phone phone = phone(link.boxCode(), text(message, "value"));
			link.send(event(109, phone == null ? notFound() : info(phone.id, phone.name, phone.model, phone.manufacturer, free(phone))));
		} else if ("BACKUP_MASS_INFO".equals(name)) {
			Storage storage = storage(link.boxCode(), text(message, "value"));
			link.send(event(111, storage == null ? notFound() : info(storage.id, storage.name, storage.model, storage.manufacturer, free(storage))));
		} else if ("BACKUP".equals(name) || "RESTORE".equals(name)) {
			start(link, name, text(message, "source"), text(message, "target"));
		} else if ("BACKUP_CANCEL".equals(name)) {
			stop(link, false);
		} else {
			return false;
		}
		return true;
	}

	private JsonArray phones(Link link) {
		JsonArray list = new JsonArray();
		for (Phone phone : box(link.boxCode()).phones) {
			if (phone.plugged) {
				JsonObject entry = device(phone.id, phone.name, phone.model, phone.manufacturer, true);
				entry.addProperty("brand", phone.brand);
				entry.addProperty("serial", phone.serial);
				entry.addProperty("os", phone.os);
				entry.addProperty("sdk", phone.sdk);
				list.add(entry);
			}
		}
		return list;
	}

	private JsonArray storage(Link link) {
		JsonArray list = new JsonArray();
		for (Storage storage : box(link.boxCode()).storage) {
			JsonObject entry = device(storage.id, storage.name, storage.model, storage.manufacturer, storage.valid);
			entry.addProperty("hasbackup", String.valueOf(storage.backup != null));
			list.add(entry);
		}
		return list;
	}

	private static JsonObject device(String id, String name, String model, String manufacturer, boolean valid) {
		JsonObject entry = new JsonObject();
		entry.addProperty("device", id);
		entry.addProperty("device_id", id);
		entry.addProperty("description", manufacturer + " " + model);
		entry.addProperty("name", name);
		entry.addProperty("model", model);
		entry.addProperty("manufacturer", manufacturer);
		entry.addProperty("valid", valid);
		return entry;
	}

	private static String info(String id, String name, String model, String manufacturer, long free) {
		JsonObject data = new JsonObject();
		data.addProperty("name", name);
		data.addProperty("model", model);
		data.addProperty("manufacturer", manufacturer);
		data.addProperty("mac", id);
		data.addProperty("free", Long.toHexString(free));
		JsonObject result = new JsonObject();
		result.addProperty("result", "ok");
		result.add("data", data);
		return result.toString();
	}

	private static String notFound() {
		JsonObject result = new JsonObject();
		result.addProperty("result", "not_found");
		return result.toString();
	}

	private static long free(Phone phone) {
		return phone.capacity - phone.bytes;
	}

	private static long free(Storage storage) {
		Backup backup = storage.backup;
		return storage.capacity - (backup == null ? 0 : backup.bytes);
	}

	/** Starts a run on its own thread; a second one on a busy box, or unknown devices, get ERROR *_COM. */
	private void start(Link link, String kind, String source, String target) {
		boolean backup = "BACKUP".equals(kind);
		Phone phone = phone(link.boxCode(), backup ? source : target);
		Storage storage = storage(link.boxCode(), backup ? target : source);
		if (phone == null || storage == null || !backup && storage.backup == null || running.containsKey(link.boxCode())) {
			link.send(error(kind + "_COM"));
			return;
		}
		Operation operation = new Operation(code(random), pin(random), kind.toLowerCase(), link.boxCode(), source, target);
		operations.put(operation.code, operation);
		link.issued(operation.code, operation.pin);
		running.put(link.boxCode(), operation);
		Thread thread = new Thread(() -> run(link, operation, phone, storage), "BackupJob " + operation.code);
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

	private void run(Link link, Operation operation, Phone phone, Storage storage) {
		boolean backup = "backup".equals(operation.kind);
		try {
			Backup kept = storage.backup;
			if (!backup && Instant.parse(kept.created).plus(Duration.ofDays(data.validity_days)).isBefore(Instant.now())) {
				operation.state = "failed";
				link.send(error("BACKUP_VALIDITY"));
				return;
			}
			prepare(link, operation, phone, !backup && kept.contents.getOrDefault("sms", 0L) > 0);
			if (backup ? free(storage) < phone.bytes : free(phone) < kept.bytes) {
				operation.state = "failed";
				link.send(event(117, "4", backup ? storage.id : phone.id));
				link.send(error(backup ? "BACKUP_EXEC" : "RESTORE_EXEC"));
				return;
			}
			Map<String, Long> contents = backup ? phone.contents : kept.contents;
			long bytes = backup ? phone.bytes : kept.bytes;
			link.send(event(backup ? 104 : 106, operation.code, operation.pin));
			step(link, operation, phone);
			if (backup) {
				copyBackup(link, operation, phone, contents, bytes);
			} else {
				copyRestore(link, operation, phone, contents, bytes);
			}
			synchronized (this) {
				if (backup) {
					Backup made = new Backup();
					made.phone = phone.id;
					made.name = phone.name;
					made.model = phone.model;
					made.created = Instant.now().toString();
					made.bytes = bytes;
					made.contents = new LinkedHashMap<>(contents);
					storage.backup = made;
				} else {
					Map<String, Long> restored = new LinkedHashMap<>(phone.contents);
					contents.forEach((category, count) -> restored.merge(category, count, Long::sum));
					phone.contents = restored;
					phone.bytes += bytes;
				}
			}
			operation.state = "done";
			end(link, operation, phone, storage, backup);
		} catch (Stopped stopped) {
			operation.state = "cancelled";
			if (!operation.quiet) {
				end(link, operation, phone, storage, backup);
			}
		} finally {
			running.remove(operation.box, operation);
		}
	}

	/** 105 / 107: the device written to, with the operation id and PIN. */
	private static void end(Link link, Operation operation, Phone phone, Storage storage, boolean backup) {
		JsonObject data = new JsonObject();
		data.addProperty("name", backup ? storage.name : phone.name);
		data.addProperty("model", backup ? storage.model : phone.model);
		data.addProperty("manufacturer", backup ? storage.manufacturer : phone.manufacturer);
		data.addProperty("mac", backup ? storage.id : phone.id);
		data.addProperty("free", Long.toHexString(backup ? free(storage) : free(phone)));
		link.send(event(backup ? 105 : 107, data.toString(), operation.code, operation.pin));
	}

	/** The helper app with its permissions, and before a restore MIUI optimization off and the helper as SMS app. */
	private static void prepare(Link link, Operation operation, Phone phone, boolean messages) {
		if (!phone.helper_app) {
			link.send(event(117, "1", HELPER_APK));
			await(link, operation, phone, () -> phone.helper_app);
		}
		if (!phone.helper_permissions) {
			link.send(event(117, "2", phone.id));
			await(link, operation, phone, () -> phone.helper_permissions);
		}
		if ("restore".equals(operation.kind) && phone.miui_optimization) {
			link.send(event(117, "5", phone.id));
			await(link, operation, phone, () -> !phone.miui_optimization);
		}
		if (messages && !phone.default_sms) {
			link.send(event(117, "6", phone.id));
			await(link, operation, phone, () -> phone.default_sms);
		}
	}

	/** Backup steps (112): multimedia 3, 4, 1, 5, 2..., 6; then per category its start, progress and count. */
	private static void copyBackup(Link link, Operation operation, Phone phone, Map<String, Long> contents, long bytes) {
		progress(link, operation, phone, "3");
		progress(link, operation, phone, "4", String.valueOf(bytes));
		progress(link, operation, phone, "1", "DCIM/Camera");
		progress(link, operation, phone, "5");
		chunks(link, operation, phone, "2", bytes);
		progress(link, operation, phone, "6", String.valueOf(count(contents, "multimedia")), String.valueOf(bytes), "0", "0");
		category(link, operation, phone, contents, "contacts", "19", "8", "10");
		category(link, operation, phone, contents, "sms", "28", "29", "30");
		category(link, operation, phone, contents, "calendar", "44", "45", "46");
		category(link, operation, phone, contents, "calllog", "32", "33", "34");
		progress(link, operation, phone, "20");
		progress(link, operation, phone, "21", "50%");
		progress(link, operation, phone, "21", "100%");
		progress(link, operation, phone, "22", String.valueOf(count(contents, "apps")), "0");
	}

	/** Restore steps (112): multimedia 15, 16..., 17; then per category its start, progress and count. */
	private static void copyRestore(Link link, Operation operation, Phone phone, Map<String, Long> contents, long bytes) {
		progress(link, operation, phone, "15", String.valueOf(bytes));
		chunks(link, operation, phone, "16", bytes);
		progress(link, operation, phone, "17", String.valueOf(count(contents, "multimedia")), String.valueOf(bytes), "0", "0");
		category(link, operation, phone, contents, "contacts", "12", "9", "13");
		category(link, operation, phone, contents, "sms", "36", "37", "38");
		category(link, operation, phone, contents, "calendar", "48", "49", "50");
		category(link, operation, phone, contents, "calllog", "40", "41", "42");
		progress(link, operation, phone, "24");
		progress(link, operation, phone, "25", "50%");
		progress(link, operation, phone, "25", "100%");
		progress(link, operation, phone, "26", String.valueOf(count(contents, "apps")), "0");
	}

	private static void category(Link link, Operation operation, Phone phone, Map<String, Long> contents,
			String category, String begin, String percent, String count) {
		progress(link, operation, phone, begin);
		progress(link, operation, phone, percent, "50");
		progress(link, operation, phone, percent, "100");
		progress(link, operation, phone, count, String.valueOf(count(contents, category)));
	}

	/** The multimedia bytes in four loads (none when there are none: the app divides by the total). */
	private static void chunks(Link link, Operation operation, Phone phone, String code, long bytes) {
		for (int i = 0; i < 4 && bytes > 0; i++) {
			progress(link, operation, phone, code, String.valueOf(i < 3 ? bytes / 4 : bytes - 3 * (bytes / 4)));
		}
	}

	private static long count(Map<String, Long> contents, String category) {
		return contents.getOrDefault(category, 0L);
	}

	private static void progress(Link link, Operation operation, Phone phone, String... args) {
		link.send(event(112, args));
		step(link, operation, phone);
	}

	/** A step of the box: a stop ends the run, an unplugged phone is reported and waited for. */
	private static void step(Link link, Operation operation, Phone phone) {
		sleep(operation);
		if (!phone.plugged) {
			link.send(event(117, "3", phone.id));
			while (!phone.plugged) {
				sleep(operation);
			}
		}
	}

	/** Checks the phone again every step until the person at it has done what was asked. */
	private static void await(Link link, Operation operation, Phone phone, BooleanSupplier done) {
		while (!done.getAsBoolean()) {
			step(link, operation, phone);
		}
	}

	private static void sleep(Operation operation) {
		try {
			Thread.sleep(STEP_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new Stopped();
		}
		if (operation.stop) {
			throw new Stopped();
		}
	}

	private Box box(String code) {
		Box box = code == null ? null : data.boxes.get(code);
		return box == null ? new Box() : box;
	}
	private static class Stopped extends RuntimeException {
	}
}
