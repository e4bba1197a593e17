/*
 * Drives a two-step backup setup screen: the user picks a source device and then a target device
 * through SelectBackupDeviceActivity, and the chosen MAC values are stored in the application's
 * shared backup-devices state before BackupDeviceActivity is launched. Which of the connected,
 * disconnected, backup-disabled, processing or error layouts is visible depends on the host
 * listener's box and connection status, and WebSocket connect, disconnect and error events from
 * the service's event bus update it. The fragment registers on that bus when its activity is
 * created and on resume, and unregisters in onPause and onStop. Each launch carries its own
 * request code so onActivityResult can tell the three results apart. When the service reports
 * off-grid mode, each launch first asks for confirmation in a dialog.
 */
package com.quameto.android.pos.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.activity.BackupDeviceActivity;
import com.quameto.android.pos.activity.SelectBackupDeviceActivity;
import com.quameto.android.pos.model.backup.BackupDevice;
import com.quameto.android.pos.result.SelectBackupDeviceResult;
import com.quameto.android.pos.service.data.WebSocketConnect;
import com.quameto.android.pos.service.data.WebSocketDisconnect;
import com.quameto.android.pos.service.data.WebSocketError;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.model.AppContextState;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

public class BackupFragment extends Fragment
{
	private static final String TAG = LogUtils.makeLogTag(BackupFragment.class);

	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches on them to route
	 * each result to source selection, target selection or the end of a backup run.
	 */
	private static final int BACKUP_SELECT_SOURCE_DEVICE_REQUEST_ID	= 1001;
	private static final int BACKUP_SELECT_TARGET_DEVICE_REQUEST_ID	= 1002;
	private static final int BACKUP_REQUEST_ID = 1003;
	/**
	 * Bundle key under which mSelectMultimediaDeviceResult is saved in onSaveInstanceState and
	 * read back in onActivityCreated.
	 */
	private static final String BACKUP_SELECT_DEVICE_RESULT_KEY		= "BACKUP_SELECT_DEVICE_RESULT";

	private SelectBackupDeviceResult mSelectMultimediaDeviceResult;

	private TextView mSourceSelect;
	private TextView mTargetSelect,mTargetName;
	private TextView mTargetTitle;
	private TextView mNoSource;
	private TextView mEstimated;
	private TextView mSourceName;
	private TextView mSourceModel;
	private Button mClear;
	private Button mSelect;
	private Button mRepeatButton;
	private TextView mButonSettings,mButonSettings2;

	private RelativeLayout mBackupLayout;
	private RelativeLayout mConnectedLayout;
	private RelativeLayout mDisconnectedLayout;

	private RelativeLayout mProcessingLayout, mErrorLayout;
	private TextView mProcessingTitle, mProcessingSubTitle, mErrorTitle;

	private LinearLayout mTargetContainer, mSourceDetailsContainer;
	private RelativeLayout mSourceContainer;

	/**
	 * One off-grid confirmation dialog shared by the source, target and select buttons; unless it
	 * is already showing, each tap rebuilds it with that button's positive action.
	 */
	private MaterialDialog mOffGridBox;
	/**
	 * Error dialogs built on the first WebSocketError and reused afterwards, one per recognised
	 * error message.
	 */
	private MaterialDialog mErrorWebSocket;
	private MaterialDialog mErrorWebBusy;
	private MaterialDialog mErrorWebForbidden;
	private MaterialDialog mErrorWebOccupied;

	/**
	 * Host activity, cast in onAttach; it supplies the service whose event bus and box status this
	 * fragment reads, and opens the settings screen.
	 */
	KemykoBoxListFragment.KemykoBoxUiListener mListener;

	private Tracker mAnalyticsTracker;

