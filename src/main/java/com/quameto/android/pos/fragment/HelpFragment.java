/*
 * Shows a single layout whose resource id is given through setContentId, keeping that id across
 * recreation through saved state.
 */
package com.quameto.android.pos.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class HelpFragment extends Fragment {
    public static String ARG_CONTENTID = "ARG_CONTENTID";
    /**
     * -1 marks no layout chosen and is not written to saved state.
     */
    private int mContentId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mContentId = savedInstanceState.getInt(ARG_CONTENTID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id must come from setContentId before the view is created, or after recreation from
        // onCreate.
        return inflater.inflate(mContentId, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContentId != -1) {
            outState.putInt(ARG_CONTENTID, mContentId);
        }
    }

    public void setContentId(int contentId) {
        mContentId = contentId;
    }
}
