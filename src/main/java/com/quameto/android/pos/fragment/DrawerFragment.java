/*
 * Builds the navigation drawer's menu list and tracks which entry is selected, reporting changes
 * to the host activity. Taps come from the adapter into onItemSelected; selectItem then closes the
 * drawer, notifies the host only when the position changes, highlights the row and refreshes the
 * options menu. The host must call setup after the view exists to supply the drawer layout, the
 * container view and the toolbar toggle that openDrawer, closeDrawer and onConfigurationChanged
 * use. The selected position survives recreation, and a restored instance does not force the
 * drawer open. Two static helpers read and write string settings in a private preferences file.
 */
package com.quameto.android.pos.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.pos.R;
import com.quameto.android.pos.adapter.DrawerAdapter;
import com.quameto.android.pos.ui.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragment extends Fragment implements DrawerListener {
    /**
     * Positions 0 to 10, in the same order as the items built in getMenu, so a position from the
     * list can be compared with these constants.
     */
    public static final int DRAWER_CONTACTS = 0;
    public static final int DRAWER_MULTIMEDIA = DRAWER_CONTACTS + 1;
    public static final int DRAWER_RESET = DRAWER_MULTIMEDIA + 1;
    public static final int DRAWER_IDENTIFICATION = DRAWER_RESET + 1;
    public static final int DRAWER_BACKUP = DRAWER_IDENTIFICATION + 1;
    public static final int DRAWER_RESTORE = DRAWER_BACKUP + 1;
    public static final int DRAWER_TESTING = DRAWER_RESTORE + 1;
    public static final int DRAWER_IOSDEMO = DRAWER_TESTING + 1;
    public static final int DRAWER_CONFIG = DRAWER_IOSDEMO + 1;
    public static final int DRAWER_HELP = DRAWER_CONFIG + 1;
    public static final int DRAWER_WIFI = DRAWER_HELP + 1;
    private static final String STATE_SELECTED = "drawer_position";
    private static final String PREF_FILE = "my_app_settings";
    private RecyclerView mDrawerListActions;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private int mCurrentSelectedPosition;
    /**
     * True only when onCreate received saved state; setup then does not open the drawer.
     */
    private boolean mFromSavedInstanceState;
    /**
     * The host activity, cast in onAttach; cleared in onDetach so selectItem stops notifying it.
     */
    private DrawerListener mCallbacks;
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * Reads from the private "my_app_settings" preferences file, returning defaultValue when the
     * key is absent.
     */
    public static String readSharedSetting(Context ctx, String settingName, String defaultValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return sharedPref.getString(settingName, defaultValue);
    }

    public static void saveSharedSetting(Context ctx, String settingName, String settingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        editor.apply();
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return mActionBarDrawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Builds a new list on every call; its order is what the DRAWER_ constants index, so adding an
     * item means adding its constant at the same place.
     */
    public List<DrawerItem> getMenu() {
        List<DrawerItem> mData = new ArrayList<>();
        mData.add(new DrawerItem(getString(R.string.drawer_contacts), getResources().getDrawable(R.drawable.ic_contacts)));
        mData.add(new DrawerItem(getString(R.string.drawer_multimedia), getResources().getDrawable(R.drawable.ic_multimedia)));
        mData.add(new DrawerItem(getString(R.string.drawer_reset), getResources().getDrawable(R.drawable.ic_reset)));
        mData.add(new DrawerItem(getString(R.string.drawer_identification), getResources().getDrawable(R.drawable.ic_identification)));
        mData.add(new DrawerItem(getString(R.string.drawer_backup), getResources().getDrawable(R.drawable.ic_backup)));
        mData.add(new DrawerItem(getString(R.string.drawer_restore), getResources().getDrawable(R.drawable.ic_restore)));
        mData.add(new DrawerItem(getString(R.string.drawer_testing), getResources().getDrawable(R.drawable.ic_testing)));
        mData.add(new DrawerItem(getString(R.string.drawer_iosdemo), getResources().getDrawable(R.drawable.ic_iosdemo)));
        mData.add(new DrawerItem(getString(R.string.drawer_settings), getResources().getDrawable(R.drawable.ic_settings)));
        mData.add(new DrawerItem(getString(R.string.drawer_help), getResources().getDrawable(R.drawable.ic_help)));
        mData.add(new DrawerItem(getString(R.string.drawer_wifi), getResources().getDrawable(R.drawable.ic_wifi)));
        return mData;
    }

    public int getSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    public boolean isDrawerOpen() {
        // Returns false before setup has supplied the layout, instead of failing.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement DrawerListener; anything else raises ClassCastException
            // during attach.
            mCallbacks = (DrawerListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException("Activity NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requires a toggle already set through setup or setActionBarDrawerToggle.
        mActionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_drawer, container, false);
        mDrawerListActions = (RecyclerView) inflatedView.findViewById(R.id.drawerListActions);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.VERTICAL);
        mDrawerListActions.setLayoutManager(mLayoutManager);
        mDrawerListActions.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManagerChild = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManagerChild).setOrientation(RecyclerView.VERTICAL);

        List<DrawerItem> mData = getMenu();
        DrawerAdapter mAdapter = new DrawerAdapter(mData, this.getActivity());
        // The adapter reports taps to this fragment rather than straight to the host, so every
        // selection goes through selectItem.
        mAdapter.setNavigationDrawerCallbacks(this);
        mDrawerListActions.setAdapter(mAdapter);
        // Highlights the restored or default position; since it equals the current value, the host
        // is not notified here, and unless setDrawerLayout ran earlier the layout is still null so
        // nothing is closed.
        selectItem(mCurrentSelectedPosition);
        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onItemSelected(int position) {
        selectItem(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the highlighted entry and so setup knows not to open the
        // drawer again.
        outState.putInt(STATE_SELECTED, mCurrentSelectedPosition);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    /**
     * Requires onCreateView to have set the adapter. With position 2 selected, tapping 2 again
     * only closes the drawer, re-highlights and refreshes the menu; tapping 5 also calls the host
     * with 5.
     */
    void selectItem(int position) {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCurrentSelectedPosition != position) {
            if (mCallbacks != null)
                mCallbacks.onItemSelected(position);
        }
        mCurrentSelectedPosition = position;
        ((DrawerAdapter) mDrawerListActions.getAdapter()).selectPosition(position);
        getActivity().invalidateOptionsMenu();
    }

    public void setActionBarDrawerToggle(ActionBarDrawerToggle actionBarDrawerToggle) {
        mActionBarDrawerToggle = actionBarDrawerToggle;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId must name a view in the activity's layout; that view is what openDrawer,
        // closeDrawer and isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.CP_Blue));
        mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, 0, 0) {
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after this fragment is removed, when getActivity would
                // be null, so they are ignored then.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }
        };
        // On a first start the drawer opens to show the menu; after recreation it is not forced
        // open.
        if (!mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
        // Deferred through the main thread's queue, so syncState runs after setup returns.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Brings the toolbar indicator in line with the drawer's open or closed state,
                // including the open requested above.
                mActionBarDrawerToggle.syncState();
            }
        });
        // Lets the toggle receive open and close events from the layout, which run the overrides
        // above.
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
    }
}
