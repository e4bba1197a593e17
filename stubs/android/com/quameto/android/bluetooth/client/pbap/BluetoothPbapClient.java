/*
 * Stand-in for the maker's unpublished Bluetooth PBAP client library (package
 * com.quameto.android.bluetooth.client.pbap), written from its one caller, task/PullPhoneBookTask.
 * The phone it talks to is a device and is not rebuilt: its phone book is read from a .vcf file
 * named by the system property "pos.pbap.vcf" (default stubs/data/phonebook.vcf). A missing file
 * stands for a phone that can't be reached. Results go to the caller's Handler with the message
 * codes the task handles: 201/202 session connected/disconnected, 203/204 authentication
 * requested/timed out, 5/105 phone-book size done (arg1 = size)/failed, 7/107 phone-book pull done
 * (obj = List<String> of vCards)/failed.
 */
package com.quameto.android.bluetooth.client.pbap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothPbapClient {

	private static final String TAG = "BluetoothPbapClient";

	private static final int EVENT_PULL_PHONE_BOOK_SIZE_DONE = 5;
	private static final int EVENT_PULL_PHONE_BOOK_DONE = 7;
	private static final int EVENT_PULL_PHONE_BOOK_SIZE_ERROR = 105;
	private static final int EVENT_PULL_PHONE_BOOK_ERROR = 107;
	private static final int EVENT_SESSION_CONNECTED = 201;
	private static final int EVENT_SESSION_DISCONNECTED = 202;
	private static final int EVENT_SESSION_AUTH_REQUESTED = 203;
	private static final int EVENT_SESSION_AUTH_TIMEOUT = 204;

	private static final Pattern VCARD = Pattern.compile("BEGIN:VCARD.*?END:VCARD", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public enum ConnectionState {
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
	}

	private final BluetoothDevice mDevice;
	private final Handler mHandler;
	private ConnectionState mState = ConnectionState.DISCONNECTED;

	public BluetoothPbapClient(BluetoothAdapter adapter, BluetoothDevice device, Handler handler) {
		mDevice = device;
		mHandler = handler;
	}

	public ConnectionState getState() {
		return mState;
	}

	/**
	 * Opens the session on the first request: the phone asks its user to accept (203), then the
	 * session is up (201). A phone that can't be reached ends it (202).
	 */
	private boolean connect() {
		if (mState == ConnectionState.CONNECTED) {
			return true;
		}
		mState = ConnectionState.CONNECTING;
		Log.i(TAG, "connecting to " + mDevice);
		mHandler.obtainMessage(EVENT_SESSION_AUTH_REQUESTED).sendToTarget();
		if (!phoneBookFile().isFile()) {
			Log.i(TAG, "phone not reachable: " + phoneBookFile());
			mState = ConnectionState.DISCONNECTED;
			mHandler.obtainMessage(EVENT_SESSION_DISCONNECTED).sendToTarget();
			return false;
		}
		mState = ConnectionState.CONNECTED;
		mHandler.obtainMessage(EVENT_SESSION_CONNECTED).sendToTarget();
		return true;
	}

	public void pullPhoneBookSize(String path) {
		if (!connect()) {
			return;
		}
		try {
			int size = readVcards().size();
			Log.i(TAG, "pullPhoneBookSize " + path + ": " + size);
			mHandler.obtainMessage(EVENT_PULL_PHONE_BOOK_SIZE_DONE, size, 0).sendToTarget();
		} catch (IOException e) {
			Log.i(TAG, "pullPhoneBookSize " + path + " failed: " + e);
			mHandler.obtainMessage(EVENT_PULL_PHONE_BOOK_SIZE_ERROR).sendToTarget();
		}
	}

	/**
	 * Sends at most maxCount vCards starting at list offset offset; past the end the list is empty.
	 */
	public void pullPhoneBookRaw(String path, int maxCount, int offset) {
		if (!connect()) {
			return;
		}
		try {
			List<String> vcards = readVcards();
			int from = Math.min(offset, vcards.size());
			int to = Math.min(from + maxCount, vcards.size());
			List<String> batch = new ArrayList<String>(vcards.subList(from, to));
			Log.i(TAG, "pullPhoneBookRaw " + path + " [" + from + "," + to + ") of " + vcards.size());
			mHandler.obtainMessage(EVENT_PULL_PHONE_BOOK_DONE, batch).sendToTarget();
		} catch (IOException e) {
			Log.i(TAG, "pullPhoneBookRaw " + path + " failed: " + e);
			mHandler.obtainMessage(EVENT_PULL_PHONE_BOOK_ERROR).sendToTarget();
		}
	}

	public void disconnect() {
		if (mState == ConnectionState.DISCONNECTED) {
			return;
		}
		mState = ConnectionState.DISCONNECTED;
		mHandler.obtainMessage(EVENT_SESSION_DISCONNECTED).sendToTarget();
	}

	private static File phoneBookFile() {
		return new File(System.getProperty("pos.pbap.vcf", "stubs/data/phonebook.vcf"));
	}

	private static List<String> readVcards() throws IOException {
		String text = new String(Files.readAllBytes(phoneBookFile().toPath()), StandardCharsets.UTF_8);
		List<String> vcards = new ArrayList<String>();
		Matcher matcher = VCARD.matcher(text);
		while (matcher.find()) {
			vcards.add(matcher.group() + "\r\n");
		}
		return vcards;
	}
}
