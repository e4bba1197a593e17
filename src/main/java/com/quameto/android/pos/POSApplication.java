/*
 * Holds one process-wide object that screens reach through getInstance, which returns null until
 * onCreate has run. onCreate restores the picked work batch, final customer, two locations and the
 * location picks from a private preferences file; each selection setter writes back to that file
 * only when asked to. The account's feature flags and lists are plain fields set by callers and
 * are not stored, so they start empty or false again in a new process. The location picks are kept
 * in two forms: the value selected on each LocationModel and an encoded string. setLocations
 * decodes the string into the models, and setSelectedLocation re-encodes it from them.
 */
package com.quameto.android.pos;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.Tracker;
import com.quameto.android.pos.controller.WifiController;
import com.quameto.android.pos.model.AppContextState;
import com.quameto.android.pos.model.FinalCustomerModel;
import com.quameto.android.pos.model.LocationModel;
import com.quameto.android.pos.model.LocationValueModel;
import com.quameto.android.pos.model.WorkBatchModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state shared by the screens and services: the flow state, the Wi-Fi Direct controller,
 * the analytics tracker, the account's features and lists, and the work batch, final customer and
 * locations the user picked ("-1" when none is picked).
 */
public class POSApplication extends Application {

    /**
     * onCreate and save both use this file name and the keys below, so renaming any of them makes
     * picks stored by earlier runs read as their defaults.
     */
    private static final String PREFS_SELECTION = "SELECTION";
    private static final String KEY_WORK_BATCH = "WORK_BATCH";
    private static final String KEY_FINAL_CUSTOMER = "FINAL_CUSTOMER";
    private static final String KEY_LOCATION1 = "LOCATION1";
    private static final String KEY_LOCATION2 = "LOCATION2";
    private static final String KEY_LOCATIONS = "LOCATIONS";

    /**
     * Set in onCreate and never cleared.
     */
    private static POSApplication sInstance;
    /**
     * Holds only the result of the last activityResumed or activityPaused call; no count of
     * visible screens is kept.
     */
    private static boolean sActivityVisible;

    /**
     * Created with the application and never replaced, so every caller shares the same flow state.
     */
    private final AppContextState mState = new AppContextState();
    /**
     * Built on first use by getWifiController.
     */
    private WifiController mWifiController;
    private Tracker mTracker;

    // Account data, loaded by DrawerActivity
    private long infotimestamp = 0L;
    /**
     * These flags are false until a setter runs and are not stored, so after a process restart
     * they stay false until the account data is set again.
     */
    private boolean hasReset;
    private boolean hasIOSDemo;
    private boolean hasIdentification;
    private boolean hasBackup;
    private boolean hasTesting;
    private boolean select_customer_fr;
    private boolean select_workbatch_tt;
    private boolean send_location_tt;
    /**
     * The lists start empty rather than null, but the setters store whatever they are given,
     * including null.
     */
    private List<FinalCustomerModel> final_customers = new ArrayList<>();
    private List<WorkBatchModel> work_batches = new ArrayList<>();
    private List<LocationValueModel> location1s = new ArrayList<>();
    private List<LocationValueModel> location2s = new ArrayList<>();
    private List<LocationModel> locations = new ArrayList<>();

    // Selections
    private String selectedWork_Batch;
    /**
     * "-1" means nothing is picked; it is also the default read when no value was stored.
     */
    private String selectedFinal_Customer;
    private String selectedLocation1;
    private String selectedLocation2;
    /**
     * The value picked for each location rule, as "r" + rule id + "=" + value id, joined by ";"
     * (the form of the rules' filters); "" when nothing is picked.
     */
    private String selectedLocations;

    @Override
    public void onCreate() {
        super.onCreate();
        // The fragments find their views through the activity, which the old state manager's order
        // allows: with the new one the previous fragment's views are still attached then.
        androidx.fragment.app.FragmentManager.enableNewStateManager(false);
        // The instance is registered before the stored picks are read.
        sInstance = this;
        SharedPreferences prefs = getSharedPreferences(PREFS_SELECTION, MODE_PRIVATE);
        selectedWork_Batch = prefs.getString(KEY_WORK_BATCH, "-1");
        selectedFinal_Customer = prefs.getString(KEY_FINAL_CUSTOMER, "-1");
        selectedLocation1 = prefs.getString(KEY_LOCATION1, "-1");
        selectedLocation2 = prefs.getString(KEY_LOCATION2, "-1");
        // An empty default means no location picks, which makes setLocations return without
        // marking anything.
        selectedLocations = prefs.getString(KEY_LOCATIONS, "");
    }

    public static POSApplication getInstance() {
        return sInstance;
    }

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    public static void activityResumed() {
        sActivityVisible = true;
    }

    public static void activityPaused() {
        sActivityVisible = false;
    }

    public AppContextState getState() {
        return mState;
    }

    /**
     * Synchronized so that two threads calling at the same time share a single controller instead
     * of building two.
     */
    public synchronized WifiController getWifiController() {
        if (mWifiController == null) {
            mWifiController = new WifiController(this);
        }
        return mWifiController;
    }

