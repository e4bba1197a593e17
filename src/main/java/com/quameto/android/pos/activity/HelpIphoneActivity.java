package com.quameto.android.pos.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quameto.android.pos.R;

/**
 * Shows, step by step (the step_iphone_* parts of activity_iphone), how to share an iPhone's
 * contacts over Bluetooth. Opened from the no-contacts hint of the transfer screen.
 */
public class HelpIphoneActivity extends FragmentActivity {

	public void onBackClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iphone);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
