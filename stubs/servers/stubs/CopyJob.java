package stubs;

import static stubs.BoxJob.code;
import static stubs.BoxJob.event;
import static stubs.BoxJob.first;
import static stubs.BoxJob.perBox;
import static stubs.BoxJob.pin;
import static stubs.BoxJob.readData;
import static stubs.BoxJob.text;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the multimedia copy job of the USB box (class UsbPdManagement; the real box and the
 * phones on its ports are not rebuilt). The phones plugged into each box and what they hold (media
 * and app files by category, contacts, call log, SMS and calendar entries, capacity and free space)
 * come from stubs/data/copy.json and change as copies run (fields readable by tests).
 *
 * Each script the box runs ends with COM StartCompletion (ret 0, a response holding the code, PIN,
 * language and zone of its result); the app posts that code and PIN to the completion server
 * (CompletionServer), which answers with the &lt;devices&gt; this job gives for it (devicesXml).
 * searchDevicesUSB lists the phones (ProcessEvent 41 each, 42); readMedia reads the source and
 * issues the copy code; readMediaTarget reads the target's space; extractMedia lists the source
 * content of the categories asked for (-images, -videos, -docs, -sounds, -wa, -apps, -contacts,
 * -calllog, -sms, -calendar); copyImages copies it file by file while the target has room
 * (ProcessEvent 12: "1" start, "2" app or phone data copied, "11" file copied) and answers with the
 * copy report: the target's copies, failed ones with description "-1". cancel (or RESETBOX) stops
 * a running copy, the rest counting as failed (RESETBOX sends no report).
 */
public class CopyJob implements BoxJob, CompletionServer.Devices {

	/** A phone on a box port. */
	public static class Phone {
		public String mac;
		public String serial;
		public String name;
		public String manufacturer;
		public String model;
		public String imei;
		public long capacity;
		public long free;
		/** Media and app category to file name to size in bytes. */
		public final Map<String, Map<String, Long>> files = new LinkedHashMap<>();
		/** contacts, calllog, sms, calendar to the number of entries. */
		public final Map<String, Long> entries = new LinkedHashMap<>();

		/** Files (media, apps) or entries (phone data) the phone holds in a category. */
		public long count(String category) {
			return files.containsKey(category) ? files.get(category).size() : entries.getOrDefault(category, 0L);
		}
	}

	/** A copy run under one copy code. */
	public static class Copy {
		public final String code;
		public final String pin;
		public final String box;
		public String source;
		public String target;
		public final Set<String> categories = new LinkedHashSet<>();
		public int copied;
		public int failed;
		public boolean cancelled;
		/** Stopped by RESETBOX: no report goes out. */
		public boolean reset;
		public boolean finished;

		Copy(String code, String pin, String box) {
			this.code = code;
			this.pin = pin;
			this.box = box;
		}
	}

	/** Media and app categories as the commands name them, with their folder and file names. */
	private static final String[][] MEDIA = {
			{"images", "DCIM", "IMG_", ".jpg"},
			{"videos", "Movies", "VID_", ".mp4"},
			{"docs", "Documents", "DOC_", ".pdf"},
			{"sounds", "Music", "AUD_", ".mp3"},
			{"wa", "WhatsApp", "WA_", ".jpg"},
			{"apps", "Apps", "app_", ".appapk"}};
	/** Phone data categories, each read into one file of the folder PHONE_FOLDER. */
	private static final String[][] DATA = {
			{"contacts", "adb_generated_contactfile_matmat.vcf"},
			{"calllog", "adb_generated_calllogfile_matmat.calllog"},
			{"sms", "adb_generated_smsfile_matmat.sms"},
			{"calendar", "adb_generated_calendarfile_matmat.calendar"}};
	private static final String PHONE_FOLDER = "Phone";
	private static final String FAILED = "-1";
	/** Time the box takes per file copied, so that a cancel can reach a running copy. */
	private static final long STEP_MS = 15;

