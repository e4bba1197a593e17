/*
 * Shows a two-field dialog where the user types a destination, types it again, and the first
 * entry, with spaces stripped, is handed to the host activity. Subclasses supply the check through
 * isDestinationValid and may add a formatter watcher to both fields. Every text change re-runs the
 * check and enables or disables the Send button, which is only looked up in onResume once the
 * dialog exists. The Send button, or the Send key on the second field when the entries pass, calls
 * sendPositiveResult, which reads the request code stored by newArgsBundle and calls the host
 * captured in onAttach.
 */
package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.utils.LogUtils;

public abstract class DestinationDialogFragment extends BaseDialogFragment implements TextWatcher, TextView.OnEditorActionListener {

    private static final String TAG = LogUtils.makeLogTag(DestinationDialogFragment.class);

    protected static final String ARG_TITLE_KEY = "title";
    protected static final String ARG_MESSAGE_KEY = "message";
    protected static final String ARG_RETYPE_MESSAGE_KEY = "retype";
    /**
     * Key under which the first field's text is saved in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    protected static final String ARG_DESTINATION_KEY = "destination";
    /**
     * Request code read back in sendPositiveResult and passed to the host unchanged, so the host
     * can tell which dialog answered.
     */
    protected static final String ARG_REQUEST_KEY = "request";
    protected EditText destinationText;
    protected EditText confirmDestinationText;
    /**
     * Stays null until onResume fetches it from the shown dialog, so updateSendButtonStatus does
     * nothing for text set before then.
     */
    protected Button positiveButton;
    /**
     * Set in onAttach and cleared in onDetach; sendPositiveResult skips the call while it is null.
     */
    protected DestinationDialogCallbacks callbacks;

    /**
     * When true, onCreateDialog adds getTextFormatter()'s watcher to both fields before this
     * fragment's own watcher, so the formatter is called first on each change.
     */
    public abstract boolean isTextFormatterAvailable();

    public abstract TextWatcher getTextFormatter();

    /**
     * Receives the raw text of both fields, spaces included; the result drives both the Send
     * button state and the Send key in onEditorAction.
     */
    public abstract boolean isDestinationValid(String destination, String confirmDestination);

    public interface DestinationDialogCallbacks {
        public void onDestination(int request, String destination);
    }

    private boolean isDestinationValid() {
        return isDestinationValid(destinationText.getText().toString(), confirmDestinationText.getText().toString());
    }

