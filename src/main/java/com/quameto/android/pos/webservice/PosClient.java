/*
 * Singleton front for the POS web service: getInstance keeps one client per application context,
 * the constructor loads stored credentials and builds a Retrofit implementation of PosService, and
 * each public call forwards to that implementation. The request interceptor reads mAuthHeader as
 * each request is sent, so setCredentials and clearCredentials take effect on later calls without
 * rebuilding the adapter. Tiers are only held in memory here, set and read by callers through
 * setTiers and getTiers.
 */
package com.quameto.android.pos.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.webservice.model.Tiers;
import com.quameto.android.pos.webservice.request.CodeActivateRequest;
import com.quameto.android.pos.webservice.request.CodeEmailRequest;
import com.quameto.android.pos.webservice.request.CodeRequest;
import com.quameto.android.pos.webservice.request.CodeSmsRequest;
import com.quameto.android.pos.webservice.request.ContactsEmailRequest;
import com.quameto.android.pos.webservice.request.ContactsSmsRequest;
import com.quameto.android.pos.webservice.request.GeneratedCodesRequest;
import com.quameto.android.pos.webservice.request.OperationRequest;
import com.quameto.android.pos.webservice.request.RecoverRequest;
import com.quameto.android.pos.webservice.request.ReportEmailRequest;
import com.quameto.android.pos.webservice.response.AccountResponse;
import com.quameto.android.pos.webservice.response.CodeActivateResponse;
import com.quameto.android.pos.webservice.response.CodeEmailResponse;
import com.quameto.android.pos.webservice.response.CodeResponse;
import com.quameto.android.pos.webservice.response.CodeSmsResponse;
import com.quameto.android.pos.webservice.response.ContactsEmailResponse;
import com.quameto.android.pos.webservice.response.ContactsSmsResponse;
import com.quameto.android.pos.webservice.response.GeneratedCodesResponse;
import com.quameto.android.pos.webservice.response.OperationResponse;
import com.quameto.android.pos.webservice.response.RecoverResponse;
import com.quameto.android.pos.webservice.response.ReportEmailResponse;


import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

import static com.quameto.android.pos.utils.LogUtils.LOGD;

/**
 * Client of the POS REST web service. Every call is asynchronous: Retrofit runs it on its HTTP
 * executor and hands the result to the Callback on its callback executor (on Android, the main
 * thread). The signed-in user's credentials are kept in the "CREDENTIALS" preferences under
 * "AUTH_HEADER" as Base64 of "user:password", and sent as Basic authorization on every call.
 * Bodies go out as JSON with lower_case_with_underscores names, the naming the request classes
 * that write themselves use.
 */
public class PosClient {

	/**
	 * makeLogTag trims names longer than 23 characters; "PosClient" has 9, so the tag is the full
	 * simple name.
	 */
	private static final String TAG = LogUtils.makeLogTag(PosClient.class);

	/** The server's address; the system property pos.server.url replaces it. */
	public static final String DEFAULT_SERVER_URL = "https://pos.example/api";

	/**
	 * The preferences file and key hold the encoded credentials across launches; renaming either
	 * means saved credentials are no longer found, so the user appears signed out.
	 */
	private static final String PREFS_CREDENTIALS = "CREDENTIALS";
	private static final String KEY_AUTH_HEADER = "AUTH_HEADER";

	interface PosService {

		/**
		 * This is the only GET call, so it sends no body, only the Authorization header when
		 * credentials are set.
		 */
		@GET("/account")
		void account(Callback<AccountResponse> callback);

		@POST("/code")
		void code(@Body CodeRequest request, Callback<CodeResponse> callback);

		@POST("/code/activate")
		void activateCode(@Body CodeActivateRequest request, Callback<CodeActivateResponse> callback);

		@POST("/code/sms")
		void sendCodeSms(@Body CodeSmsRequest request, Callback<CodeSmsResponse> callback);

		@POST("/code/email")
		void sendCodeEmail(@Body CodeEmailRequest request, Callback<CodeEmailResponse> callback);

		@POST("/contacts/sms")
		void sendContactsSms(@Body ContactsSmsRequest request, Callback<ContactsSmsResponse> callback);

		@POST("/contacts/email")
		void sendContactsEmail(@Body ContactsEmailRequest request, Callback<ContactsEmailResponse> callback);

		@POST("/report/email")
		void sendReportEmail(@Body ReportEmailRequest request, Callback<ReportEmailResponse> callback);

		@POST("/recover")
		void recover(@Body RecoverRequest request, Callback<RecoverResponse> callback);

		@POST("/operation")
		void operation(@Body OperationRequest request, Callback<OperationResponse> callback);

		/**
		 * This call is a POST because the request body, built in getCodes, carries the data that
		 * identifies the terminal.
		 */
		@POST("/codes")
		void getCodes(@Body GeneratedCodesRequest request, Callback<GeneratedCodesResponse> callback);
	}

	/**
	 * Read and replaced only inside the synchronized getInstance, so concurrent first calls do not
	 * build two clients.
	 */
	private static PosClient sInstance;

