package com.quameto.android.pos.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.StoreListAdapter;
import com.quameto.android.pos.model.StoreModel;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.response.AccountResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The launcher: signs the user in with user name, password and store. The credentials are checked
 * with the account request; only when it succeeds and the store is one of the account's stores
 * are they kept, and DrawerActivity opens. With credentials already stored the launcher goes on to
 * DrawerActivity at once.
 */
public class LoginActivity extends POSActivity {

	private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

	private static final String KEY_USERNAME = "USERNAME";
	private static final String KEY_STORE_ID = "STORE_ID";
	private static final String KEY_STORE_NAME = "STORE_NAME";

	/**
	 * Set while a sign-in request is in flight so repeated taps or Enter presses send only one
	 * request.
	 */
	private boolean mIsLoggingIn = false;
	private PosClient mPosClient;

	/**
	 * The stores of the account, known after the first account request; null before.
	 */
	private List<StoreModel> mStores;
	private String mStoreId;
	private String mStoreName;

	// UI references.
	private EditText mUsernameView;
	private EditText mPasswordView;
	private TextView mStoreView;
	private CheckBox mRememberMeView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private MaterialDialog mStoreDialog;

	private void loginFailed(int error) {
		mIsLoggingIn = false;
		mPosClient.clearCredentials();
		mPasswordView.setError(getString(error));
		mPasswordView.requestFocus();
		showProgress(false);
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
		mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private boolean isAccountStore(String storeId) {
		if (storeId == null) {
			return false;
		}
		for (StoreModel store : mStores) {
			if (storeId.equals(store.getId())) {
				return true;
			}
		}
		return false;
	}

	public void attemptLogin() {
		login(false);
	}

	/**
	 * Checks the credentials typed with the account request. With pickStore the request is only
	 * made for the account's stores, and the store picker opens instead of signing in.
	 */
	private void login(final boolean pickStore) {
		// If the client is already trying to log in, exit.
		if (mIsLoggingIn) {
			return;
		}
		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		mStoreView.setError(null);
		// Store values at the time of the login attempt.
		final String username = mUsernameView.getText().toString();
		final String password = mPasswordView.getText().toString();
		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}
		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			focusView = mUsernameView;
			cancel = true;
		} else if (username.contains(":")) {
			// The stored header is "user:password" and readers take the user name up to the first
			// colon, so a user name can't hold one.
			mUsernameView.setError(getString(R.string.error_invalid_username));
			focusView = mUsernameView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
			return;
		}

		// Show a progress spinner while the credentials are checked.
		mIsLoggingIn = true;
		mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
		showProgress(true);
		// The account request is made with the credentials typed; every failure clears them.
		mPosClient.setCredentials(username, password);
		mPosClient.account(new Callback<AccountResponse>() {
			@Override
			public void success(AccountResponse accountResponse, Response response) {
				if (response.getStatus() != 200) {
					loginFailed(R.string.error_incorrect_password);
					return;
				}
				mStores = accountResponse.getStores();
				boolean hasStores = mStores != null && !mStores.isEmpty();
				if (pickStore || (hasStores && !isAccountStore(mStoreId))) {
					// The credentials are kept only once a store of the account is chosen.
					mIsLoggingIn = false;
					mPosClient.clearCredentials();
					showProgress(false);
					if (pickStore || mStoreId == null) {
						if (!pickStore) {
							mStoreView.setError(getString(R.string.error_field_required));
						}
						showStoreSelector();
					} else {
						mStoreView.setError(getString(R.string.error_field_not_valid_store));
						mStoreView.requestFocus();
					}
					return;
				}
				rememberUser(username);
				startDrawerActivity();
				finish();
			}

			// A 401 is shown as an incorrect password; no response or any other status is shown
			// as a connection problem.
			@Override
			public void failure(RetrofitError error) {
				if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
					loginFailed(R.string.error_incorrect_password);
				} else {
					loginFailed(R.string.error_check_connection);
				}
			}
		});
	}

	/**
	 * With remember me ticked, the user name and the store fill the form next time.
	 */
	private void rememberUser(String username) {
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		if (mRememberMeView.isChecked()) {
			editor.putString(KEY_USERNAME, username)
					.putString(KEY_STORE_ID, mStoreId)
					.putString(KEY_STORE_NAME, mStoreName);
		} else {
			editor.clear();
		}
		editor.apply();
	}

	/**
	 * The store picker lists the account's stores, filtered by the text of its search field. The
	 * stores come with the account, so before the first account request the picker asks for it
	 * with the credentials typed.
	 */
	private void selectStore() {
		if (mStores == null) {
			login(true);
		} else {
			showStoreSelector();
		}
	}

	private void showStoreSelector() {
		if (mStores == null) {
			return;
		}
		final StoreListAdapter adapter = new StoreListAdapter(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rows share this listener: the store is the one whose id the row shows.
				String id = ((TextView) view.findViewById(R.id.store_id)).getText().toString();
				for (StoreModel store : mStores) {
					if (id.equals(store.getId())) {
						mStoreId = store.getId();
						mStoreName = store.getName();
						mStoreView.setText(mStoreName);
						mStoreView.setError(null);
					}
				}
				mStoreDialog.dismiss();
			}
		});
		adapter.setStores(mStores);

		mStoreDialog = new MaterialDialog.Builder(this)
				.title(R.string.select_tienda)
				.customView(R.layout.store_selector, false)
				.neutralText(R.string.action_cancel)
				.onNeutral(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
					}
				}).build();

		View customView = mStoreDialog.getCustomView();
		SearchView search = (SearchView) customView.findViewById(R.id.search_store);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				adapter.filterChanged(newText);
				return true;
			}
		});
		RecyclerView recyclerView = (RecyclerView) customView.findViewById(R.id.recycler_view_store);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		mStoreDialog.show();
	}

	private void startDrawerActivity() {
		startActivity(new Intent(this, DrawerActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPosClient = PosClient.getInstance(getApplicationContext());

		// A user who signed in before goes straight on.
		if (mPosClient.hasCredentials()) {
			startDrawerActivity();
			finish();
			return;
		}

		setContentView(R.layout.activity_login);

		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		mStoreView = (TextView) findViewById(R.id.tienda);
		mRememberMeView = (CheckBox) findViewById(R.id.remember_me);

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences.contains(KEY_USERNAME)) {
			mUsernameView.setText(preferences.getString(KEY_USERNAME, ""));
			mStoreId = preferences.getString(KEY_STORE_ID, null);
			mStoreName = preferences.getString(KEY_STORE_NAME, null);
			mStoreView.setText(mStoreName);
			mRememberMeView.setChecked(true);
		}

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.select_tienda).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectStore();
			}
		});

		((Button) findViewById(R.id.sign_in_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		((Button) findViewById(R.id.lost_password_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, RecoverActivity.class));
			}
		});

		LogUtils.LOGD(TAG, "sign-in form shown");
	}
}