	/** Box code to its phones. */
	public final Map<String, List<Phone>> boxes;
	/** Copy code to its copy. */
	public final Map<String, Copy> copies = new LinkedHashMap<>();

	/** Result code to {pin, devices XML} for the completion server. */
	private final Map<String, String[]> results = new LinkedHashMap<>();
	private final Random random = new Random();

	public CopyJob() throws IOException {
		this(Paths.get("stubs/data/copy.json"));
	}

	public CopyJob(Path dataFile) throws IOException {
		boxes = perBox(readData(dataFile), element -> phone(element.getAsJsonObject()));
	}

	private static Phone phone(JsonObject data) {
		Phone phone = new Phone();
		phone.mac = data.get("mac").getAsString();
		phone.serial = data.get("serial").getAsString();
		phone.name = data.get("name").getAsString();
		phone.manufacturer = data.get("manufacturer").getAsString();
		phone.model = data.get("model").getAsString();
		phone.imei = data.get("imei").getAsString();
		phone.capacity = data.get("capacity").getAsLong();
		phone.free = data.get("free").getAsLong();
		JsonObject content = data.getAsJsonObject("content");
		for (String[] media : MEDIA) {
			Map<String, Long> files = new LinkedHashMap<>();
			if (content.has(media[0])) {
				JsonObject category = content.getAsJsonObject(media[0]);
				int count = category.get("files").getAsInt();
				long bytes = category.get("bytes").getAsLong();
				for (int i = 1; i <= count; i++) {
					files.put(String.format("%s%s_%04d%s", media[2], phone.serial, i, media[3]),
							bytes / count + (i == count ? bytes % count : 0));
				}
			}
			phone.files.put(media[0], files);
		}
		for (String[] kind : DATA) {
			phone.entries.put(kind[0], content.has(kind[0]) ? content.get(kind[0]).getAsLong() : 0L);
		}
		return phone;
	}

	/** The phone on a box with this MAC or id (serial), or null. */
	public synchronized Phone phone(String box, String id) {
		return first(boxes.getOrDefault(box, new ArrayList<>()), phone -> phone.mac.equals(id) || phone.serial.equals(id));
	}

	@Override
	public synchronized boolean onMessage(Link link, JsonObject message) {
		String type = text(message, "type");
		if ("RESETBOX".equals(type)) {
			stop(link.boxCode(), true);
			return false;
		}
		if (!"COM".equals(type) || !"UsbPdManagement".equals(text(message, "cl"))) {
			return false;
		}
		String name = text(message, "name");
		String val = text(message, "val");
		if ("searchDevicesUSB".equals(name)) {
			search(link, val);
		} else if ("readMedia".equals(name)) {
			readSource(link, val);
		} else if ("readMediaTarget".equals(name)) {
			readTarget(link, val);
		} else if ("extractMedia".equals(name)) {
			extract(link, val);
		} else if ("copyImages".equals(name)) {
			copy(link, val);
		} else if ("cancel".equals(name)) {
			stop(link.boxCode(), false);
		} else {
			return false;
		}
		return true;
	}

	/** The &lt;devices&gt; of a result this box job gave, when code and PIN match. */
	@Override
	public synchronized String devicesXml(Map<String, String> form) {
		String[] result = results.get(form.get("code"));
		return result != null && result[0].equals(form.get("pin")) ? result[1] : null;
	}

	private void search(Link link, String val) {
		StringBuilder xml = new StringBuilder("<devices>");
		for (Phone phone : boxes.getOrDefault(link.boxCode(), new ArrayList<>())) {
			JsonObject found = event(41);
			found.addProperty("argv0Para", phone.mac);
			found.addProperty("argv1Para", phone.name);
			found.addProperty("argv2Para", phone.manufacturer);
			found.addProperty("argv3Para", phone.model);
			found.addProperty("argv4Para", phone.serial);
			found.addProperty("argv5Para", Long.toHexString(phone.capacity));
			found.addProperty("argv6Para", Long.toHexString(phone.free));
			found.addProperty("argv7Para", "true");
			link.send(found);
			xml.append(device(phone, null, null));
		}
		link.send(event(42));
		String code = newCode();
		complete(link, code, pin(random), arg(val, "-language"), xml.append("</devices>").toString());
	}

