package stubs;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in box relay (stubs/servers/stubs/BoxRelay.java): one job's commands on the
 * stand-in box (copy, reset, identification, backup, testing, ...). The relay hands each COM and
 * SERVICE message of an attached client to its jobs in turn.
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
	}
}
