/*
 * Finishes itself as soon as it is created, so launching it never leaves a screen of its own.
 */
package com.quameto.android.pos.activity;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
