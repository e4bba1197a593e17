/*
 * Email variant of the destination dialog: both fields take email-type input, and the entry must
 * match the platform email pattern and equal its retyped copy exactly. Optional show, dismiss and
 * cancel listeners given to newInstance are invoked when the dialog shows, is dismissed or is
 * cancelled.
 */
package com.quameto.android.pos.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;

public class EmailDestinationDialogFragment extends DestinationDialogFragment {
    /**
     * Held in plain fields rather than the arguments bundle; each may be null.
     */
    DialogInterface.OnShowListener mGenerateDialogOnShow;
    DialogInterface.OnDismissListener mGenerateDialogOnDismiss;
    DialogInterface.OnCancelListener mGenerateDialogOnCancel;

    public static EmailDestinationDialogFragment newInstance(int titleId, int messageId, int retypeId, int request, DialogInterface.OnShowListener genDialogOnTopListener, DialogInterface.OnDismissListener genDialogOnDismissListener, DialogInterface.OnCancelListener genDialogOnCancelListener) {
        EmailDestinationDialogFragment dialog = new EmailDestinationDialogFragment();
        // Calls the three-listener overload below, not Fragment.setArguments; the Bundle is set on
        // the next lines.
        dialog.setArguments(genDialogOnTopListener, genDialogOnDismissListener, genDialogOnCancelListener);
        Bundle args = DestinationDialogFragment.newArgsBundle(titleId, messageId, retypeId, request);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public TextWatcher getTextFormatter() {
        return null;
    }

    @Override
    public boolean isDestinationValid(String destination, String confirmDestination) {
        return !TextUtils.isEmpty(destination) && Patterns.EMAIL_ADDRESS.matcher(destination).matches()
                && destination.equals(confirmDestination);
    }

    @Override
    public boolean isTextFormatterAvailable() {
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The caller's listener runs before the framework's own cancel handling.
        if (this.mGenerateDialogOnCancel != null) {
            this.mGenerateDialogOnCancel.onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Set after super has built the dialog; a null listener means no show callback.
        dialog.setOnShowListener(this.mGenerateDialogOnShow);
        // Applied here because super's onCreateDialog has just created both fields.
        destinationText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        confirmDestinationText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.mGenerateDialogOnDismiss != null) {
            this.mGenerateDialogOnDismiss.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    public void setArguments(DialogInterface.OnShowListener genDialogOnTopListener, DialogInterface.OnDismissListener genDialogOnDismissListener, DialogInterface.OnCancelListener genDialogOnCancelListener) {
        this.mGenerateDialogOnShow = genDialogOnTopListener;
        this.mGenerateDialogOnDismiss = genDialogOnDismissListener;
        this.mGenerateDialogOnCancel = genDialogOnCancelListener;
    }
}