	/** Reads the whole source; the code of this result becomes the copy code. */
	private void readSource(Link link, String val) {
		Phone source = phone(link.boxCode(), arg(val, "-deviceID"));
		if (source == null) {
			failed(link);
			return;
		}
		Copy copy = new Copy(newCode(), pin(random), link.boxCode());
		copy.source = source.mac;
		copies.put(copy.code, copy);
		link.issued(copy.code, copy.pin);
		complete(link, copy.code, copy.pin, arg(val, "-language"),
				"<devices>" + device(source, content(source, null), null) + "</devices>");
	}

	/** Reads the target's storage and space. */
	private void readTarget(Link link, String val) {
		Copy copy = copies.get(arg(val, "-copyId"));
		Phone target = phone(link.boxCode(), arg(val, "-deviceID"));
		if (copy == null || target == null) {
			failed(link);
			return;
		}
		copy.target = target.mac;
		link.send(progress(3, "readMediaTarget", target.name));
		link.send(progress(4, target.name, null));
		link.send(event(6));
		complete(link, copy.code, copy.pin, arg(val, "-language"), "<devices>" + device(target, "", null) + "</devices>");
	}

	/** Lists the source content of the categories asked for. */
	private void extract(Link link, String val) {
		Copy copy = copies.get(arg(val, "-copyId"));
		Phone source = phone(link.boxCode(), arg(val, "-deviceID"));
		if (copy == null || source == null) {
			failed(link);
			return;
		}
		copy.categories.clear();
		for (String[] media : MEDIA) {
			if ("True".equals(arg(val, "-" + media[0]))) {
				copy.categories.add(media[0]);
			}
		}
		for (String[] kind : DATA) {
			if ("True".equals(arg(val, "-" + kind[0]))) {
				copy.categories.add(kind[0]);
			}
		}
		link.send(progress(3, "extractMedia", source.name));
		for (String category : copy.categories) {
			link.send(progress(4, category + ": " + source.count(category), null));
		}
		link.send(event(6));
		complete(link, copy.code, copy.pin, arg(val, "-language"),
				"<devices>" + device(source, content(source, copy.categories), null) + "</devices>");
	}

	/** Copies the listed categories from source to target on a thread of its own, as a box does. */
	private void copy(Link link, String val) {
		Matcher description = Pattern.compile("-scriptUsbPdDirectCopyDeviceContent[^<]*").matcher(val == null ? "" : val);
		String command = description.find() ? description.group() : "";
		Copy copy = copies.get(arg(command, "-copyId"));
		Phone source = phone(link.boxCode(), arg(command, "-sourceID"));
		Phone target = phone(link.boxCode(), arg(command, "-targetID"));
		if (copy == null || source == null || target == null) {
			failed(link);
			return;
		}
		String language = arg(command, "-language");
		new Thread(() -> run(link, copy, source, target, language), "box-copy-" + copy.code).start();
	}

