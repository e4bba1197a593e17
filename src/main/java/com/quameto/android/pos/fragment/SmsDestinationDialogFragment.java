package com.quameto.android.pos.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.quameto.android.pos.R;

public class SmsDestinationDialogFragment extends DestinationDialogFragment {

	OnShowListener onShowListener;
	OnDismissListener onDismissListener;
	OnCancelListener onCancelListener;

	public static SmsDestinationDialogFragment newInstance(int titleResId,
			int messageId, int retypeId, int request,
			OnShowListener onShowListener,
			OnDismissListener onDismissListener,
			OnCancelListener onCancelListener) {
		SmsDestinationDialogFragment f = new SmsDestinationDialogFragment();
		// Listeners are kept in fields, not in the arguments bundle, which holds only resource
		// ids.
		f.setArguments(onShowListener, onDismissListener, onCancelListener);
		f.setArguments(newArgsBundle(titleResId, messageId, retypeId, request));
		return f;
	}

	@Override
	public TextWatcher getTextFormatter() {
		return new PhoneNumberFormattingTextWatcher();
	}

	@Override
	public boolean isDestinationValid(String destination,
			String confirmDestination) {
		boolean isEmergencyCall;
		// Any failure of the emergency lookup counts as not an emergency, so validation continues.
		try {
			isEmergencyCall = PhoneNumberUtils
					.isEmergencyNumber(destination);
		} catch (Exception e) {
			isEmergencyCall = false;
		}
		
		if (TextUtils.isEmpty(destination) || isEmergencyCall) {
			return false;
		}
		
		// Deny unless destination is a phone number in international format
	    if (!destination.matches("^\\+(?:[0-9][ -]?){6,14}[0-9]$")) {
	    	return false;
	    }
		
		// The regex allows only single spaces or hyphens between digits, so removing them leaves
		// "+" and 7 to 15 digits, e.g. "+1 234-567" becomes "+1234567".
		String normalizedDestination = destination
				.replaceAll("[ -]", "");
		// The confirmation is not checked against the regex; it only has to equal the destination
		// once spaces and hyphens are removed.
		String normalizedConfirmDestination = confirmDestination.replaceAll("[ -]",
				"");
		if (!normalizedDestination
				.equals(normalizedConfirmDestination)) {
			return false;
		}
		return true;
	}

	/**
	 * The number is sent without the spaces and hyphens that the formatter puts in.
	 */
	@Override
	protected void sendPositiveResult() {
		if (callbacks != null) {
			callbacks.onDestination(getArguments().getInt(ARG_REQUEST_KEY), destinationText.getText().toString().replaceAll("[ -]", ""));
		}
	}

	@Override
	public boolean isTextFormatterAvailable() {
		return true;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The caller's listener runs before the base class handles the cancel. It is null after
		// the system recreates the dialog.
		if (onCancelListener != null) {
			onCancelListener.onCancel(dialog);
		}
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super
				.onCreateDialog(savedInstanceState);

		dialog.setOnShowListener(onShowListener);

		// Both fields start with the same prefix and use the phone keypad.
		destinationText.setText(R.string.sms_destination_prefix);
		confirmDestinationText.setText(R.string.sms_destination_prefix);

		destinationText.setInputType(InputType.TYPE_CLASS_PHONE);
		confirmDestinationText.setInputType(InputType.TYPE_CLASS_PHONE);
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void setArguments(OnShowListener onShowListener,
			OnDismissListener onDismissListener,
			OnCancelListener onCancelListener) {
		this.onShowListener = onShowListener;
		this.onDismissListener = onDismissListener;
		this.onCancelListener = onCancelListener;
	}

}
