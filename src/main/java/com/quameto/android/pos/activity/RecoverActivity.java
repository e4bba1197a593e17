/*
 * Lets a user ask the server, through the shared PosClient, to start account recovery for an email
 * address typed twice. onCreate binds the views and wires both the recover button and the keyboard
 * action on the second field to attemptRecover. attemptRecover validates both fields and then
 * sends a RecoverRequest asynchronously. While the request runs, mIsLoggingIn blocks repeat
 * submissions and showProgress swaps the form for a status view. The Retrofit callback then either
 * reveals the result view or, through recoverFailed or requestFailed, restores the form with an
 * error on the email field.
 */
package com.quameto.android.pos.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.R;
import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.request.RecoverRequest;
import com.quameto.android.pos.webservice.response.RecoverResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Requests account recovery for an email address.
 */
public class RecoverActivity extends POSActivity {
	/**
	 * Set just before a request is sent and cleared only by recoverFailed and requestFailed; while
	 * it is true, attemptRecover returns without doing anything.
	 */
	private boolean mIsLoggingIn = false;
	private PosClient mPosClient;

	// UI references.
	private EditText mEmailView;
    private EditText mRetypeEmailView;
	
	private View mRecoverFormView;
	private View mRecoverStatusView;
	private View mRecoverResultView;
	private View mRecoverButtonBarView;
	private TextView mRecoverStatusMessageView;
	private Button mRecoverRecoverButton;
	private Button mRecoverBackButton;

	/**
	 * Handles a server rejection of the email, meaning a 401 or a success callback whose status is
	 * not 200. It clears the in-flight flag, shows the error on the email field and brings the
	 * form back.
	 */
	private void recoverFailed() {
		mIsLoggingIn = false;
		mEmailView.setError(getString(R.string.error_incorrect_email));
		mEmailView.requestFocus();
        showProgress(false);
	}

	/**
	 * Handles a missing response or any error status other than 401. It resets the screen the same
	 * way as recoverFailed but shows the connection error text.
	 */
	private void requestFailed() {
		mIsLoggingIn = false;
		mEmailView.setError(getString(R.string.error_check_connection));
		mEmailView.requestFocus();
        showProgress(false);
	}

	/**
	 * Shows the progress UI and hides the recover form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
        Log.i("showProgress", "2");
        mRecoverStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mRecoverFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		mRecoverButtonBarView.setVisibility(show ? View.GONE : View.VISIBLE);
		// The result view is hidden in both modes; only the 200 branch of the success callback
		// makes it visible.
		mRecoverResultView.setVisibility(View.INVISIBLE);
	}
	
	public void attemptRecover() {
		// If the client is already trying to log in, exit.
		if (mIsLoggingIn) {
			return;
		}
		// Reset errors.
		mEmailView.setError(null);
        mRetypeEmailView.setError(null);
		// Store values at the time of the recover.
		String email = mEmailView.getText().toString();
        String retypedEmail = mRetypeEmailView.getText().toString();
		boolean cancel = false;
		View focusView = null;
		// validate the fields
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }
        if (TextUtils.isEmpty(retypedEmail)) {
            mRetypeEmailView.setError(getString(R.string.error_field_required));
            focusView = mRetypeEmailView;
            cancel = true;
        }
        // String.equals is exact and case-sensitive, so two addresses that differ only in letter
        // case are rejected as unequal.
        if (!email.equals(retypedEmail)) {
            mRetypeEmailView.setError(getString(R.string.error_fields_not_equal));
            focusView = mRetypeEmailView;
            cancel = true;
        }

		if (cancel) {
			// There was an error; don't attempt recover and focus the last
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner while recovering.
			mIsLoggingIn = true;
			mRecoverStatusMessageView.setText(R.string.recover_progress_recovering);
            showProgress(true);
            RecoverRequest request = new RecoverRequest(this, email);
            // Returns at once; the outcome arrives later through one of the two callback methods
            // below.
            mPosClient.recover(request, new Callback<RecoverResponse>() {
                @Override
                public void success(RecoverResponse recoverResponse, Response response) {
                    // Show the result on success.
                    if(response.getStatus() == 200) {
                        mRecoverStatusView.setVisibility(View.INVISIBLE);
                        mRecoverFormView.setVisibility(View.INVISIBLE);
                        mRecoverResultView.setVisibility(View.VISIBLE);
                        mRecoverButtonBarView.setVisibility(View.VISIBLE);
                        mRecoverRecoverButton.setEnabled(false);
                        mRecoverBackButton.setEnabled(true);
                    } else {
                        mPosClient.clearCredentials();
                        recoverFailed();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    // Flag recover failure.
                    if (error.getResponse() == null) {
                        // Probably a network failure.
                        mPosClient.clearCredentials();
                        requestFailed();
                    } else {
                        // 401 is the only error status treated as an unknown email; every other
                        // status gets the connection message.
                        if (error.getResponse().getStatus() == 401) {
                            // Unknown email
                            mPosClient.clearCredentials();
                            recoverFailed();
                        } else {
                            // Invalid response from server.
                            mPosClient.clearCredentials();
                            requestFailed();
                        }
                    }
                }
            });
		}
	}

    @Override
    public void onBackPressed(){
        // Brings LoginActivity forward, reusing an existing instance in the task if there is one,
        // instead of using the default back behaviour. Unlike the back button handler, this path
        // does not finish the current activity.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recover_password);

		// Set up the recover form.
		mEmailView = (EditText) findViewById(R.id.email);
        Log.i("mEmailView", "" + mEmailView);
        mRetypeEmailView = (EditText) findViewById(R.id.reemail);
        Log.i("mRetypeEmailView", "" + mRetypeEmailView);

        mRetypeEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Reacts to the custom recover action id or to IME_NULL, which an Enter key press
                // reports. Any other action returns false and gets the default handling.
                if (id == R.id.recover || id == EditorInfo.IME_NULL) {
                    attemptRecover();
                    return true;
                }
                return false;
            }
        });

        mRecoverFormView = findViewById(R.id.recover_form);
        mRecoverStatusView = findViewById(R.id.recover_status);

        mRecoverButtonBarView = findViewById(R.id.recover_button_bar);
        mRecoverStatusMessageView = (TextView) findViewById(R.id.recover_status_message);
        mRecoverResultView = findViewById(R.id.recover_result);

        mRecoverRecoverButton = (Button) findViewById(R.id.recover_button);
        mRecoverBackButton = (Button) findViewById(R.id.cancel_button);

        mRecoverRecoverButton.setEnabled(true);
		mRecoverRecoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRecover();
            }
        });

        mRecoverBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return to the login screen.
                Intent intent = new Intent(RecoverActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // Closes this screen after handing control back to the login screen.
                finish();
            }
        });

        // The client is obtained with the application context rather than the activity, and this
        // runs after all listeners are wired.
        mPosClient = PosClient.getInstance(getApplicationContext());
	}

}