	private void run(Link link, Copy copy, Phone source, Phone target, String language) {
		link.send(load("1", "", "", "0"));
		// Per category: file name to size and whether it was copied; phone data first, then apps, then media.
		Map<String, Map<String, Object[]>> report = new LinkedHashMap<>();
		List<String> order = new ArrayList<>();
		for (String[] kind : DATA) {
			order.add(kind[0]);
		}
		order.add("apps");
		for (String[] media : MEDIA) {
			if (!"apps".equals(media[0])) {
				order.add(media[0]);
			}
		}
		for (String category : order) {
			if (!copy.categories.contains(category)) {
				continue;
			}
			Map<String, Object[]> done = new LinkedHashMap<>();
			report.put(category, done);
			Map<String, Long> items = new LinkedHashMap<>();
			synchronized (this) {
				if (source.files.containsKey(category)) {
					items.putAll(source.files.get(category));
				} else if (source.entries.get(category) > 0) {
					items.put(dataFile(category), source.entries.get(category));
				}
			}
			for (Map.Entry<String, Long> item : items.entrySet()) {
				boolean ok;
				synchronized (this) {
					ok = !copy.cancelled && put(target, category, item.getKey(), item.getValue());
					if (ok) {
						copy.copied++;
					} else {
						copy.failed++;
					}
				}
				done.put(item.getKey(), new Object[] {item.getValue(), ok});
				if (!ok) {
					continue;
				}
				String size = String.valueOf(item.getValue());
				if (source.entries.containsKey(category)) {
					link.send(load("2", item.getKey(), PHONE_FOLDER, size));
				} else if ("apps".equals(category)) {
					link.send(load("2", item.getKey(), "Apps", size));
					link.send(load("11", item.getKey(), "Apps", size));
				} else {
					link.send(load("11", item.getKey(), folder(category), size));
				}
				try {
					Thread.sleep(STEP_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		boolean reset;
		String xml;
		synchronized (this) {
			copy.finished = true;
			reset = copy.reset;
			xml = "<devices>" + device(target, "", report) + "</devices>";
		}
		if (!reset) {
			complete(link, copy.code, copy.pin, language, xml);
		}
	}

	/** Puts one file or the data entries on the target if it has room; the same file already there counts as copied. */
	private static boolean put(Phone target, String category, String name, long size) {
		if (target.entries.containsKey(category)) {
			if (size > target.free) {
				return false;
			}
			target.entries.put(category, target.entries.get(category) + size);
			target.free -= size;
			return true;
		}
		Map<String, Long> files = target.files.get(category);
		if (files.containsKey(name) && files.get(name) >= size) {
			return true;
		}
		if (size > target.free) {
			return false;
		}
		files.put(name, size);
		target.free -= size;
		return true;
	}

	/** Stops the box's running copy: by cancel (report sent) or by RESETBOX (no report). */
	private void stop(String box, boolean reset) {
		for (Copy copy : copies.values()) {
			if (copy.box.equals(box) && !copy.finished) {
				copy.cancelled = true;
				copy.reset = reset;
			}
		}
	}

	/** A StartCompletion that ends with an error (the app reports "errorserver"). */
	private void failed(Link link) {
		JsonObject message = new JsonObject();
		message.addProperty("type", "COM");
		message.addProperty("name", "StartCompletion");
		message.addProperty("ret", 1);
		message.addProperty("response", "<result/>");
		link.send(message);
	}

	/** Keeps the result for the completion server and tells the app with StartCompletion. */
	private void complete(Link link, String code, String pin, String language, String devicesXml) {
		synchronized (this) {
			results.put(code, new String[] {pin, devicesXml});
		}
		JsonObject message = new JsonObject();
		message.addProperty("type", "COM");
		message.addProperty("name", "StartCompletion");
		message.addProperty("ret", 0);
		message.addProperty("response", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><completion><result><code>" + code
				+ "</code><pin>" + pin + "</pin><language>" + (language == null || language.isEmpty() ? "es" : language)
				+ "</language><zone>" + link.boxCode() + "</zone></result></completion>");
		link.send(message);
	}

	/**
	 * A &lt;device&gt;: without content (null), with its storage only (""), with the given folders, or
	 * (report non-null) with the files of a copy report.
	 */
	private static String device(Phone phone, String folders, Map<String, Map<String, Object[]>> report) {
		StringBuilder xml = new StringBuilder("<device>");
		xml.append(element("id", phone.serial)).append(element("name", phone.name)).append(element("mac", phone.mac))
				.append(element("imei", phone.imei)).append(element("model", phone.model));
		if (folders != null) {
			xml.append("<folder>").append(element("name", "\\")).append(element("type", "storage"))
					.append(element("capacity", Long.toHexString(phone.capacity)))
					.append(element("freeSpace", Long.toHexString(phone.free))).append(element("checked", "true"));
			if (report != null) {
				Map<String, StringBuilder> byFolder = new LinkedHashMap<>();
				for (Map.Entry<String, Map<String, Object[]>> category : report.entrySet()) {
					StringBuilder files = byFolder.computeIfAbsent(folder(category.getKey()), f -> new StringBuilder());
					for (Map.Entry<String, Object[]> file : category.getValue().entrySet()) {
						files.append(file(file.getKey(), (Long) file.getValue()[0], (Boolean) file.getValue()[1] ? null : FAILED));
					}
				}
				for (Map.Entry<String, StringBuilder> folder : byFolder.entrySet()) {
					xml.append(folder(folder.getKey(), folder.getValue().toString()));
				}
			} else {
				xml.append(folders);
			}
			xml.append("</folder>");
		}
		return xml.append("</device>").toString();
	}

	/** The folders of a phone's content, of the given categories or (null) of all. */
	private static String content(Phone phone, Set<String> categories) {
		StringBuilder xml = new StringBuilder();
		for (String[] media : MEDIA) {
			if ((categories == null || categories.contains(media[0])) && !phone.files.get(media[0]).isEmpty()) {
				StringBuilder files = new StringBuilder();
				for (Map.Entry<String, Long> file : phone.files.get(media[0]).entrySet()) {
					files.append(file(file.getKey(), file.getValue(), null));
				}
				xml.append(folder(media[1], files.toString()));
			}
		}
		StringBuilder data = new StringBuilder();
		for (String[] kind : DATA) {
			if ((categories == null || categories.contains(kind[0])) && phone.entries.get(kind[0]) > 0) {
				data.append(file(kind[1], phone.entries.get(kind[0]), null));
			}
		}
		if (data.length() > 0) {
			xml.append(folder(PHONE_FOLDER, data.toString()));
		}
		return xml.toString();
	}

	private static String folder(String category) {
		for (String[] media : MEDIA) {
			if (media[0].equals(category)) {
				return media[1];
			}
		}
		return PHONE_FOLDER;
	}

	private static String dataFile(String category) {
		for (String[] kind : DATA) {
			if (kind[0].equals(category)) {
				return kind[1];
			}
		}
		return null;
	}

	private static String folder(String name, String files) {
		return "<folder>" + element("name", name) + element("type", "folder") + element("checked", "true") + files + "</folder>";
	}

	private static String file(String name, long size, String description) {
		return "<file>" + element("name", name) + element("size", String.valueOf(size)) + element("checked", "true")
				+ (description == null ? "" : element("description", description)) + "</file>";
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + CompletionServer.escape(value) + "</" + name + ">";
	}

	/** The value glued to a flag of a box command ("-copyId123" gives "123"), or null. */
	static String arg(String command, String flag) {
		if (command == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("(?:^|\\s)" + Pattern.quote(flag) + "(\\S*)").matcher(command);
		return matcher.find() ? matcher.group(1) : null;
	}

	private String newCode() {
		String code;
		do {
			code = code(random);
		} while (results.containsKey(code));
		return code;
	}

	private static JsonObject progress(int req, String text, String detail) {
		JsonObject message = event(req);
		message.addProperty("argv0Para", text);
		if (detail != null) {
			message.addProperty("argv1Para", detail);
		}
		return message;
	}

	/** ProcessEvent 12: id, file name, folder, size. */
	private static JsonObject load(String id, String name, String folder, String size) {
		JsonObject message = event(12);
		message.addProperty("argv0Para", id);
		message.addProperty("argv1Para", name);
		message.addProperty("argv2Para", folder);
		message.addProperty("argv3Para", size);
		return message;
	}
}