	/** Base64 of "user:password", or "" when nobody is signed in. */
	public String mAuthHeader;

	/**
	 * This is always the application context, compared by reference in getInstance to decide
	 * whether the cached client can be reused.
	 */
	private final Context mContext;
	private final SharedPreferences mPreferences;
	private final PosService mService;
	/**
	 * mTiers is not persisted: it is lost when getInstance builds a new client or the process
	 * ends.
	 */
	private Tiers mTiers;

	/**
	 * getInstance uses the application context so the singleton does not hold on to an Activity.
	 * If a different application context is seen, a new client replaces the old one, rereading
	 * credentials from preferences and dropping any cached tiers.
	 */
	public static synchronized PosClient getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new PosClient(appContext);
		}
		return sInstance;
	}

	private PosClient(Context context) {
		mContext = context;
		mPreferences = context.getSharedPreferences(PREFS_CREDENTIALS, Context.MODE_PRIVATE);
		// "" is the signed-out marker that hasCredentials and the interceptor test against, which
		// is why it is also the default when nothing is saved.
		mAuthHeader = mPreferences.getString(KEY_AUTH_HEADER, "");

		// The system property is read once, here, so changing it later has no effect on a client
		// that already exists.
		String url = System.getProperty("pos.server.url", DEFAULT_SERVER_URL);
		LOGD(TAG, "server " + url);

		// This naming policy turns a field such as phoneNumber into the JSON key phone_number, and
		// maps keys the same way when responses are parsed.
		Gson gson = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.create();

		// The adapter, and so the endpoint, is fixed for the life of this instance; a different
		// URL needs a new PosClient.
		mService = new RestAdapter.Builder()
				.setEndpoint(url)
				.setConverter(new GsonConverter(gson))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// While signed out, requests go out with no Authorization header at all
						// rather than one with an empty value.
						if (!mAuthHeader.equals("")) {
							request.addHeader("Authorization", "Basic " + mAuthHeader);
						}
					}
				})
				.build().create(PosService.class);
	}

	/**
	 * Any stored value counts, so even an empty username and password give true, because ":"
	 * encodes to "Og==".
	 */
	public boolean hasCredentials() {
		return !mAuthHeader.equals("");
	}

	/** Stores the credentials the next calls are made with. */
	public void setCredentials(String username, String password) {
		// NO_WRAP keeps the Base64 on one line so the header holds no newline; for example,
		// "user:pass" becomes "dXNlcjpwYXNz".
		mAuthHeader = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
		// The in-memory value is set first, so the next request already carries it; commit()
		// writes to disk synchronously and blocks the calling thread until the write finishes.
		mPreferences.edit().putString(KEY_AUTH_HEADER, mAuthHeader).commit();
	}

	public void clearCredentials() {
		// The field is cleared before the preferences, so the interceptor stops sending the header
		// at once, even while the disk write is still in progress.
		mAuthHeader = "";
		mPreferences.edit().remove(KEY_AUTH_HEADER).commit();
	}

	/** Tiers of the last account fetch, or null before the first. */
	public Tiers getTiers() {
		// Returns null until setTiers has been called on this instance.
		return mTiers;
	}

	public void setTiers(Tiers tiers) {
		mTiers = tiers;
	}

	/**
	 * Each call from here on forwards unchanged; failures, including HTTP error statuses, reach
	 * callback.failure instead of being thrown to the caller.
	 */
	public void account(Callback<AccountResponse> callback) {
		mService.account(callback);
	}

	public void code(CodeRequest request, Callback<CodeResponse> callback) {
		mService.code(request, callback);
	}

	public void activateCode(CodeActivateRequest request, Callback<CodeActivateResponse> callback) {
		mService.activateCode(request, callback);
	}

	public void sendCodeSms(CodeSmsRequest request, Callback<CodeSmsResponse> callback) {
		mService.sendCodeSms(request, callback);
	}

	public void sendCodeEmail(CodeEmailRequest request, Callback<CodeEmailResponse> callback) {
		mService.sendCodeEmail(request, callback);
	}

	public void sendContactsSms(ContactsSmsRequest request, Callback<ContactsSmsResponse> callback) {
		mService.sendContactsSms(request, callback);
	}

	public void sendContactsEmail(ContactsEmailRequest request, Callback<ContactsEmailResponse> callback) {
		mService.sendContactsEmail(request, callback);
	}

	public void sendReportEmail(ReportEmailRequest request, Callback<ReportEmailResponse> callback) {
		mService.sendReportEmail(request, callback);
	}

	public void recover(RecoverRequest request, Callback<RecoverResponse> callback) {
		mService.recover(request, callback);
	}

	public void operation(OperationRequest request, Callback<OperationResponse> callback) {
		mService.operation(request, callback);
	}

	/** The codes the signed-in user has generated, asked for with this terminal. */
	public void getCodes(Callback<GeneratedCodesResponse> callback) {
		// A fresh request is built from the application context on every call, so callers pass
		// only the callback.
		mService.getCodes(new GeneratedCodesRequest(mContext), callback);
	}

}