	/**
	 * Called on the main thread for each WebSocketError posted on the service bus: it maps the
	 * error message to a dialog, then switches to the error layout with the raw message as its
	 * hint.
	 */
	public void onEventMainThread(WebSocketError error)
	{
		if (error != null && error.getMsg() != null)
		{
			// Dismissing before reuse closes a copy still on screen from an earlier error, so the
			// same dialog is not shown twice; the null check below builds it only once.
			if(mErrorWebSocket != null)
			{
				mErrorWebSocket.dismiss();
			}
			if(mErrorWebSocket == null)
			{
				mErrorWebSocket = new MaterialDialog.Builder(getActivity())
						.title(R.string.kkb_disconnected_title)
						.content(R.string.kkb_disconnected_message)
						.positiveText(R.string.ok)
						.positiveColorRes(R.color.CP_Blue)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
								// Acknowledging a lost connection empties the selection and shows
								// the disconnected layout.
								showNotConnected();
							}
						})
						.build();
			}

			if(mErrorWebBusy != null)
			{
				mErrorWebBusy.dismiss();
			}
			if(mErrorWebBusy == null)
			{
				mErrorWebBusy = new MaterialDialog.Builder(getActivity())
						.title(R.string.busy_error)
						.content(R.string.busy_error_message)
						.positiveText(R.string.ok)
						.positiveColorRes(R.color.CP_Blue)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
							}
						})
						.build();
			}

			if(mErrorWebForbidden != null)
			{
				mErrorWebForbidden.dismiss();
			}
			if(mErrorWebForbidden == null)
			{
				mErrorWebForbidden = new MaterialDialog.Builder(getActivity())
						.title(R.string.forbidden_error)
						.content(R.string.forbidden_error_message)
						.positiveText(R.string.ok)
						.positiveColorRes(R.color.CP_Blue)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
							}
						})
						.build();
			}

			if(mErrorWebOccupied != null)
			{
				mErrorWebOccupied.dismiss();
			}
			if(mErrorWebOccupied == null)
			{
				mErrorWebOccupied = new MaterialDialog.Builder(getActivity())
						.title(R.string.occupied_error)
						.content(R.string.occupied_error_message)
						.positiveText(R.string.ok)
						.positiveColorRes(R.color.CP_Blue)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
							}
						})
						.build();
			}

			// "conn" and "nobox" share the disconnected dialog; a message other than the five
			// listed shows no dialog but still reaches the error layout below.
			if(error.getMsg().equals("conn") || error.getMsg().equals("nobox")) {
				mErrorWebSocket.show();
			}
			else
			if(error.getMsg().equals("busy")) {
				mErrorWebBusy.show();
			}
			else
			if(error.getMsg().equals("forbidden")) {
				mErrorWebForbidden.show();
			}
			else
			if(error.getMsg().equals("not_available")) {
				mErrorWebOccupied.show();
			}
		}
		displayErrorProcessing();
		// Runs after displayErrorProcessing so the raw error message replaces the generic
		// processing_error hint that call just set.
		mErrorTitle.setHint(error.getMsg());
	}

	public void onEventMainThread(WebSocketConnect request)
	{
		// Connect and disconnect events only switch layouts; in the connected case a visible
		// processing layout stays in place.
		showConnected();
	}

	public void onEventMainThread(WebSocketDisconnect request)
	{
		showNotConnected();
	}

	/**
	 * Returns the screen to the first step: it empties the shared backup-device selection, shows
	 * the source picker with the target area hidden, and disables Clear and Select until a new
	 * target is chosen.
	 */
	private void clear() {
		((POSApplication) getActivity().getApplication()).getState()
				.getBackupDevicesObj().reset();

		mConnectedLayout.setVisibility(View.VISIBLE);
		mDisconnectedLayout.setVisibility(View.GONE);
		mProcessingLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);

		mSourceContainer.setVisibility(View.VISIBLE);
		mBackupLayout.setVisibility(View.GONE);

		mTargetContainer.setVisibility(View.GONE);
		mTargetSelect.setVisibility(View.VISIBLE);
		mTargetName.setVisibility(View.GONE);
		mTargetTitle.setVisibility(View.GONE);
		mEstimated.setVisibility(View.GONE);
		mSourceDetailsContainer.setVisibility(View.GONE);

		mClear.setEnabled(false);
		mSelect.setEnabled(false);
	}

	/**
	 * Shows only the error layout with a generic hint; callers that know the cause overwrite the
	 * hint afterwards.
	 */
	private void displayErrorProcessing() {
		mErrorTitle.setHint(getResources().getString(R.string.processing_error));
		mConnectedLayout.setVisibility(View.GONE);
		mDisconnectedLayout.setVisibility(View.GONE);
		mProcessingLayout.setVisibility(View.GONE);
		mBackupLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the device picker in source mode (BACKUP_TARGET_SEARCH false); the choice comes back
	 * in onActivityResult under BACKUP_SELECT_SOURCE_DEVICE_REQUEST_ID.
	 */
	private void searchSource() {
		Intent searchIntent = new Intent(getActivity(), SelectBackupDeviceActivity.class);

		Bundle extras = new Bundle();
		extras.putBoolean("BACKUP_BACKUP_SEARCH", true);
		extras.putBoolean("BACKUP_TARGET_SEARCH", false);
		searchIntent.putExtras(extras);

		startActivityForResult(searchIntent, BACKUP_SELECT_SOURCE_DEVICE_REQUEST_ID);

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_interaction")
				.setAction("choose")
				.setLabel("Select_Source").build());
	}
	/**
	 * Same picker as searchSource but with BACKUP_TARGET_SEARCH true and its own request code, so
	 * the returned device is stored as the target.
	 */
	private void searchTarget() {
		Intent searchIntent = new Intent(getActivity(), SelectBackupDeviceActivity.class);

		Bundle extras = new Bundle();
		extras.putBoolean("BACKUP_BACKUP_SEARCH", true);
		extras.putBoolean("BACKUP_TARGET_SEARCH", true);
		searchIntent.putExtras(extras);

		startActivityForResult(searchIntent, BACKUP_SELECT_TARGET_DEVICE_REQUEST_ID);

		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_interaction")
				.setAction("choose")
				.setLabel("Select_Target").build());
	}

	private void showConnected() {

		// Skipped while the processing layout is visible, so an event arriving mid-operation does
		// not cover it; the disconnected and error layouts are hidden either way.
		if(mProcessingLayout.getVisibility() != View.VISIBLE)
		{
			// The version is the text after the last slash of the box string, e.g. "box/1.0-R053"
			// gives "1.0-R053"; with no slash lastIndexOf returns -1 and the whole string is used.
			String version = "";
			Log.i(TAG, "Box: " + mListener.getService().getBox());
			if (mListener.getService().getBox() != null)
				version = mListener.getService().getBox().substring(mListener.getService().getBox().lastIndexOf("/") + 1);
			// Box firmware older than 1.0-R054 gets the backup-disabled layout
			if(mListener.getService().getBox() != null && version.compareTo("1.0-R054") < 0)
			{
				// compareTo is a character-by-character string comparison, so "1.0-R053" sorts
				// before "1.0-R054" and lands here; a null box always takes the else branch.
				mBackupLayout.setVisibility(View.VISIBLE);
				mConnectedLayout.setVisibility(View.GONE);
			}
			else
			{
				mConnectedLayout.setVisibility(View.VISIBLE);
				mBackupLayout.setVisibility(View.GONE);
			}
		}
		mDisconnectedLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);

	}

	/**
	 * Unlike clear, this shows the disconnected layout, but it too empties the shared selection so
	 * a reconnect starts again from the source step.
	 */
	private void showNotConnected() {
		((POSApplication) getActivity().getApplication()).getState()
				.getBackupDevicesObj().reset();

		mConnectedLayout.setVisibility(View.GONE);
		mDisconnectedLayout.setVisibility(View.VISIBLE);
		mErrorLayout.setVisibility(View.GONE);
		mProcessingLayout.setVisibility(View.GONE);
		mBackupLayout.setVisibility(View.GONE);

		mSourceContainer.setVisibility(View.VISIBLE);

		mTargetContainer.setVisibility(View.GONE);
		mTargetSelect.setVisibility(View.VISIBLE);
		mTargetName.setVisibility(View.GONE);
		mTargetTitle.setVisibility(View.GONE);
		mEstimated.setVisibility(View.GONE);
		mSourceDetailsContainer.setVisibility(View.GONE);

		mClear.setEnabled(false);
		mSelect.setEnabled(false);
	}

	/**
	 * Launches BackupDeviceActivity with no extras of its own; whatever result code returns under
	 * BACKUP_REQUEST_ID, onActivityResult calls clear.
	 */
	private void startBackup(){
		Intent searchIntent = new Intent(getActivity(), BackupDeviceActivity.class);

		Bundle extras = new Bundle();
		searchIntent.putExtras(extras);

		startActivityForResult(searchIntent, BACKUP_REQUEST_ID);


		mAnalyticsTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_interaction")
				.setAction("choose")
				.setLabel("Select_Source").build());
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Views are looked up on the host activity rather than on the fragment's own view, so the
		// first view with each id in the activity's hierarchy is used.
		mSourceSelect = (TextView) getActivity().findViewById(R.id.backup_select_source_textView);
		mTargetSelect = (TextView) getActivity().findViewById(R.id.backup_select_target_textView);
		mTargetTitle = (TextView) getActivity().findViewById(R.id.backup_tier_target_title);
		mTargetName = (TextView) getActivity().findViewById(R.id.backup_tier_target_label_textView);
		mNoSource = (TextView) getActivity().findViewById(R.id.backup_source_textView);
		mEstimated = (TextView) getActivity().findViewById(R.id.backup_target_estimated);

		mSourceName = (TextView) getActivity().findViewById(R.id.backup_source_name_value);
		mSourceModel = (TextView) getActivity().findViewById(R.id.backup_source_model_value);

		mClear = (Button) getActivity().findViewById(R.id.backup_clear_button);
		mSelect = (Button) getActivity().findViewById(R.id.backup_select_button);

		mRepeatButton = (Button) getActivity().findViewById(R.id.backup_repeatButton);
		mBackupLayout = (RelativeLayout) getActivity().findViewById(R.id.backup_disabled_disconnected);
		mButonSettings2 = (TextView) getActivity().findViewById(R.id.backup_goto_connection_2);
		mButonSettings2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.showSettings();
			}
		});

		// The listener reads the layout fields only when clicked, so the assignments further down
		// are in place by then; a retry empties the selection and returns to the source step.
		mRepeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				((POSApplication) getActivity().getApplication()).getState()
						.getBackupDevicesObj().reset();

				mConnectedLayout.setVisibility(View.VISIBLE);
				mDisconnectedLayout.setVisibility(View.GONE);
				mProcessingLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.GONE);
				mBackupLayout.setVisibility(View.GONE);

				mTargetContainer.setVisibility(View.GONE);
				mSourceDetailsContainer.setVisibility(View.GONE);
				mSourceContainer.setVisibility(View.VISIBLE);
			}
		});

		mButonSettings = (TextView) getActivity().findViewById(R.id.backup_goto_connection);

		mConnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.backup_connected);
		mDisconnectedLayout = (RelativeLayout) getActivity().findViewById(R.id.backup_disconnected);
		mProcessingLayout = (RelativeLayout) getActivity().findViewById(R.id.backup_processing_div);
		mErrorLayout = (RelativeLayout) getActivity().findViewById(R.id.backup_error_div);

		mTargetContainer = (LinearLayout) getActivity().findViewById(R.id.backup_target_container);
		mSourceDetailsContainer = (LinearLayout) getActivity().findViewById(R.id.backup_source_details_container);
		mSourceContainer = (RelativeLayout) getActivity().findViewById(R.id.backup_source_container);

		mProcessingTitle = (TextView) getActivity().findViewById(R.id.backup_processing_title);
		mProcessingSubTitle = (TextView) getActivity().findViewById(R.id.backup_processing_subtitle);
		mErrorTitle = (TextView) getActivity().findViewById(R.id.backup_error_title);

		mAnalyticsTracker = ((POSApplication) getActivity().getApplication()).getTracker();

		// Initial layout for the source step; showConnected or showNotConnected below replaces it
		// according to the current box status.
		mConnectedLayout.setVisibility(View.VISIBLE);
		mDisconnectedLayout.setVisibility(View.GONE);
		mProcessingLayout.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.GONE);

		mSourceContainer.setVisibility(View.VISIBLE);

		mTargetContainer.setVisibility(View.GONE);
		mSourceDetailsContainer.setVisibility(View.GONE);

		mClear.setEnabled(false);
		mSelect.setEnabled(false);

		mSourceSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Off-grid mode asks for confirmation first. The dialog is rebuilt whenever it is not
				// showing, and the isShowing check keeps a second tap from stacking it.
				if (mListener.getService().isOff_grid()){
					if(mOffGridBox == null || !mOffGridBox.isShowing())
					{
						mOffGridBox = new MaterialDialog.Builder(getActivity())
								.title(R.string.offgrid_title)
								.content(R.string.offgrid_message)
								.positiveText(R.string.continueanyway)
								.negativeText(R.string.action_cancel)
								.positiveColorRes(R.color.CP_Blue)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
										searchSource();
									}
								})
								.onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
										dialog.dismiss();
									}
								})
								.build();
					}
					if(!mOffGridBox.isShowing())
						mOffGridBox.show();
				} else
					searchSource();
			}
		});

		mTargetSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Same off-grid gate as the source button, with searchTarget as the confirmed
				// action.
				if (mListener.getService().isOff_grid()){
					if(mOffGridBox == null || !mOffGridBox.isShowing())
					{
						mOffGridBox = new MaterialDialog.Builder(getActivity())
								.title(R.string.offgrid_title)
								.content(R.string.offgrid_message)
								.positiveText(R.string.continueanyway)
								.negativeText(R.string.action_cancel)
								.positiveColorRes(R.color.CP_Blue)
								.onPositive(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
										searchTarget();
									}
								})
								.onNegative(new MaterialDialog.SingleButtonCallback() {
									@Override
									public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
										dialog.dismiss();
									}
								})
								.build();
					}
					if(!mOffGridBox.isShowing())
						mOffGridBox.show();
				}
				else
				{
					searchTarget();
				}
			}
		});


		mClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				clear();
			}
		});
		mSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Select does nothing until a target is in the shared state, which only the target
				// branch of onActivityResult sets; the off-grid gate then leads to startBackup.
				if(((POSApplication) getActivity().getApplication()).getState()
						.getBackupDevicesObj().getTarget() != null)
				{
					if (mListener.getService().isOff_grid()){
						if (mOffGridBox == null || !mOffGridBox.isShowing())
						{
							mOffGridBox = new MaterialDialog.Builder(getActivity())
									.title(R.string.offgrid_title)
									.content(R.string.offgrid_message)
									.positiveText(R.string.continueanyway)
									.negativeText(R.string.action_cancel)
									.positiveColorRes(R.color.CP_Blue)
									.onPositive(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
											startBackup();
										}
									})
									.onNegative(new MaterialDialog.SingleButtonCallback() {
										@Override
										public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
											dialog.dismiss();
										}
									})
									.build();
						}
						if (!mOffGridBox.isShowing())
							mOffGridBox.show();
					} else
						startBackup();
				}

			}
		});

		// Restore the saved selection result
		if (savedInstanceState != null)
		{
			mSelectMultimediaDeviceResult = savedInstanceState.getParcelable(BACKUP_SELECT_DEVICE_RESULT_KEY);
		}

		// Connected needs both a box and a live connection; if either is missing the disconnected
		// layout is shown.
		if (mListener.hasBox() && mListener.isConnected())
			showConnected();
		else
			showNotConnected();

		mButonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.showSettings();
			}
		});
		// Clears whatever sticky events the bus holds, then registers this fragment's
		// onEventMainThread handlers.
		if(mListener.getService() != null) {
			mListener.getService().getEventBus().removeAllStickyEvents();
			mListener.getService().getEventBus().register(this);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{

		Log.d(TAG, "onActivityResult code: " + requestCode + " result: " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// A finished backup run resets the screen whatever the result code or data; the two
		// selection branches need RESULT_OK and non-null data, and other results are ignored.
		if (requestCode == BACKUP_REQUEST_ID)
		{

			clear();
		}
		else
		if (requestCode == BACKUP_SELECT_SOURCE_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK && data != null)
		{
			Log.i("MultimediaFragment", "SELECT_SOURCE_DEVICE_REQUEST_ID");
			// The picker returns its result as a parcelable under ACTIVITY_RESULT; if it holds no
			// selected device the error layout is shown instead.
			SelectBackupDeviceResult backupResult = data.getParcelableExtra("ACTIVITY_RESULT");

			if(backupResult.getSelectedDevice() != null) {
				BackupDevice backup = backupResult.getSelectedDevice();
				((POSApplication) getActivity().getApplication()).getState()
						.getBackupDevicesObj().setSource(backup.getMac());
				mSourceName.setText(backup.getName());
				mSourceModel.setText(backup.getModel());

				// Moves to the target step: source details shown, source picker hidden, target
				// container shown with its picker visible.
				mConnectedLayout.setVisibility(View.VISIBLE);
				mDisconnectedLayout.setVisibility(View.GONE);
				mProcessingLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.GONE);

				mTargetContainer.setVisibility(View.VISIBLE);
				mTargetName.setVisibility(View.GONE);
				mTargetTitle.setVisibility(View.GONE);
				mTargetSelect.setVisibility(View.VISIBLE);
				mSourceDetailsContainer.setVisibility(View.VISIBLE);
				mSourceContainer.setVisibility(View.GONE);
			}
			else
			{
				displayErrorProcessing();
			}
		}
		else
		if (requestCode == BACKUP_SELECT_TARGET_DEVICE_REQUEST_ID && resultCode == Activity.RESULT_OK && data != null)
		{
			Log.i("MultimediaFragment", "SELECT_TARGET_DEVICE_REQUEST_ID");

			SelectBackupDeviceResult backupResult = data.getParcelableExtra("ACTIVITY_RESULT");
			if(backupResult.getSelectedDevice() != null)
			{
				((POSApplication) getActivity().getApplication()).getState()
						.getBackupDevicesObj().setTarget(backupResult.getSelectedDevice().getMac());

				((POSApplication) getActivity().getApplication()).getState()
						.getBackupDevicesObj().getSource();
				// The target is stored as a MAC and read back from the shared state as a
				// BackupDevice, so the displayed name comes from that state rather than from the
				// picker result.
				BackupDevice backup = ((POSApplication) getActivity().getApplication()).getState()
						.getBackupDevicesObj().getTarget();
				mTargetName.setText(backup.getName());
				mTargetName.setVisibility(View.VISIBLE);
				mTargetTitle.setVisibility(View.VISIBLE);
				mTargetSelect.setVisibility(View.GONE);
				// INVISIBLE keeps the estimate's space in the layout while hiding it.
				mEstimated.setVisibility(View.INVISIBLE);

				// Clear and Select are enabled only here, once both devices are chosen.
				mClear.setEnabled(true);
				mSelect.setEnabled(true);
			}
			else
			{
				displayErrorProcessing();
			}
		}
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		try
		{
			// The host activity must implement KemykoBoxUiListener; a failed cast is rethrown with
			// the context in the message.
			mListener = (KemykoBoxListFragment.KemykoBoxUiListener) context;
		}
		catch (final ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement SONUiListener");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Inflated without attaching to the container; the views are looked up later in
		// onActivityCreated.
		return inflater.inflate(R.layout.activity_backup, container, false);
	}

	@Override
	public void onPause()
	{
		// While paused the fragment receives no bus events and so changes no layouts; onResume
		// registers it again.
		if(mListener.getService() != null) {
			mListener.getService().getEventBus().unregister(this);
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((POSApplication) getActivity().getApplication()).getState().setCurrentStage(AppContextState.SELECT_BACKUP_DEVICES);

		// Registration is checked first because onActivityCreated may already have registered
		// before the first onResume.
		if(mListener.getService() != null) {
			if(!mListener.getService().getEventBus().isRegistered(this))
			{
				mListener.getService().getEventBus().removeAllStickyEvents();
				mListener.getService().getEventBus().register(this);
			}
		}

		// Refreshes the layout on every resume, since connect and disconnect events posted while
		// unregistered were not received.
		boolean isNotConnected = !mListener.hasBox() || !mListener.isConnected();
		Log.i("MM.onResume", " " + isNotConnected);
		if (isNotConnected)
		{
			showNotConnected();
		}
		else
		{
			showConnected();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the selection result so it can be restored later
		outState.putParcelable(BACKUP_SELECT_DEVICE_RESULT_KEY, mSelectMultimediaDeviceResult);
	}

	@Override
	public void onStop() {
		// Repeats the unregister from onPause for the stopped state.
		if(mListener.getService() != null) {
			mListener.getService().getEventBus().unregister(this);
		}
		super.onStop();
	}
}
