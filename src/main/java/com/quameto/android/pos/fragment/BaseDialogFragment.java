/*
 * Shows the dialog only when the manager holds no fragment under the given tag, so a repeated show
 * with that tag adds no second copy.
 */
package com.quameto.android.pos.fragment;

import android.app.FragmentManager;

import android.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager.findFragmentByTag(tag) ==null){
            super.show(manager, tag);
        }
    }
}
