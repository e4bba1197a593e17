/*
 * A retained, headless fragment that fetches the list of codes from PosClient and reports progress
 * to its host activity. fetchCodes starts the request, and mCodeResponseCallback passes the result
 * or the error to mInternalCallbacks. mInternalCallbacks records mState, mCode or mError and then
 * forwards the event to the attached activity, if there is one. Because the fragment is retained,
 * a host that reattaches can read the stored outcome through the getters.
 */
package com.quameto.android.pos.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.quameto.android.pos.webservice.PosClient;
import com.quameto.android.pos.webservice.model.Code;
import com.quameto.android.pos.webservice.response.GeneratedCodesResponse;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShowCodesTask extends Fragment {
    public static final String TAG = "ShowCodesTask";
    private PosClient mPosClient;
    private TaskCallbacks mCallbacks;

    private ArrayList<Code> mCode;
    private Exception mError;
    /**
     * Holds one of the STATE_* values: STATE_IDLE from onCreate, STATE_FETCHING once a fetch
     * starts, then STATE_FETCHED or STATE_ERROR.
     */
    private int mState;


    //Task States
    public static final int STATE_IDLE = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_FETCHING = 2;
    public static final int STATE_FETCHED = 3;


    public static ShowCodesTask newInstance() {
        return new ShowCodesTask();
    }

    private static final String TRANSFER_CONTACTS_KEY = "TRANSFER_CONTACTS";

    /**
     * Needs onCreate to have run first, because mPosClient is assigned there. The result comes
     * back later through mCodeResponseCallback.
     */
    public void fetchCodes(Context context) {
        mPosClient.getCodes(mCodeResponseCallback);
        mInternalCallbacks.onFetching();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement TaskCallbacks.
        mCallbacks = (TaskCallbacks) activity;


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment survives activity recreation, so a request in flight still lands in this
        // instance's fields.
        setRetainInstance(true);

        mState = STATE_IDLE;
        mPosClient = PosClient.getInstance(getActivity());

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // While detached, events still update the state fields but are not forwarded.
        mCallbacks = null;
    }


    /**
     * Stays null until the first successful fetch.
     */
    public ArrayList<Code> getCode() {
        return mCode;
    }


    public Exception getError() {
        return mError;
    }


    public int getState() {
        return mState;
    }

    private final Callback<GeneratedCodesResponse> mCodeResponseCallback = new Callback<GeneratedCodesResponse>() {

        @Override
        public void success(GeneratedCodesResponse codesResponse, Response response) {


            mInternalCallbacks.onFetched(codesResponse.getCodes());


        }

        @Override
        public void failure(RetrofitError error) {
            // Appending "" makes a null part log as the text "null".
            Log.i("Error 1", error.getBody() + "");
            Log.i("Error 2", error.getMessage() + "");
            Log.i("Error 3", error.getResponse() + "");
            Log.i("Error 4", error.getUrl() + "");
            mInternalCallbacks.onTaskError(error);
        }
    };

    /**
     * The only place where fetch state is recorded; the null checks let events arrive while no
     * activity is attached.
     */
    private final TaskCallbacks mInternalCallbacks = new TaskCallbacks(){
        @Override
        public void onTaskError(Exception e) {
            mState = STATE_ERROR;
            mError = e;
            if(mCallbacks != null){
                mCallbacks.onTaskError(e);
            }
        }

        @Override
        public void onFetching() {
            mState = STATE_FETCHING;
            if(mCallbacks != null){
                mCallbacks.onFetching();
            }
        }

        @Override
        public void onFetched(ArrayList<Code> codes) {
            mState=STATE_FETCHED;
            mCode= codes;
            Log.i("Show codes Task", "OnFetched");


            if(mCallbacks != null){
                mCallbacks.onFetched(codes);
            }
        }


    };

    public interface TaskCallbacks {
        public void onTaskError(Exception e);
        public void onFetching();
        public void onFetched(ArrayList<Code> codes);
    }

}
