/*
 * Callback for a drawer menu selection, given the chosen item's position.
 */
package com.quameto.android.pos.fragment;

public interface DrawerListener {
    void onItemSelected(int position);
}
