/*
 * Contract for a fragment whose UI can be refreshed on request.
 */
package com.quameto.android.pos.fragment;

public interface DrawerCenterFragment {
    public void updateUi();
}
