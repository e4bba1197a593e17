package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Part of the stand-in box relay (stubs/servers/stubs/BoxRelay.java): one job's commands on the
 * stand-in box (copy, reset, identification, backup, testing, ...). The relay hands each COM and
 * SERVICE message of an attached client to its jobs in turn. The message and data file helpers the
 * jobs share are here.
 */
public interface BoxJob {

	/** Handles a message for the box the link is attached to; false when it is not this job's. */
	boolean onMessage(Link link, JsonObject message);

	/** A client's attachment to one box. */
	interface Link {
		/** Sends a message to the app; the relay adds its uid. */
		void send(JsonObject message);

		/** The attached box's code. */
		String boxCode();

		/** The attached box's firmware version, such as "1.1-R090". */
		String boxVersion();

		/** Tells the backend (BoxRelay.codes) of an operation code the box issued for the attached user. */
		void issued(String code, String pin);
	}

	/** COM ProcessEvent req with its arguments as argv0Para, argv1Para, ... */
	static JsonObject event(int req, String... args) {
		JsonObject message = new JsonObject();
		message.addProperty("type", "COM");
		message.addProperty("name", "ProcessEvent");
		message.addProperty("req", String.valueOf(req));
		for (int i = 0; i < args.length; i++) {
			message.addProperty("argv" + i + "Para", args[i]);
		}
		return message;
	}

	/** ERROR name. */
	static JsonObject error(String name) {
		JsonObject message = new JsonObject();
		message.addProperty("type", "ERROR");
		message.addProperty("name", name);
		return message;
	}

	/** A member as text, or null when missing or JSON null. */
	static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** A new operation code (the box's own numbering: 8 digits). */
	static String code(Random random) {
		return String.valueOf(10000000 + random.nextInt(90000000));
	}

	/** A new 4-digit PIN. */
	static String pin(Random random) {
		return String.format("%04d", random.nextInt(10000));
	}

	/** The first of the list that matches, or null. */
	static <T> T first(List<T> list, Predicate<T> match) {
		for (T item : list) {
			if (match.test(item)) {
				return item;
			}
		}
		return null;
	}

	/** The JSON object of a job's data file. */
	static JsonObject readData(Path dataFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	/** A data file's "boxes": box code to the phones plugged into it, each read by phone. */
	static <T> Map<String, List<T>> perBox(JsonObject data, Function<JsonElement, T> phone) {
		Map<String, List<T>> boxes = new ConcurrentHashMap<>();
		for (Map.Entry<String, JsonElement> box : data.getAsJsonObject("boxes").entrySet()) {
			List<T> list = new CopyOnWriteArrayList<>();
			for (JsonElement element : box.getValue().getAsJsonArray()) {
				list.add(phone.apply(element));
			}
			boxes.put(box.getKey(), list);
		}
		return boxes;
	}
}
