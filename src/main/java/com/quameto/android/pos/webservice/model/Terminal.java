package com.quameto.android.pos.webservice.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * The device this app runs on, sent under meta.terminal of the requests that name their terminal.
 */
public class Terminal {

	public String id;
	public String manufacturer;
	public String model;
	public String osVersion;

	public static Terminal getTerminal(Context context) {
		Terminal terminal = new Terminal();
		terminal.id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		terminal.manufacturer = Build.MANUFACTURER;
		terminal.model = Build.MODEL;
		terminal.osVersion = Build.VERSION.RELEASE;
		return terminal;
	}

}
