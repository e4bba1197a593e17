/*
 * Lists codes fetched by a ShowCodesTask fragment, and shows the task's state through the progress
 * spinner, the title and the list. onCreate sets up the list and adapter, finds any existing task
 * by the tag "ShowCodesTask" and refills saved codes. onStart adds a new task fragment if none was
 * found, and onResume starts the fetch when the task is idle. The task reports back through
 * onFetching, onFetched and onTaskError, each of which ends in updateUi. onSaveInstanceState
 * stores the fetched flag and the task's codes so a recreated activity can restore them.
 */
package com.quameto.android.pos.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.POSActivity;
import com.quameto.android.pos.POSApplication;
import com.quameto.android.pos.R;
import com.quameto.android.pos.task.ShowCodesTask;
import com.quameto.android.pos.utils.LogUtils;
import com.quameto.android.pos.views.adapters.CodeListAdapter;
import com.quameto.android.pos.webservice.model.Code;

import java.util.ArrayList;
import java.util.Arrays;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class ShowCodesActivity extends POSActivity implements ShowCodesTask.TaskCallbacks {
    private static final String TAG = "ShowCodesActivity";
    /**
     * Bundle keys for the saved Code array and the fetched flag; onCreate reads back what
     * onSaveInstanceState writes.
     */
    private static final String CODES_FOUND = "CODES_FOUND";
    private static final String CODE_ACTIVATED_KEY = "CODE_ACTIVATED";

    private CodeListAdapter mListAdapter;
    private ListView mListView;
    private ShowCodesTask mShowCodesTask;
    private final FragmentManager mFragmentManager = getFragmentManager();
    private Tracker mAnalyticsTracker;

    /**
     * Reads the number of codes from the list and sets the title appropriately.
     */
    private void updateTitle() {
        // The ListView count comes from the adapter, so it only matches the codes after they are
        // added; for a count of 1 the plural form for one is chosen, with 1 as the format
        // argument.
        int count = mListView.getCount();
        setTitle(getResources().getQuantityString(R.plurals.codes_count, count, count));
    }

    /**
     * Updates the activity based on the current task state.
     */
    private void updateUi() {
        Log.i("Show codes Activity", "updateUi");
        // Task states: 0 idle, 1 error, 2 fetching, 3 fetched
        switch (mShowCodesTask.getState()) {
            // Idle shows the spinner too, because onResume starts the fetch right after an idle
            // state.
            case ShowCodesTask.STATE_IDLE:
                setProgressBarIndeterminateVisibility(true);
                break;
            case ShowCodesTask.STATE_FETCHING:
                setProgressBarIndeterminateVisibility(true);
                break;
            // Hides the spinner, shows the list, sets the title from the new count and tells the
            // adapter to redraw its rows.
            case ShowCodesTask.STATE_FETCHED:
                Log.i("Show codes Activity", "updateUi 2: " + mListView.getVisibility());
                setProgressBarIndeterminateVisibility(false);
                mListView.setVisibility(View.VISIBLE);
                updateTitle();
                Log.i("Show codes Activity", "updateUi 3: " + mListView.getVisibility());
                ((CodeListAdapter) mListView.getAdapter()).notifyDataSetChanged();
                break;
            // The list is left unchanged; only the spinner stops and a long toast reports the
            // failure.
            case ShowCodesTask.STATE_ERROR:
                setProgressBarIndeterminateVisibility(false);
                Toast.makeText(this, R.string.message_fetching_error, Toast.LENGTH_LONG).show();
                break;
        }
        // Rebuilds the options menu so it matches the new task state.
        invalidateOptionsMenu();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the request fails.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_show_generated_codes);

        // Setup ListView
        mListView = (ListView) findViewById(R.id.list_codes);
        mListView.setItemsCanFocus(false);
        mListView.setClickable(false);
        // The empty message is shown in place of the list while the adapter has no codes.
        mListView.setEmptyView(findViewById(R.id.empty_message_codes));


        Log.i("ShowCodesTask", "onCreate");
        mListAdapter = new CodeListAdapter(this);
        mListView.setAdapter(mListAdapter);

        // Connect to an existing ShowCodesTask, if any.
        mShowCodesTask = (ShowCodesTask) mFragmentManager.findFragmentByTag("ShowCodesTask");

        mAnalyticsTracker = ((POSApplication) getApplication()).getTracker();

        // Restore saved state
        if (savedInstanceState != null) {
            Parcelable[] parcelablesFound = savedInstanceState.getParcelableArray(CODES_FOUND);
            // getParcelableArray returns a Parcelable[], so it is copied into a typed Code[];
            // found stays null when the key was never saved.
            Code[] found = parcelablesFound == null ? null : Arrays.copyOf(
                    parcelablesFound, parcelablesFound.length, Code[].class);
            if (found != null) {
                for (int i = 0; i < found.length; i++) {
                    mListAdapter.add(found[i]);
                }
            }
            // Check if codes already activated.
            boolean activated = savedInstanceState.getBoolean(CODE_ACTIVATED_KEY, false);
            // With no task to reconnect to but codes already fetched, the activity finishes with
            // RESULT_OK instead of letting onStart create a task and fetch again.
            if (mShowCodesTask == null && activated) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending croutons so none are shown after the activity is gone.
        Crouton.cancelAllCroutons();
        super.onDestroy();
    }

    @Override
    public void onFetched(ArrayList<Code> fetched) {
        // The result is set before the view checks, so the caller sees success even if the list
        // cannot be filled.
        setResult(RESULT_OK);
        Log.i("Show codes Activity", "OnFetched");
        if (mShowCodesTask != null && mListView != null && mListView.getAdapter() != null) {
            CodeListAdapter adapter = (CodeListAdapter) mListView.getAdapter();
            Log.i("Show codes Activity", "Add All Events 1");
            adapter.addAllCodes(fetched);
            mListView.invalidate();
            Log.i("Show codes Activity", "Add all Events 2");
        }
        updateUi();
    }

    @Override
    public void onFetching() {
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onStart runs before onResume and creates the task when it is missing. Only an idle task
        // starts a fetch, so a running fetch is not restarted and an error is not retried here.
        switch (mShowCodesTask.getState()) {
            case ShowCodesTask.STATE_IDLE:
                // Start fetching when the task is idle.
                LogUtils.LOGD(TAG, "Found idle task starting request");
                mShowCodesTask.fetchCodes(getApplicationContext());
                break;
            case ShowCodesTask.STATE_FETCHED:
                LogUtils.LOGD(TAG, "Found codes");
                setResult(RESULT_OK);
                break;
        }
        updateUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // True only when the task has finished fetching; onCreate uses this flag to decide whether
        // to finish at once.
        savedInstanceState.putBoolean(CODE_ACTIVATED_KEY, (mShowCodesTask.getState() == ShowCodesTask.STATE_FETCHED));

        // Codes are copied into an array so they can be stored as a parcelable array; an empty or
        // null list saves nothing.
        if (mShowCodesTask.getCode() != null && mShowCodesTask.getCode().size() > 0) {
            Code[] codes = new Code[mShowCodesTask.getCode().size()];
            for (int i = 0; i < mShowCodesTask.getCode().size(); i++) {
                codes[i] = mShowCodesTask.getCode().get(i);
            }
            savedInstanceState.putParcelableArray(CODES_FOUND, codes);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Create new task if needed on start.
        if (mShowCodesTask == null) {
            LogUtils.LOGD(TAG, "Generating new task");
            mShowCodesTask = ShowCodesTask.newInstance();

            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            // The tag must match the one onCreate looks up, or a recreated activity would start a
            // second task.
            transaction.add(mShowCodesTask, "ShowCodesTask");
            transaction.commit();
        }
    }

    @Override
    public void onTaskError(Exception e) {
        updateUi();
    }

    public void recoverPIN(View view) {
        // Hides the clicked view and reveals the PIN and its label, which are looked up only
        // within the same parent row.
        view.setVisibility(View.INVISIBLE);

        ViewGroup parent = (ViewGroup) view.getParent();
        ((TextView) parent.findViewById(R.id.code_pin)).setVisibility(View.VISIBLE);
        ((TextView) parent.findViewById(R.id.pin_label)).setVisibility(View.VISIBLE);
    }
}