    /**
     * Synchronized for the same reason as getWifiController: one tracker per process.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public long getInfotimestamp() {
        return infotimestamp;
    }

    public void setInfotimestamp(long infotimestamp) {
        this.infotimestamp = infotimestamp;
    }

    public boolean hasReset() {
        return hasReset;
    }

    public void setHasReset(boolean hasReset) {
        this.hasReset = hasReset;
    }

    public boolean hasIOSDemo() {
        return hasIOSDemo;
    }

    public void setHasIOSDemo(boolean hasIOSDemo) {
        this.hasIOSDemo = hasIOSDemo;
    }

    public boolean hasIdentification() {
        return hasIdentification;
    }

    public void setHasIdentification(boolean hasIdentification) {
        this.hasIdentification = hasIdentification;
    }

    public boolean hasBackup() {
        return hasBackup;
    }

    public void setHasBackup(boolean hasBackup) {
        this.hasBackup = hasBackup;
    }

    public boolean hasTesting() {
        return hasTesting;
    }

    public void setHasTesting(boolean hasTesting) {
        this.hasTesting = hasTesting;
    }

    public boolean hasSelect_customer_fr() {
        return select_customer_fr;
    }

    public void setSelect_customer_fr(boolean select_customer_fr) {
        this.select_customer_fr = select_customer_fr;
    }

    public boolean hasSelect_workbatch_tt() {
        return select_workbatch_tt;
    }

    public void setSelect_workbatch_tt(boolean select_workbatch_tt) {
        this.select_workbatch_tt = select_workbatch_tt;
    }

    public boolean hasSend_location_tt() {
        return send_location_tt;
    }

    public void setSend_location_tt(boolean send_location_tt) {
        this.send_location_tt = send_location_tt;
    }

    public List<FinalCustomerModel> getFinal_customers() {
        return final_customers;
    }

    public void setFinal_customers(List<FinalCustomerModel> final_customers) {
        this.final_customers = final_customers;
    }

    public List<WorkBatchModel> getWork_batches() {
        return work_batches;
    }

    public void setWork_batches(List<WorkBatchModel> work_batches) {
        this.work_batches = work_batches;
    }

    public void setLocation1s(List<LocationValueModel> location1s) {
        this.location1s = location1s;
    }

    public void setLocation2s(List<LocationValueModel> location2s) {
        this.location2s = location2s;
    }

    public List<LocationModel> getLocations() {
        return locations;
    }

    /**
     * Takes the account's location rules and marks in them the values picked last time.
     */
    public void setLocations(List<LocationModel> locations) {
        // The new list replaces the old one with nothing merged, and a null list is stored as
        // well.
        this.locations = locations;
        // For example, "r3=10;r5=22" splits into "r3=10" and "r5=22". The first gives rule "3" and
        // value "10", so any model with id "3" whose values map holds "10" gets that value
        // selected. Picks whose rule or value is gone are skipped, and selectedLocations itself is
        // left unchanged here.
        if (locations == null || selectedLocations.equals("")) {
            return;
        }
        for (String pick : selectedLocations.split(";")) {
            // Starting at index 1 drops the leading "r". Each entry must contain "=", and the
            // entries written by setSelectedLocation always do.
            String rule = pick.substring(1, pick.indexOf("="));
            String value = pick.substring(pick.indexOf("=") + 1);
            for (LocationModel model : locations) {
                if (rule.equals(model.getId()) && model.getValuesMap().containsKey(value)) {
                    model.setSelected(model.getValuesMap().get(value));
                }
            }
        }
    }

    public String getSelectedWork_Batch() {
        return selectedWork_Batch;
    }

    /**
     * @param store keep the choice for the next start of the app
     */
    public void setSelectedWork_Batch(String id, boolean store) {
        // The field changes even when store is false, so that choice lasts only for this process.
        selectedWork_Batch = id;
        if (store) {
            // save uses apply, so the write to disk happens asynchronously and the call does not
            // wait for it.
            save(KEY_WORK_BATCH, id);
        }
    }

    public String getSelectedFinal_Customer() {
        return selectedFinal_Customer;
    }

    public void setSelectedFinal_Customer(String id, boolean store) {
        selectedFinal_Customer = id;
        if (store) {
            save(KEY_FINAL_CUSTOMER, id);
        }
    }

    public String getSelectedLocation1() {
        return selectedLocation1;
    }

    public void setSelectedLocation1(String id, boolean store) {
        selectedLocation1 = id;
        if (store) {
            save(KEY_LOCATION1, id);
        }
    }

    public String getSelectedLocation2() {
        return selectedLocation2;
    }

    public void setSelectedLocation2(String id, boolean store) {
        selectedLocation2 = id;
        if (store) {
            save(KEY_LOCATION2, id);
        }
    }

    public String getSelectedLocations() {
        return selectedLocations;
    }

    /**
     * Picks the value at position index of the rule's visible values.
     *
     * @return whether the rule's pick changed
     */
    public boolean setSelectedLocation(String locationId, int index, boolean store) {
        // Acts on the first model whose id matches.
        for (LocationModel model : locations) {
            if (model.getId().equals(locationId)) {
                // index counts within the visible values, not all values, and must be within their
                // range.
                LocationValueModel value = model.getVisibles().get(index);
                // This compares object identity: picking the value already selected returns false
                // and saves nothing.
                if (value == model.getSelected()) {
                    return false;
                }
                model.setSelected(value);
                // The string is rebuilt from every model's current pick, not just the changed one,
                // so entries for rules no longer in the list drop out. Rules 3 and 5 picking
                // values 10 and 22 give "r3=10;r5=22".
                StringBuilder picks = new StringBuilder();
                for (LocationModel m : locations) {
                    if (m.getSelected() != null) {
                        // Adds a separator before every entry except the first.
                        if (picks.length() > 0) {
                            picks.append(";");
                        }
                        picks.append("r").append(m.getId()).append("=").append(m.getSelected().getId());
                    }
                }
                // Updated even when store is false, so only this process sees the new picks.
                selectedLocations = picks.toString();
                if (store) {
                    save(KEY_LOCATIONS, selectedLocations);
                }
                return true;
            }
        }
        // Reached when no rule has locationId.
        return false;
    }

    private void save(String key, String value) {
        // Writes to the same private file that onCreate reads from.
        getSharedPreferences(PREFS_SELECTION, MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