    /**
     * Packs three string resource ids and the caller's request code for setArguments;
     * onCreateDialog and sendPositiveResult read them back with getInt, so a key left out reads as
     * 0.
     */
    protected static Bundle newArgsBundle(int titleId, int messageId, int retypeId, int request) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_KEY, titleId);
        args.putInt(ARG_MESSAGE_KEY, messageId);
        args.putInt(ARG_RETYPE_MESSAGE_KEY, retypeId);
        args.putInt(ARG_REQUEST_KEY, request);
        return args;
    }

    /**
     * Guarded because the text watchers already fire from onCreateDialog, before onResume has
     * looked up the button.
     */
    private void updateSendButtonStatus() {
        if (positiveButton != null) {
            positiveButton.setEnabled(isDestinationValid());
        }
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Runs after each edit in either field, since this fragment is registered as a watcher on
        // both, so the button tracks both entries.
        updateSendButtonStatus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host activity so we can send events to it
            this.callbacks = (DestinationDialogCallbacks) activity;
        } catch (ClassCastException e) {
            // The activity didn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement DestinationSmsDialogCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stop dialog from getting destroyed on orientation change
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt(ARG_TITLE_KEY);
        int messageId = getArguments().getInt(ARG_MESSAGE_KEY);
        int retypeId = getArguments().getInt(ARG_RETYPE_MESSAGE_KEY);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // scale from dip to actual pixels
        int dipPaddingDefault = 8;
        float scale = getResources().getDisplayMetrics().density;
        // Converts 8 dip to whole pixels, rounding to nearest: at density 1.5, 8 * 1.5 + 0.5 =
        // 12.5, cast to 12; at density 2.625, 21.5 becomes 21.
        int padding = (int) (dipPaddingDefault * scale + 0.5f);

        TextView textView = new TextView(getActivity());
        textView.setText(getString(messageId));
        textView.setTextColor(getResources().getColor(R.color.BoxDescColor));
        textView.setPadding(padding, padding, padding, padding);

        TextView retypeView = new TextView(getActivity());
        retypeView.setText(getString(retypeId));
        retypeView.setTextColor(getResources().getColor(R.color.BoxDescColor));
        retypeView.setPadding(padding, padding, padding, padding);

        destinationText = new EditText(getActivity());
        destinationText.setSingleLine();
        if (isTextFormatterAvailable()) {
            destinationText.addTextChangedListener(getTextFormatter());
        }
        destinationText.addTextChangedListener(this);
        destinationText.setOnEditorActionListener(this);
        // Only the first field is restored, from the value onSaveInstanceState stored; a fresh
        // dialog starts with it empty.
        String destination = savedInstanceState != null ? savedInstanceState.getString(ARG_DESTINATION_KEY) : "";
        destinationText.setText(destination);


        confirmDestinationText = new EditText(getActivity());
        // The Send action on this field reaches onEditorAction, which can submit the dialog
        // without tapping the button.
        confirmDestinationText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        confirmDestinationText.setSingleLine();
        if (isTextFormatterAvailable()) {
            confirmDestinationText.addTextChangedListener(getTextFormatter());
        }
        confirmDestinationText.addTextChangedListener(this);
        confirmDestinationText.setOnEditorActionListener(this);


        linearLayout.addView(textView);
        linearLayout.addView(destinationText);
        linearLayout.addView(retypeView);
        linearLayout.addView(confirmDestinationText);

        // Both buttons also close the dialog after their listener runs, as AlertDialog buttons do
        // by default.
        return new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setView(linearLayout)
                .setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendPositiveResult();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendNegativeResult();
                    }
                })
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = super.onCreateView(inflater, container, savedInstanceState);

        // Focus
        destinationText.requestFocus();
        // Show soft keyboard for editing
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return inflatedView;
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for Send even when the check fails, so the key is consumed and the dialog
        // stays open; other actions return false and get default handling.
        if (EditorInfo.IME_ACTION_SEND == actionId) {
            // Return input text back to activity through the implemented listener
            // Trim spaces just in case those are included
            if (isDestinationValid(destinationText.getText().toString(), confirmDestinationText.getText().toString())) {
                sendPositiveResult();
                // Close the dialog and return back to the parent activity
                dismiss();
            }
            // Show a mismatch error only when the two entries differ
            else if (destinationText != null && confirmDestinationText != null) {
                // Spaces are removed from both entries before comparing, so "12 34" and "1234"
                // count as matching and get no error even if the check above failed for another
                // reason.
                if (!destinationText.getText().toString().replaceAll(" ", "").equals(confirmDestinationText.getText().toString().replaceAll(" ", ""))) {
                    destinationText.setError(getString(R.string.error_dont_match));
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched here because the dialog has been shown by this point; the current text is then
        // checked at once so the button starts in the right state.
        positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        updateSendButtonStatus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_DESTINATION_KEY, destinationText.getText().toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Does nothing here; subclasses may override it to react to Cancel.
     */
    protected void sendNegativeResult() {
    }

    /**
     * Strips every space from the first field, e.g. "555 0100" becomes "5550100"; the confirmation
     * field is not passed on. The result is dropped when no host is attached.
     */
    protected void sendPositiveResult() {
        int request = getArguments().getInt(ARG_REQUEST_KEY);

        if (callbacks != null) {
            callbacks.onDestination(request, destinationText.getText().toString().replace(" ", ""));
        }
    }

}
