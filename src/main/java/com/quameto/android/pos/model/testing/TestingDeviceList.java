/*
 * Holds the devices found during a session, keyed by a hash of their MAC address, together with
 * session fields such as code, pin, name, start time and the selected source device, plus a chain
 * of test units built for one platform. buildTestSequence clears the previous chain and creates
 * anonymous TestUnit subclasses. Each subclass's getResult turns the unit's json data into a
 * result string such as "OK", "KO", "NA" or "prompt". Each unit is linked to the next with setNext
 * and registered in testMap under every resource name it answers for. Callers walk the chain from
 * getTest() or reach a unit by name through getTestMap(), and getTotalTests and getPassedTests
 * count distinct resource names, because one unit can sit under several keys. The accounts check
 * reads the selected source's manufacturer, so setSource should run before that result is asked
 * for when vendor account lines can appear.
 */
package com.quameto.android.pos.model.testing;

import android.util.Log;

import com.quameto.android.pos.R;
import com.quameto.android.pos.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance carries both the discovered devices and the current test chain. reset() clears only
 * the device map, the selected source, code and pin. The test chain, name, description, id, sim,
 * sd, start time and grading flag keep their values until they are set again.
 */
public class TestingDeviceList {
    /**
     * Log tag used by the anonymous test units when they print the confirmation flags and values
     * they read from their json data.
     */
    private static final String TAG = "TDevList";
    /**
     * Discovered devices keyed by Utils.md5 of the MAC address, so addDevice and setSource must
     * hash the address the same way to meet. A second device with the same MAC replaces the first
     * under the same key instead of adding an entry.
     */
    private Map<String, TestingDevice> list = new HashMap<>();
    /**
     * Device picked by setSource. It is null before setSource runs, after reset(), and when the
     * given address was never added. The accounts check of the default platform branch reads its
     * manufacturer.
     */
    private TestingDevice sourceSelected;
    String code;
    String pin;
    private String name;
    private String description;
    private String id;
    /**
     * Plain int exposed through a getter and a setter and starting at 0; nothing in this class
     * reads it, and reset() does not change it.
     */
    private int current_idevice_tag = 0;
    /**
     * -1 marks that no start time has been stored yet; only setStartTime changes it, and reset()
     * leaves it as it was.
     */
    private long startTime = -1;

    public String getCode() {
        return code;
    }

    public int getCurrent_idevice_tag() {
        return current_idevice_tag;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns HashMap.values(), a live view rather than a copy, so later addDevice or reset calls
     * show through it. Its iteration order follows the hash layout, not the order in which devices
     * were added.
     */
    public Collection<TestingDevice> getDevices() {
        return list.values();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPin() {
        return pin;
    }

    /**
     * Counts distinct resource names whose result is a passing string. The added set is needed
     * because testMap stores a multi-name unit under each of its names, so iterating values meets
     * the same unit several times. Without the set, the iOS head unit with four names would be
     * visited four times and each visit walks all four names, giving sixteen checks instead of
     * four.
     */
    public int getPassedTests(){
        // Iterates over testMap values, so a unit is reached here only if buildTestSequence or
        // setTestMap put it in the map; being linked in the chain alone is not enough.
        Iterator<TestUnit> it = this.testMap.values().iterator();
        int passed = 0;
        HashSet<String> added = new HashSet<>();
        while(it.hasNext()) {
            TestUnit unit = it.next();
            // Only the keys of getResourceIds matter here; they are the resource names each unit
            // answers for, and the values paired with them are never read by this count.
            for (String val : unit.getResourceIds().keySet()) {
                if(added.contains(val))
                    continue;
                // Recording the name before evaluating it keeps every later visit of the same unit
                // from re-asking and re-counting that name.
                added.add(val);
                // Each name is evaluated by the unit that declared it, so a unit that answers
                // several names is asked once per name, each time with the name it should judge.
                String result = unit.getResult(val);
                Log.d("RESULT_TEST", val + " : " + result );
                // "KO", "NA", "ROTO", "prompt", "Enable" and the null returned by a
                // still-undecided unit all count as not passed. For example an estetics result of
                // "USADO" adds one, while "ROTO" adds nothing.
                if ("OK".equals(result) || "NUEVO".equals(result) || "USADO".equals(result))
                    passed++;
            }
        }
        return passed;
    }

    /**
     * Package-private value with a getter and setSim; reset() does not clear it.
     */
    String sim;

    public String getSim() {
        return sim;
    }

    /**
     * Package-private value with a getter and setSd; reset() does not clear it.
     */
    String sd;

    public String getSd() {
        return sd;
    }

    // Get Source TestingDevice
    public TestingDevice getSource(){
        return this.sourceSelected;
    }

    public long getStartTime() { return startTime; }

    /**
     * False until setProceedGrading changes it; reset() leaves it untouched, so a value set in one
     * session carries into the next.
     */
    private boolean proceedGrading = false;

    public boolean isProceedGrading() {
        return proceedGrading;
    }

    /**
     * Rebuilds the chain for one platform: "STDUSB", "IOS", or any other value, which takes the
     * last branch. platform and version must be non-null, since compareTo and lastIndexOf are
     * called on them. Version gates use the text after the last "/", or the whole string when
     * there is none because lastIndexOf returns -1 and substring(0) keeps everything. The
     * comparison is String.compareTo, which is lexicographic: "app/1.1-R089" yields "1.1-R089",
     * which is at least "1.1-R088" because '9' > '8' at the last differing character.
     */
    public void buildTestSequence(String platform, final String version){
        // Clearing first means units from an earlier call, possibly for another platform, cannot
        // linger under keys the new sequence does not register. The map object is cleared in
        // place, so anyone holding it from getTestMap sees the change.
        this.testMap.clear();
        TestUnit unit;
        TestUnit previous;
        // test is reset so the head is always one of the units created below; each branch assigns
        // it to its first unit before linking any further units.
        this.test = null;
        // Below "1.1-R088" the STDUSB chain holds only the estetics unit. At or above it,
        // ESTETICS, WIFI, BLUETOOTH, MAGNETIC, VIBRATION, KEYS, SCREEN, SPEAKER, MIC, PROXIMITY
        // and ACCESSORIES follow in that order, all judged from user confirmations.
        if(platform.compareTo("STDUSB") == 0){
            // Returns "prompt" while the confirmation flag is null or false. Once it is confirmed,
            // "NUEVO" and "USADO" pass through unchanged and any other non-null value becomes
            // "ROTO". A confirmed flag with a null value, or a resource name the unit does not
            // own, falls through to null.
            unit = new TestUnit("TEST_UNIT_ESTETICS"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_ESTETICS")){
                        Log.i(TAG, "this.json.isEsteticsConfirmation: " + this.json.isEsteticsConfirmation);
                        Log.i(TAG, "this.json.esteticsConfirmationValue: " + this.json.esteticsConfirmationValue);
                        if (this.json.isEsteticsConfirmation == null || !this.json.isEsteticsConfirmation)
                            return "prompt";
                        else if (this.json.esteticsConfirmationValue != null){
                            if (this.json.esteticsConfirmationValue.equals("NUEVO"))
                                return "NUEVO";
                            else if (this.json.esteticsConfirmationValue.equals("USADO"))
                                return "USADO";
                            else
                                return "ROTO";
                        }
                    }
                    return null;
                }
            };
            // The resource name is the key getResult tests and the counters collect; the R.id
            // value is the view id paired with that name.
            unit.addResourceId("TEST_UNIT_ESTETICS", R.id.stdusbestetics_test_tag);
            // The first unit becomes the head returned by getTest(), so walking the chain starts
            // with estetics on this platform.
            this.test = unit;
            // Registering under its own resource name lets getTestMap().get("TEST_UNIT_ESTETICS")
            // reach the unit without walking the chain.
            this.testMap.put("TEST_UNIT_ESTETICS", unit);

            // A suffix of "1.1-R087" fails this gate because '7' < '8', leaving a one-unit chain;
            // "1.1-R088" or anything sorting after it adds the ten units below.
            if(version.substring(version.lastIndexOf("/")+1).compareTo("1.1-R088") >= 0 ) { // Check WIFI, BLUE, MIC case

                // previous is set before unit is replaced, so previous still points at the unit
                // just built when setNext runs. Doing it after the new assignment would make the
                // new unit its own next.
                previous = unit;
                // The user-confirmed units in this block share one rule. A null or false flag
                // gives "prompt", and a value of "OK" or "KO" is passed through. Any other
                // non-null value gives "NA", and a confirmed flag with a null value gives null.
                unit = new TestUnit("TEST_UNIT_WIFI") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_WIFI")) {
                            Log.i(TAG, "this.json.isUserWifiConfirmation: " + this.json.isUserWifiConfirmation);
                            Log.i(TAG, "this.json.userWifiConfirmationValue: " + this.json.userWifiConfirmationValue);
                            if (this.json.isUserWifiConfirmation == null || !this.json.isUserWifiConfirmation)
                                return "prompt";
                            else if (this.json.userWifiConfirmationValue != null) {
                                if (this.json.userWifiConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userWifiConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                // Each view id here is specific to this platform; the iOS and default branches
                // pair the same resource names with their own ids.
                unit.addResourceId("TEST_UNIT_WIFI", R.id.stdusbuserwifi_test_tag);
                // Without setNext the unit would be reachable only by name through testMap, not by
                // walking from the head.
                previous.setNext(unit); //Set wifi as next of estetics
                this.testMap.put("TEST_UNIT_WIFI", unit);

                previous = unit;
                // BLUETOOTH follows WIFI. Its result depends only on the user's bluetooth
                // confirmation, not on any radio state in the json.
                unit = new TestUnit("TEST_UNIT_BLUETOOTH") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_BLUETOOTH")) {
                            Log.i(TAG, "this.json.isUserBluetoothConfirmation: " + this.json.isUserBluetoothConfirmation);
                            Log.i(TAG, "this.json.userBluetoothConfirmationValue: " + this.json.userBluetoothConfirmationValue);
                            if (this.json.isUserBluetoothConfirmation == null || !this.json.isUserBluetoothConfirmation)
                                return "prompt";
                            else if (this.json.userBluetoothConfirmationValue != null){
                                if (this.json.userBluetoothConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userBluetoothConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_BLUETOOTH", R.id.stdusbuserbluetooth_test_tag);
                previous.setNext(unit); //Set bluetooth as next of user wifi
                this.testMap.put("TEST_UNIT_BLUETOOTH", unit);

                previous = unit;
                // MAGNETIC follows BLUETOOTH and uses the same confirmation rule; no sensor
                // readings are consulted on this platform.
                unit = new TestUnit("TEST_UNIT_MAGNETIC") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_MAGNETIC")) {
                            Log.i(TAG, "this.json.isUserMagneticConfirmation: " + this.json.isUserMagneticConfirmation);
                            Log.i(TAG, "this.json.userMagneticConfirmationValue: " + this.json.userMagneticConfirmationValue);
                            if (this.json.isUserMagneticConfirmation == null || !this.json.isUserMagneticConfirmation)
                                return "prompt";
                            else if (this.json.userMagneticConfirmationValue != null) {
                                if (this.json.userMagneticConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userMagneticConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_MAGNETIC", R.id.stdusbusermagnetic_test_tag);
                previous.setNext(unit); //Set magnetic as next of user bluetooth
                this.testMap.put("TEST_UNIT_MAGNETIC", unit);

                previous = unit;
                // VIBRATION follows MAGNETIC and is decided only by isUserVibrationConfirmation
                // and its value; the first log line's label differs from the field it prints.
                unit = new TestUnit("TEST_UNIT_VIBRATION") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_VIBRATION")) {
                            Log.i(TAG, "this.json.isVibrationConfirmation: " + this.json.isUserVibrationConfirmation);
                            Log.i(TAG, "this.json.userVibrationConfirmationValue: " + this.json.userVibrationConfirmationValue);
                            if (this.json.isUserVibrationConfirmation == null || !this.json.isUserVibrationConfirmation)
                                return "prompt";
                            else if (this.json.userVibrationConfirmationValue != null) {
                                if (this.json.userVibrationConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userVibrationConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_VIBRATION", R.id.stdusbuservibration_test_tag);
                previous.setNext(unit); //Set vibration as next of user magnetic
                this.testMap.put("TEST_UNIT_VIBRATION", unit);

                previous = unit;
                // KEYS follows VIBRATION; unlike the default branch, which reads the individual
                // key flags, this one is judged only from the user's answer.
                unit = new TestUnit("TEST_UNIT_KEYS") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_KEYS")) {
                            Log.i(TAG, "this.json.isUserKeysConfirmation: " + this.json.isUserKeysConfirmation);
                            Log.i(TAG, "this.json.userKeysConfirmationValue: " + this.json.userKeysConfirmationValue);
                            if (this.json.isUserKeysConfirmation == null || !this.json.isUserKeysConfirmation)
                                return "prompt";
                            else if (this.json.userKeysConfirmationValue != null) {
                                if (this.json.userKeysConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userKeysConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_KEYS", R.id.stdusbuserkeys_test_tag);
                previous.setNext(unit); //Set keys as next of user vibration
                this.testMap.put("TEST_UNIT_KEYS", unit);


                previous = unit;
                // SCREEN follows KEYS and answers only its own name; no touchscreen name is
                // registered on this platform.
                unit = new TestUnit("TEST_UNIT_SCREEN") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_SCREEN")) {
                            Log.i(TAG, "this.json.isUserScreenConfirmation: " + this.json.isUserScreenConfirmation);
                            Log.i(TAG, "this.json.userScreenConfirmationValue: " + this.json.userScreenConfirmationValue);
                            if (this.json.isUserScreenConfirmation == null || !this.json.isUserScreenConfirmation)
                                return "prompt";
                            else if (this.json.userScreenConfirmationValue != null) {
                                if (this.json.userScreenConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userScreenConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_SCREEN", R.id.stdusbuserscreen_test_tag);
                previous.setNext(unit); //Set screen as next of user keys
                this.testMap.put("TEST_UNIT_SCREEN", unit);

                previous = unit;
                // SPEAKER follows SCREEN; a confirmed speaker value other than "OK" or "KO" gives
                // "NA".
                unit = new TestUnit("TEST_UNIT_SPEAKER") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_SPEAKER")) {
                            Log.i(TAG, "this.json.isUserSpeakerConfirmation: " + this.json.isUserSpeakerConfirmation);
                            Log.i(TAG, "this.json.userSpeakerConfirmationValue: " + this.json.userSpeakerConfirmationValue);
                            if (this.json.isUserSpeakerConfirmation == null || !this.json.isUserSpeakerConfirmation)
                                return "prompt";
                            else if (this.json.userSpeakerConfirmationValue != null) {
                                if (this.json.userSpeakerConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userSpeakerConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_SPEAKER", R.id.stdusbuserspeaker_test_tag);
                previous.setNext(unit); //Set speaker as next of user screen
                this.testMap.put("TEST_UNIT_SPEAKER", unit);

                previous = unit;
                // MIC follows SPEAKER with the same prompt, pass-through and "NA" rule.
                unit = new TestUnit("TEST_UNIT_MIC") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_MIC")) {
                            Log.i(TAG, "this.json.isUserMicConfirmation: " + this.json.isUserMicConfirmation);
                            Log.i(TAG, "this.json.userMicConfirmationValue: " + this.json.userMicConfirmationValue);
                            if (this.json.isUserMicConfirmation == null || !this.json.isUserMicConfirmation)
                                return "prompt";
                            else if (this.json.userMicConfirmationValue != null) {
                                if (this.json.userMicConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userMicConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_MIC", R.id.stdusbusermic_test_tag);
                previous.setNext(unit); //Set Mic as next of user speaker
                this.testMap.put("TEST_UNIT_MIC", unit);

                previous = unit;
                // PROXIMITY follows MIC; the second log line prints userProximityConfirmationValue
                // under a speaker label.
                unit = new TestUnit("TEST_UNIT_PROXIMITY") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_PROXIMITY")) {
                            Log.i(TAG, "this.json.isUserProximityConfirmation: " + this.json.isUserProximityConfirmation);
                            Log.i(TAG, "this.json.userSpeakerConfirmationValue: " + this.json.userProximityConfirmationValue);
                            if (this.json.isUserProximityConfirmation == null || !this.json.isUserProximityConfirmation)
                                return "prompt";
                            else if (this.json.userProximityConfirmationValue != null) {
                                if (this.json.userProximityConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userProximityConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_PROXIMITY", R.id.stdusbuserproximity_test_tag);
                previous.setNext(unit); //Set Proximity as next of user mic
                this.testMap.put("TEST_UNIT_PROXIMITY", unit);

                // Accessories confirmation
                previous = unit;
                // Five accessory values are compared as ints, where 1 and -1 count as favourable
                // and 0 and -1 as unfavourable, so -1 fits both sets. If all five are in {1,-1}
                // the result is "OK", unless all are -1, which gives "NA". Traced: charger 1 with
                // the rest -1 gives "OK"; all -1 gives "NA"; charger 0 with the rest -1 gives
                // "KO"; charger 1, cable 0 and the rest -1 fits neither set and falls to "OK".
                unit = new TestUnit("TEST_UNIT_ACCESSORIES"){
                    @Override
                    public String getResult(String resourceName){
                        if (resourceName.equals("TEST_UNIT_ACCESSORIES")){
                            // Until the accessories step is confirmed (flag null or false) the
                            // answer is "prompt", whatever the five values hold.
                            if (this.json.isAccessoriesConfirmation != null && this.json.isAccessoriesConfirmation) {
                                if ((this.json.accessoriesConfirmationChargerValue == 1 || this.json.accessoriesConfirmationChargerValue == -1) &&
                                        (this.json.accessoriesConfirmationChargeCableValue == 1 || this.json.accessoriesConfirmationChargeCableValue == -1) &&
                                        (this.json.accessoriesConfirmationNeedleValue == 1 || this.json.accessoriesConfirmationNeedleValue == -1) &&
                                        (this.json.accessoriesConfirmationHeadphonesValue == 1 || this.json.accessoriesConfirmationHeadphonesValue == -1) &&
                                        (this.json.accessoriesConfirmationBagValue == 1 || this.json.accessoriesConfirmationBagValue == -1)
                                ){
                                    // Checked only inside the all-favourable case, so five -1
                                    // values are the single way to reach "NA".
                                    if (this.json.accessoriesConfirmationChargerValue == -1 &&
                                            this.json.accessoriesConfirmationChargeCableValue == -1 &&
                                            this.json.accessoriesConfirmationNeedleValue == -1 &&
                                            this.json.accessoriesConfirmationHeadphonesValue == -1 &&
                                            this.json.accessoriesConfirmationBagValue == -1){
                                        return "NA";
                                    }
                                    return "OK";
                                }
                                // KO only when every value is 0 or -1
                                if ((this.json.accessoriesConfirmationChargerValue == 0 || this.json.accessoriesConfirmationChargerValue == -1) &&
                                        (this.json.accessoriesConfirmationChargeCableValue == 0 || this.json.accessoriesConfirmationChargeCableValue == -1) &&
                                        (this.json.accessoriesConfirmationNeedleValue == 0 || this.json.accessoriesConfirmationNeedleValue == -1) &&
                                        (this.json.accessoriesConfirmationHeadphonesValue == 0 || this.json.accessoriesConfirmationHeadphonesValue == -1) &&
                                        (this.json.accessoriesConfirmationBagValue == 0 || this.json.accessoriesConfirmationBagValue == -1)
                                )
                                    return "KO";
                                // Reached by mixes with at least one value outside {0,-1} and one
                                // outside {1,-1}, such as a 1 beside a 0, or any single value such
                                // as 2 that lies outside both sets.
                                return "OK";
                            } else {
                                return "prompt";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_ACCESSORIES", R.id.stdusbaccessories_test_tag);
                // ACCESSORIES closes the STDUSB chain, so its next link is never set here.
                previous.setNext(unit); //Set Accessories as next of user proximity
                this.testMap.put("TEST_UNIT_ACCESSORIES", unit);
            }
        }else if(platform.compareTo("IOS") == 0){
            // The iOS head answers four names from one json: battery, USB, activation and FMI. It
            // is stored in testMap under all four, so a lookup by any of them finds it.
            unit =  new TestUnit("TEST_UNIT_IDIAG"){
                @Override
                public String getResult(String resourceName){
                    // battery_cycles wins when it parses: "320" gives "OK" and "500" gives "KO",
                    // since the bound is strict. A non-numeric string is logged, and the code
                    // falls back to batery, where 2 or more is "OK". With neither field set the
                    // result is "NA".
                    if(resourceName.equals("TEST_UNIT_BATTERY")){
                        if(this.json.battery_cycles != null){
                            try {
                                int i = Integer.parseInt(this.json.battery_cycles);
                                return (i < 500) ? "OK" : "KO";
                            }catch (Exception e){
                                Log.i(TAG, "bt cyles not an integer");
                            }
                        }
                        if(this.json.batery != null)
                            return ((this.json.batery >= 2)?"OK":"KO");
                        return "NA";
                    }else
                        if(resourceName.equals("TEST_UNIT_USB")){
                            // usb true gives "OK", false "KO", and a null usb "NA".
                            if(this.json.usb != null)
                                return ((this.json.usb)?"OK":"KO");
                            return "NA";
                        }else
                            if(resourceName.equals("TEST_UNIT_ACTIVATION")){
                                // Only the exact, case-sensitive text "Activated" passes; any
                                // other non-null status is "KO", and a null status is "NA".
                                if(this.json.activation_status != null)
                                    return ((this.json.activation_status.equals("Activated"))?"OK":"KO");
                                return "NA";
                            }else
                                if(resourceName.equals("TEST_UNIT_FMI")){
                                    // find_my_phone is compared as text, so only the string
                                    // "false" passes; "true" or any other non-null text is "KO".
                                    if(this.json.find_my_phone != null)
                                        return ((this.json.find_my_phone.equals("false"))?"OK":"KO");
                                    return "NA";
                                }
                    // Any name the unit does not own yields null, so callers must pass one of the
                    // four names registered below.
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_BATTERY", R.id.ibattery_test_tag);
            unit.addResourceId("TEST_UNIT_USB", R.id.iusb_test_tag);
            unit.addResourceId("TEST_UNIT_ACTIVATION", R.id.iactivation_test_tag);
            unit.addResourceId("TEST_UNIT_FMI", R.id.ifmi_test_tag);
            this.test = unit;
            // Four puts of the same unit; getTotalTests and getPassedTests rely on their name sets
            // so that its four names are each counted once.
            this.testMap.put("TEST_UNIT_BATTERY", unit);
            this.testMap.put("TEST_UNIT_USB", unit);
            this.testMap.put("TEST_UNIT_ACTIVATION", unit);
            this.testMap.put("TEST_UNIT_FMI", unit);

            previous = unit;
            // Same rule as the STDUSB estetics unit, paired with the iOS view id. It is always
            // second in the iOS chain and linked from the diagnostics head.
            unit =  new TestUnit("TEST_UNIT_ESTETICS"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_ESTETICS")){
                        Log.i(TAG, "this.json.isEsteticsConfirmation: " + this.json.isEsteticsConfirmation);
                        Log.i(TAG, "this.json.esteticsConfirmationValue: " + this.json.esteticsConfirmationValue);
                        if (this.json.isEsteticsConfirmation == null || !this.json.isEsteticsConfirmation)
                            return "prompt";
                        else if (this.json.esteticsConfirmationValue != null){
                            if (this.json.esteticsConfirmationValue.equals("NUEVO"))
                                return "NUEVO";
                            else if (this.json.esteticsConfirmationValue.equals("USADO"))
                                return "USADO";
                            else
                            return "ROTO";
                        }
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_ESTETICS", R.id.iestetics_test_tag);
            previous.setNext(unit);
            this.testMap.put("TEST_UNIT_ESTETICS", unit);

            // At or above "1.1-R083", WIFI and BLUETOOTH follow estetics. The next stretch then
            // depends on the "1.1-R089" gate, and accessories on the "1.1-R085" gate. Below R083
            // the chain stops at estetics.
            if(version.substring(version.lastIndexOf("/")+1).compareTo("1.1-R083") >= 0 ) { // Check WIFI, BLUE, MIC case

                previous = unit;
                // iOS WIFI follows estetics and uses the user-confirmation rule: prompt,
                // pass-through of "OK" or "KO", otherwise "NA".
                unit = new TestUnit("TEST_UNIT_WIFI") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_WIFI")) {
                            Log.i(TAG, "this.json.isUserWifiConfirmation: " + this.json.isUserWifiConfirmation);
                            Log.i(TAG, "this.json.userWifiConfirmationValue: " + this.json.userWifiConfirmationValue);
                            if (this.json.isUserWifiConfirmation == null || !this.json.isUserWifiConfirmation)
                                return "prompt";
                            else if (this.json.userWifiConfirmationValue != null) {
                                if (this.json.userWifiConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userWifiConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_WIFI", R.id.iuserwifi_test_tag);
                previous.setNext(unit); //Set wifi as next of estetics
                this.testMap.put("TEST_UNIT_WIFI", unit);

                previous = unit;
                // BLUETOOTH follows WIFI with the same rule; it is the unit the next gate's first
                // unit links from.
                unit = new TestUnit("TEST_UNIT_BLUETOOTH") {
                    @Override
                    public String getResult(String resourceName) {
                        if (resourceName.equals("TEST_UNIT_BLUETOOTH")) {
                            Log.i(TAG, "this.json.isUserBluetoothConfirmation: " + this.json.isUserBluetoothConfirmation);
                            Log.i(TAG, "this.json.userBluetoothConfirmationValue: " + this.json.userBluetoothConfirmationValue);
                            if (this.json.isUserBluetoothConfirmation == null || !this.json.isUserBluetoothConfirmation)
                                return "prompt";
                            else if (this.json.userBluetoothConfirmationValue != null){
                                if (this.json.userBluetoothConfirmationValue.equals("OK"))
                                    return "OK";
                                else if (this.json.userBluetoothConfirmationValue.equals("KO"))
                                    return "KO";
                                else
                                    return "NA";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_BLUETOOTH", R.id.iuserbluetooth_test_tag);
                previous.setNext(unit); //Set bluetooth as next of user wifi
                this.testMap.put("TEST_UNIT_BLUETOOTH", unit);

                // At or above "1.1-R089" the remaining units read sensor data instead of user
                // answers. The chain then runs MAGNETIC, VIBRATION, KEYS, SCREEN, SPEAKER, MIC,
                // PROXIMITY, LIGHT, GPS, BCAMERA, FCAMERA, FLASH, TELEPHONY. Below the gate, the
                // else branch adds user-confirmed MAGNETIC through PROXIMITY.
                if(version.substring(version.lastIndexOf("/")+1).compareTo("1.1-R089") >= 0 ) {

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_MAGNETIC") {
                        @Override
                        public String getResult(String resourceName) {
                            // Only accelerometer is read: true gives "OK" and false gives "NA";
                            // this unit has no "KO" outcome.
                            if (resourceName.equals("TEST_UNIT_MAGNETIC")) {
                                if (this.json.accelerometer)
                                    return "OK";
                                return "NA";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_MAGNETIC", R.id.iusermagnetic_test_tag);
                    previous.setNext(unit); //Set magnetic as next of user bluetooth
                    this.testMap.put("TEST_UNIT_MAGNETIC", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_VIBRATION") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_VIBRATION")) {
                                // version is captured by the anonymous class, so the "1.1-R090"
                                // gate is evaluated each time getResult runs rather than once at
                                // build time. At or above it, vibrationOn alone decides. Below it,
                                // the user confirmation decides, and a confirmed null value counts
                                // as "KO". With no vibrator the result is "NA".
                                if (this.json.hasVibrator){
                                    if(version.substring(version.lastIndexOf("/")+1).compareTo("1.1-R090") >= 0 ) {
                                        if (this.json.vibrationOn)
                                            return ("OK");
                                        else
                                            return "KO";
                                    }else{
                                        if (this.json.isVibratingConfirmation == null || !this.json.isVibratingConfirmation)
                                            return "prompt";
                                        else {
                                            if (this.json.isVibratingConfirmationValue != null && this.json.isVibratingConfirmationValue)
                                                return "OK";
                                            else
                                                return "KO";
                                        }
                                    }
                                }
                                return "NA";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_VIBRATION", R.id.iuservibration_test_tag);
                    previous.setNext(unit); //Set vibration as next of magnetic
                    this.testMap.put("TEST_UNIT_VIBRATION", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_KEYS") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_KEYS")) {
                                // All three key flags must be true; a single false key, such as
                                // volume_down, makes the result "KO".
                                if (this.json.power_button && this.json.volume_up && this.json.volume_down)
                                    return "OK";
                                else
                                    return "KO";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_KEYS", R.id.iuserkeys_test_tag);
                    previous.setNext(unit); //Set keys as next of vibration
                    this.testMap.put("TEST_UNIT_KEYS", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_SCREEN") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_SCREEN")) {
                                // testExecuted null or false gives "NA"; once executed, testResult
                                // alone picks "OK" or "KO".
                                if (this.json.testExecuted != null && this.json.testExecuted){
                                    if(this.json.testResult)
                                        return "OK";
                                    else
                                        return "KO";
                                }
                                return "NA";
                            }
                            else if (resourceName.equals("TEST_UNIT_TOUCHSCREEN")){
                                // touchOK starts true so a missing test3 does not fail the touch
                                // check; only test3 equal to 0 fails it. For example, executed
                                // with test3 5 gives "OK", executed with test3 0 gives "KO", and
                                // not executed is always "KO".
                                boolean touchOK = true;
                                if (this.json.test3 != null)
                                    touchOK = this.json.test3 != 0;
                                if (this.json.testExecuted != null && this.json.testExecuted && touchOK)
                                    return "OK";
                                else
                                    return "KO";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_SCREEN", R.id.iuserscreen_test_tag);
                    previous.setNext(unit); //Set screen as next of keys
                    this.testMap.put("TEST_UNIT_SCREEN", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_SPEAKER") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_SPEAKER")) {
                                // An explicit confirmation overrides speeakerActive: once
                                // isSpeakerConfirmation is true, the confirmation value alone
                                // decides. Without it, speeakerActive decides, and no speaker at
                                // all gives "NA".
                                if (this.json.speeakerPresent){
                                    if (this.json.isSpeakerConfirmation != null && this.json.isSpeakerConfirmation){
                                        if (this.json.isSpeakerConfirmationValue != null && this.json.isSpeakerConfirmationValue){
                                            return "OK";
                                        }else{
                                            return "KO";
                                        }
                                    }
                                    if (this.json.speeakerActive)
                                        return "OK";
                                    else
                                        return "KO";
                                }else
                                    return "NA";
                                }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_SPEAKER", R.id.iuserspeaker_test_tag);
                    previous.setNext(unit); //Set speaker as next of screen
                    this.testMap.put("TEST_UNIT_SPEAKER", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_MIC") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_MIC")) {
                                // present false gives "NA". When the mic is present but checked is
                                // still false, the method falls through to null, leaving the
                                // result undecided until the json is updated.
                                if(!this.json.present)
                                    return "NA";
                                else {
                                    if (this.json.checked) {
                                        if (this.json.working)
                                            return "OK";
                                        else
                                            return "KO";
                                    }
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_MIC", R.id.iusermic_test_tag);
                    previous.setNext(unit); //Set Mic as next of speaker
                    this.testMap.put("TEST_UNIT_MIC", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_PROXIMITY") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_PROXIMITY")) {
                                // PROXIMITY reads the same present and working field names as MIC
                                // and LIGHT, each from its own unit's json.
                                if(this.json.present) {
                                    if (this.json.working)
                                        return "OK";
                                    else
                                        return "KO";
                                }else
                                    return "NA";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_PROXIMITY", R.id.iuserproximity_test_tag);
                    previous.setNext(unit); //Set Proximity as next of mic
                    this.testMap.put("TEST_UNIT_PROXIMITY", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_LIGHT") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_LIGHT")) {
                                if(this.json.present) {
                                    if (this.json.working)
                                        return "OK";
                                    else
                                        return "KO";
                                }else
                                    return "NA";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_LIGHT", R.id.ilight_test_tag);
                    previous.setNext(unit); //Set Light as next of proximity
                    this.testMap.put("TEST_UNIT_LIGHT", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_GPS") {
                        @Override
                        public String getResult(String resourceName) {
                            if(resourceName.equals("TEST_UNIT_GPS")) {
                                // Needs enabled and a sat count strictly above 0; enabled with sat
                                // 0 or null gives "KO", and an absent receiver gives "NA".
                                if(this.json.present){
                                    return ((this.json.enabled && this.json.sat != null && this.json.sat > 0)?"OK":"KO");
                                }
                                return "NA";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_GPS", R.id.igps_test_tag);
                    previous.setNext(unit); //Set GPS as next of light
                    this.testMap.put("TEST_UNIT_GPS", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_BCAMERA") {
                        @Override
                        public String getResult(String resourceName) {
                            if(resourceName.equals("TEST_UNIT_BCAMERA")) {
                                // When the back camera is present but testExecuted is false, null
                                // is returned, so the result stays undecided.
                                if(!this.json.backPresent)
                                    return "NA";
                                else
                                    if(this.json.testExecuted)
                                        return ((this.json.validBTaken)?"OK":"KO");
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_BCAMERA", R.id.ibcamera_test_tag);
                    previous.setNext(unit); //Set BCamera as next of GPS
                    this.testMap.put("TEST_UNIT_BCAMERA", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_FCAMERA") {
                        @Override
                        public String getResult(String resourceName) {
                            if(resourceName.equals("TEST_UNIT_FCAMERA")) {
                                // Same shape as BCAMERA but reads frontPresent and validFTaken;
                                // present but not executed falls through to null.
                                if(!this.json.frontPresent)
                                    return "NA";
                                else
                                if(this.json.testExecuted)
                                    return ((this.json.validFTaken)?"OK":"KO");
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_FCAMERA", R.id.ifcamera_test_tag);
                    previous.setNext(unit); //Set FCamera as next of BCamera
                    this.testMap.put("TEST_UNIT_FCAMERA", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_FLASH") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_FLASH")) {
                                // Both flash and back camera must be present, or the result is
                                // "NA". After that, the "1.1-R090" gate, evaluated at call time,
                                // picks flashStarted or the user confirmation.
                                if (!this.json.flashPresent || !this.json.backPresent)
                                    return "NA";
                                else {
                                    if (version.substring(version.lastIndexOf("/") + 1).compareTo("1.1-R090") >= 0) {
                                        if (this.json.flashStarted)
                                            return "OK";
                                        else
                                            return "KO";
                                    } else {
                                        if (this.json.isFlashConfirmation == null || !this.json.isFlashConfirmation)
                                            return "prompt";
                                        else {
                                            if (this.json.isFlashConfirmationValue != null && this.json.isFlashConfirmationValue)
                                                return "OK";
                                            else
                                                return "KO";
                                        }
                                    }
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_FLASH", R.id.iflash_test_tag);
                    previous.setNext(unit); //Set Flash as next of FCamera
                    this.testMap.put("TEST_UNIT_FLASH", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_TELEPHONY") {
                        @Override
                        public String getResult(String resourceName) {
                            if(resourceName.equals("TEST_UNIT_TELEPHONY")) {
                                // phone true gives "OK" and anything else "NA"; telephony never
                                // reports "KO".
                                if(this.json.phone)
                                    return "OK";
                                return "NA";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_TELEPHONY", R.id.itelephony_test_tag);
                    previous.setNext(unit); //Set Telephony as next of flash
                    this.testMap.put("TEST_UNIT_TELEPHONY", unit);
                }else {
                    // Versions from R083 up to just below R089 take these user-confirmed units.
                    // They follow the same prompt and pass-through rule as the STDUSB chain but
                    // are paired with iOS view ids.
                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_MAGNETIC") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_MAGNETIC")) {
                                Log.i(TAG, "this.json.isUserMagneticConfirmation: " + this.json.isUserMagneticConfirmation);
                                Log.i(TAG, "this.json.userMagneticConfirmationValue: " + this.json.userMagneticConfirmationValue);
                                if (this.json.isUserMagneticConfirmation == null || !this.json.isUserMagneticConfirmation)
                                    return "prompt";
                                else if (this.json.userMagneticConfirmationValue != null) {
                                    if (this.json.userMagneticConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userMagneticConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_MAGNETIC", R.id.iusermagnetic_test_tag);
                    previous.setNext(unit); //Set magnetic as next of user bluetooth
                    this.testMap.put("TEST_UNIT_MAGNETIC", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_VIBRATION") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_VIBRATION")) {
                                Log.i(TAG, "this.json.isVibrationConfirmation: " + this.json.isUserVibrationConfirmation);
                                Log.i(TAG, "this.json.userVibrationConfirmationValue: " + this.json.userVibrationConfirmationValue);
                                if (this.json.isUserVibrationConfirmation == null || !this.json.isUserVibrationConfirmation)
                                    return "prompt";
                                else if (this.json.userVibrationConfirmationValue != null) {
                                    if (this.json.userVibrationConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userVibrationConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_VIBRATION", R.id.iuservibration_test_tag);
                    previous.setNext(unit); //Set vibration as next of user magnetic
                    this.testMap.put("TEST_UNIT_VIBRATION", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_KEYS") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_KEYS")) {
                                Log.i(TAG, "this.json.isUserKeysConfirmation: " + this.json.isUserKeysConfirmation);
                                Log.i(TAG, "this.json.userKeysConfirmationValue: " + this.json.userKeysConfirmationValue);
                                if (this.json.isUserKeysConfirmation == null || !this.json.isUserKeysConfirmation)
                                    return "prompt";
                                else if (this.json.userKeysConfirmationValue != null) {
                                    if (this.json.userKeysConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userKeysConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_KEYS", R.id.iuserkeys_test_tag);
                    previous.setNext(unit); //Set keys as next of user vibration
                    this.testMap.put("TEST_UNIT_KEYS", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_SCREEN") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_SCREEN")) {
                                Log.i(TAG, "this.json.isUserScreenConfirmation: " + this.json.isUserScreenConfirmation);
                                Log.i(TAG, "this.json.userScreenConfirmationValue: " + this.json.userScreenConfirmationValue);
                                if (this.json.isUserScreenConfirmation == null || !this.json.isUserScreenConfirmation)
                                    return "prompt";
                                else if (this.json.userScreenConfirmationValue != null) {
                                    if (this.json.userScreenConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userScreenConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_SCREEN", R.id.iuserscreen_test_tag);
                    previous.setNext(unit); //Set screen as next of user keys
                    this.testMap.put("TEST_UNIT_SCREEN", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_SPEAKER") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_SPEAKER")) {
                                Log.i(TAG, "this.json.isUserSpeakerConfirmation: " + this.json.isUserSpeakerConfirmation);
                                Log.i(TAG, "this.json.userSpeakerConfirmationValue: " + this.json.userSpeakerConfirmationValue);
                                if (this.json.isUserSpeakerConfirmation == null || !this.json.isUserSpeakerConfirmation)
                                    return "prompt";
                                else if (this.json.userSpeakerConfirmationValue != null) {
                                    if (this.json.userSpeakerConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userSpeakerConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_SPEAKER", R.id.iuserspeaker_test_tag);
                    previous.setNext(unit); //Set speaker as next of user screen
                    this.testMap.put("TEST_UNIT_SPEAKER", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_MIC") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_MIC")) {
                                Log.i(TAG, "this.json.isUserMicConfirmation: " + this.json.isUserMicConfirmation);
                                Log.i(TAG, "this.json.userMicConfirmationValue: " + this.json.userMicConfirmationValue);
                                if (this.json.isUserMicConfirmation == null || !this.json.isUserMicConfirmation)
                                    return "prompt";
                                else if (this.json.userMicConfirmationValue != null) {
                                    if (this.json.userMicConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userMicConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_MIC", R.id.iusermic_test_tag);
                    previous.setNext(unit); //Set Mic as next of user speaker
                    this.testMap.put("TEST_UNIT_MIC", unit);

                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_PROXIMITY") {
                        @Override
                        public String getResult(String resourceName) {
                            if (resourceName.equals("TEST_UNIT_PROXIMITY")) {
                                Log.i(TAG, "this.json.isUserProximityConfirmation: " + this.json.isUserProximityConfirmation);
                                Log.i(TAG, "this.json.userSpeakerConfirmationValue: " + this.json.userProximityConfirmationValue);
                                if (this.json.isUserProximityConfirmation == null || !this.json.isUserProximityConfirmation)
                                    return "prompt";
                                else if (this.json.userProximityConfirmationValue != null) {
                                    if (this.json.userProximityConfirmationValue.equals("OK"))
                                        return "OK";
                                    else if (this.json.userProximityConfirmationValue.equals("KO"))
                                        return "KO";
                                    else
                                        return "NA";
                                }
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_PROXIMITY", R.id.iuserproximity_test_tag);
                    previous.setNext(unit); //Set Proximity as next of user mic
                    this.testMap.put("TEST_UNIT_PROXIMITY", unit);

                }

                // Nested inside the R083 gate, so accessories is added only when the version
                // clears both gates. It links from whichever unit the previous gate left last:
                // PROXIMITY in the older set or TELEPHONY in the newer one.
                if(version.substring(version.lastIndexOf("/")+1).compareTo("1.1-R085") >= 0 ) {
                    previous = unit;
                    unit = new TestUnit("TEST_UNIT_ACCESSORIES"){
                        @Override
                        public String getResult(String resourceName){
                            if (resourceName.equals("TEST_UNIT_ACCESSORIES")){
                                // The other four accessory values are not read. Traced: charger 1
                                // or -1 gives "OK", charger 0 gives "KO", and charger 2 reaches
                                // the second test and also gives "OK".
                                if (this.json.isAccessoriesConfirmation != null && this.json.isAccessoriesConfirmation){
                                    // Only the charger value decides the result here
                                    if (this.json.accessoriesConfirmationChargerValue == 1 || this.json.accessoriesConfirmationChargerValue == -1) {
                                        return "OK";
                                    }
                                    else if(this.json.accessoriesConfirmationChargerValue != 0 && this.json.accessoriesConfirmationChargerValue != -1)
                                        return "OK";

                                    return "KO";
                                }
                                // Until the accessories step is confirmed the answer is "prompt",
                                // whatever the charger value holds.
                                return "prompt";
                            }
                            return null;
                        }
                    };
                    unit.addResourceId("TEST_UNIT_ACCESSORIES", R.id.iaccessories_test_tag);
                    previous.setNext(unit); //Set Accessories as next of the last test
                    this.testMap.put("TEST_UNIT_ACCESSORIES", unit);
                }
            }

        }else{
            // Any platform other than "STDUSB" or "IOS" lands here. The head answers battery, USB
            // and accounts from one json. Battery has no cycle count on this path, only the batery
            // >= 2 test.
            unit =  new TestUnit("TEST_UNIT_DIAG"){
                @Override
                public String getResult(String resourceName){
                    if(resourceName.equals("TEST_UNIT_BATTERY")){
                        if(this.json.batery != null)
                            return ((this.json.batery >= 2)?"OK":"KO");
                        return "NA";
                    }else
                        if(resourceName.equals("TEST_UNIT_USB")){
                            if(this.json.usb != null)
                                return ((this.json.usb)?"OK":"KO");
                            return "NA";
                        }else
                            if(resourceName.equals("TEST_UNIT_ACCOUNTS")){
                                if(this.json.accounts != null) {
                                    // accounts is split on LF or CRLF and each line is checked for
                                    // account type markers. Google lines always count, while
                                    // vendor types count only when the selected source's
                                    // lowercased manufacturer contains the matching vendor name.
                                    // Any counted line makes the result "KO", and none gives "OK".
                                    // Example: one google line plus one xiaomi line on a samsung
                                    // source counts 1, so the result is "KO".
                                    String[] lines = this.json.accounts.split("\r?\n");
                                    int ok = 0;
                                    for (int i = 0; i < lines.length; i++) {
                                        String account = lines[i];
                                        // The || and && short-circuit, so sourceSelected is
                                        // dereferenced only for a line with a vendor marker and no
                                        // google marker. When such a line appears, setSource must
                                        // have found a device or the call throws
                                        // NullPointerException.
                                        if (account.indexOf("type=com.google}") > -1
                                                || (account.indexOf("type=com.xiaomi}") > -1 && sourceSelected.getManufacturer().toLowerCase().indexOf("xiaomi") > -1)
                                                || (account.indexOf("type=com.osp.app.signin}") > -1 && sourceSelected.getManufacturer().toLowerCase().indexOf("samsung") > -1)
                                                || (account.indexOf("type=com.huawei.hwid}") > -1 && sourceSelected.getManufacturer().toLowerCase().indexOf("huawei") > -1))
                                            ok++;
                                    }
                                    return ((ok == 0)? "OK": "KO");
                                }
                                return "NA";
                            }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_BATTERY", R.id.battery_test_tag);
            unit.addResourceId("TEST_UNIT_USB", R.id.usb_test_tag);
            unit.addResourceId("TEST_UNIT_ACCOUNTS", R.id.accounts_test_tag);
            this.test = unit;
            // Only BATTERY and USB are used as map keys. getTotalTests and getPassedTests still
            // include TEST_UNIT_ACCOUNTS because they walk each unit's own resource names.
            this.testMap.put("TEST_UNIT_BATTERY", unit);
            this.testMap.put("TEST_UNIT_USB", unit);

            previous = unit;
            unit = new TestUnit("TEST_UNIT_GPS"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_GPS")){
                        // Unlike the iOS GPS unit, a disabled receiver yields "Enable" rather than
                        // "KO"; enabled with sat 0 or null is "KO".
                        if (this.json.present){ // GPS is present or not
                            if (this.json.enabled) // GPS has been enabled or not
                                return (this.json.sat != null && this.json.sat > 0)? "OK":"KO";
                            else
                                return "Enable";
                        }else
                            return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_GPS", R.id.gps_test_tag);
            previous.setNext(unit); //Set GPS as next of diag
            this.testMap.put("TEST_UNIT_GPS", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_ESTETICS"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_ESTETICS")){
                            // Same estetics rule as the other branches; here it follows GPS rather
                            // than heading the chain.
                            if (this.json.isEsteticsConfirmation == null || !this.json.isEsteticsConfirmation)
                                return "prompt";
                            else if (this.json.esteticsConfirmationValue != null){
                                if (this.json.esteticsConfirmationValue.equals("NUEVO"))
                                    return "NUEVO";
                                else if (this.json.esteticsConfirmationValue.equals("USADO"))
                                    return "USADO";
                                else
                                    return "ROTO";
                            }
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_ESTETICS", R.id.estetics_test_tag);
            previous.setNext(unit); //Set estetics as next of GPS
            this.testMap.put("TEST_UNIT_ESTETICS", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_VIBRATION"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_VIBRATION")){
                        // There is no sensor-based path here. With a vibrator only the user
                        // confirmation decides, and a confirmed null value counts as "KO".
                        if (this.json.hasVibrator){
                            if (this.json.isVibratingConfirmation == null || !this.json.isVibratingConfirmation)
                                return "prompt";
                            else {
                                if (this.json.isVibratingConfirmationValue != null && this.json.isVibratingConfirmationValue)
                                    return "OK";
                                else
                                    return "KO";
                            }
                        }else
                                return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_VIBRATION", R.id.vibration_test_tag);
            previous.setNext(unit); //Set vibration as next of estetics
            this.testMap.put("TEST_UNIT_VIBRATION", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_SPEAKER"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_SPEAKER")){
                            // No speeakerActive fallback on this platform: a present speaker stays
                            // at "prompt" until confirmed, and a confirmed null value is "KO".
                            if (this.json.speeakerPresent){
                                if (this.json.isSpeakerConfirmation == null || !this.json.isSpeakerConfirmation)
                                    return "prompt";
                                else {
                                    if (this.json.isSpeakerConfirmationValue != null && this.json.isSpeakerConfirmationValue)
                                        return "OK";
                                    else
                                        return "KO";
                                }
                            }else
                                return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_SPEAKER", R.id.speaker_test_tag);
            previous.setNext(unit); //Set speaker as next of vibration
            this.testMap.put("TEST_UNIT_SPEAKER", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_FLASH"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_FLASH")){
                        // Flash is judged only when both flash and back camera are present;
                        // otherwise "NA" is returned before any confirmation is read.
                        if (this.json.flashPresent && this.json.backPresent){
                                if(this.json.isFlashConfirmation == null || !this.json.isFlashConfirmation)
                                    return "prompt";
                                else {
                                    if (this.json.isFlashConfirmationValue != null && this.json.isFlashConfirmationValue)
                                        return "OK";
                                    else
                                        return "KO";
                                }
                        }else
                            return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_FLASH", R.id.flash_test_tag);
            previous.setNext(unit); //Set flash as next of speaker
            this.testMap.put("TEST_UNIT_FLASH", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_SCREEN"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_SCREEN")){
                        if (this.json.testExecuted != null && this.json.testExecuted){
                                if(this.json.testResult)
                                    return "OK";
                                else
                                    return "KO";
                        }
                        return "NA";
                    }
                    else if (resourceName.equals("TEST_UNIT_TOUCHSCREEN")){
                        boolean touchOK = true;
                        if (this.json.test3 != null)
                            touchOK = this.json.test3 != 0;
                        if (this.json.testExecuted != null && this.json.testExecuted && touchOK)
                            return "OK";
                        else
                            return "KO";
                    }

                    return null;
                }
            };
            // This unit is registered under both SCREEN and TOUCHSCREEN, so a lookup by either
            // name reaches the same object.
            unit.addResourceId("TEST_UNIT_SCREEN", R.id.screen_test_tag);
            unit.addResourceId("TEST_UNIT_TOUCHSCREEN", R.id.touchscreen_test_tag);
            previous.setNext(unit); //Set screen as next of flash
            this.testMap.put("TEST_UNIT_SCREEN", unit);
            this.testMap.put("TEST_UNIT_TOUCHSCREEN", unit);

            previous = unit;
            unit = new TestUnit("TEST_UNIT_KEYS"){
                @Override
                public String getResult(String resourceName) {
                    if(resourceName.equals("TEST_UNIT_KEYS")){
                        // Unlike the iOS keys unit, this is a single expression; any false key
                        // flag gives "KO".
                        return ((this.json.power_button && this.json.volume_up && this.json.volume_down)?"OK":"KO");
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_KEYS", R.id.hardkeys_test_tag);
            previous.setNext(unit); //Set keys as next of screen
            this.testMap.put("TEST_UNIT_KEYS", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_WIFI"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_WIFI")){
                        // wifi false gives "NA", and a disabled radio gives lowercase "enable".
                        // While scanning is true nothing is decided and null is returned; after
                        // the scan, ok picks the result.
                        if (!this.json.wifi)
                            return "NA";
                        else{
                            if (!this.json.enabled)
                                return "enable";
                            else{
                                if (!this.json.scanning)
                                    return (this.json.ok)?"OK":"KO";
                            }
                        }
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_WIFI", R.id.wifi_test_tag);
            previous.setNext(unit); //Set wifi as next of keys
            this.testMap.put("TEST_UNIT_WIFI", unit);


            previous = unit;
            unit =  new TestUnit("TEST_UNIT_MAGNETIC"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_MAGNETIC")){
                        // check if the device has both sensors or has not
                        if (!this.json.accelerometer || !this.json.magnetometer)
                            return "NA";
                        else{
                            if (this.json.resultmagnetic != null){
                                // resultmagnetic is compared to the exact lowercase "ko"; any
                                // other non-null text gives "OK", and a null value falls through
                                // to null.
                                return this.json.resultmagnetic.equals("ko") ? "KO" : "OK";
                            }

                        }
                    }else if (resourceName.equals("TEST_UNIT_ACCELEROMETER")){
                        // The accelerometer name needs only the accelerometer flag; this unit
                        // never reports "KO" for it.
                        if (this.json.accelerometer){
                            return "OK";
                        }else
                            return "NA";
                    }

                    return null;
                }
            };
            // Two names on one unit, both stored in testMap, so each is counted once by the name
            // sets in the counters.
            unit.addResourceId("TEST_UNIT_MAGNETIC", R.id.magnetic_test_tag);
            unit.addResourceId("TEST_UNIT_ACCELEROMETER", R.id.accelarometer_test_tag);
            previous.setNext(unit); //Set magnetic as next of wifi
            this.testMap.put("TEST_UNIT_MAGNETIC", unit);
            this.testMap.put("TEST_UNIT_ACCELEROMETER", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_PROXIMITY"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_PROXIMITY")){
                        if (this.json.present){
                            if(this.json.working)
                                return "OK";
                            return "KO";
                        }else
                            return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_PROXIMITY", R.id.proximity_test_tag);
            previous.setNext(unit); //Set proximity as next of magnetic
            this.testMap.put("TEST_UNIT_PROXIMITY", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_LIGHT"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_LIGHT")){
                        if (this.json.present){
                            if(this.json.working)
                                return "OK";
                            return "KO";
                        }else
                            return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_LIGHT", R.id.light_test_tag);
            previous.setNext(unit); //Set light as next of proximity
            this.testMap.put("TEST_UNIT_LIGHT", unit);

            previous = unit;
            unit =  new TestUnit("TEST_UNIT_BLUETOOTH"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_BLUETOOTH")){
                        if (this.json.bluetooth){
                            // Any failing condition gives "KO". For example, enabled, started and
                            // enabled_state all true but started_state 0 gives "KO", while
                            // started_state 1 gives "OK". No bluetooth gives "NA".
                            if (!this.json.enabled || !this.json.started || !this.json.enabled_state || this.json.started_state <= 0)
                                return "KO";
                        }else
                            return "NA";
                            return "OK";

                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_BLUETOOTH", R.id.bluetooth_test_tag);
            previous.setNext(unit); //Set bluetooth as next of light
            this.testMap.put("TEST_UNIT_BLUETOOTH", unit);


            previous = unit;
            unit =  new TestUnit("TEST_UNIT_MIC"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_MIC")){
                        // An absent mic gives "NA". A present but unchecked mic falls through to
                        // null, and once checked, working decides.
                        if(!this.json.present)
                            return "NA";
                        else{
                            if (this.json.checked){
                                if (this.json.working)
                                    return "OK";
                                else
                                    return "KO";
                            }

                        }
                        }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_MIC", R.id.mic_test_tag);
            previous.setNext(unit); //Set Mic as next of bluetooth
            this.testMap.put("TEST_UNIT_MIC", unit);

            previous = unit;
            unit = new TestUnit("TEST_UNIT_TELEPHONY") {
                @Override
                public String getResult(String resourceName) {
                    if(resourceName.equals("TEST_UNIT_TELEPHONY")) {
                        // phone true gives "OK", otherwise "NA"; there is no "KO" outcome.
                        if(this.json.phone)
                            return "OK";
                        return "NA";
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_TELEPHONY", R.id.telephony_test_tag);
            previous.setNext(unit); //Set telephony as next of mic
            this.testMap.put("TEST_UNIT_TELEPHONY", unit);

            previous = unit;
            unit = new TestUnit("TEST_UNIT_BCAMERA"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_BCAMERA")){
                        // The early "NA" return keeps validBTaken from being read for devices
                        // without a back camera; present but not executed returns null.
                        if (!this.json.backPresent)
                            return "NA";
                        if(this.json.testExecuted)
                            return ((this.json.validBTaken)? "OK" : "KO");
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_BCAMERA", R.id.bcamera_test_tag);
            previous.setNext(unit); //Set BCamera as next of telephony
            this.testMap.put("TEST_UNIT_BCAMERA", unit);

            previous = unit;
            unit = new TestUnit("TEST_UNIT_FCAMERA"){
                @Override
                public String getResult(String resourceName){
                    if (resourceName.equals("TEST_UNIT_FCAMERA")){
                        // Present but not executed skips the inner block and returns null, leaving
                        // the front camera undecided.
                        if (!this.json.frontPresent)// check if the device has the camera or not
                            return "NA";
                        if(this.json.testExecuted) {
                            return ((this.json.validFTaken)? "OK" : "KO");
                        }
                    }
                    return null;
                }
            };
            unit.addResourceId("TEST_UNIT_FCAMERA", R.id.fcamera_test_tag);
            previous.setNext(unit); //Set FCamera as next of BCamera
            this.testMap.put("TEST_UNIT_FCAMERA", unit);

            // The default chain gains ACCESSORIES only from "1.1-R085"; below it the chain ends at
            // FCAMERA.
            if(version.substring(version.lastIndexOf("/")+1).compareTo("1.1-R085") >= 0 ) {
                previous = unit;
                unit = new TestUnit("TEST_UNIT_ACCESSORIES"){
                    @Override
                    public String getResult(String resourceName){
                        if (resourceName.equals("TEST_UNIT_ACCESSORIES")){
                            if (this.json.isAccessoriesConfirmation != null && this.json.isAccessoriesConfirmation){

                                // Same two value sets as the STDUSB unit, but five -1 values give
                                // "OK" here, since there is no "NA" case. The nested ifs reach
                                // "KO" only when all five values are in {0,-1}, checked in a
                                // different order with the same outcome.
                                if ((this.json.accessoriesConfirmationChargerValue == 1 || this.json.accessoriesConfirmationChargerValue == -1 ) &&
                                        (this.json.accessoriesConfirmationChargeCableValue == 1 || this.json.accessoriesConfirmationChargeCableValue == -1) &&
                                        (this.json.accessoriesConfirmationNeedleValue == 1 || this.json.accessoriesConfirmationNeedleValue == -1) &&
                                        (this.json.accessoriesConfirmationHeadphonesValue == 1 || this.json.accessoriesConfirmationHeadphonesValue == -1) &&
                                        (this.json.accessoriesConfirmationBagValue == 1 || this.json.accessoriesConfirmationBagValue == -1))
                                {
                                    return "OK";
                                }

                                // KO only when every value is 0 or -1
                                if (this.json.accessoriesConfirmationChargerValue == 0 || this.json.accessoriesConfirmationChargerValue == -1)
                                    if (this.json.accessoriesConfirmationChargeCableValue == 0 || this.json.accessoriesConfirmationChargeCableValue == -1)
                                        if (this.json.accessoriesConfirmationNeedleValue == 0 || this.json.accessoriesConfirmationNeedleValue == -1)
                                            if (this.json.accessoriesConfirmationBagValue == 0 || this.json.accessoriesConfirmationBagValue == -1)
                                                if (this.json.accessoriesConfirmationHeadphonesValue == 0 || this.json.accessoriesConfirmationHeadphonesValue == -1)
                                                {
                                                    return "KO";

                                                }
                                // Reached by mixes that are neither all favourable nor all
                                // unfavourable, such as charger 1 with cable 0.
                                return "OK";
                            }else {
                                return "prompt";
                            }
                        }
                        return null;
                    }
                };
                unit.addResourceId("TEST_UNIT_ACCESSORIES", R.id.accessories_test_tag);
                previous.setNext(unit); //Set Accessories as next of FCamera
                this.testMap.put("TEST_UNIT_ACCESSORIES", unit);
            }
        }
    }



    /**
     * Devices with a null MAC are ignored. On a repeat MAC the new object replaces the old one,
     * but it first inherits the old model and manufacturer when those are non-null, overwriting
     * whatever the new object carried. Example: an old entry with a model and a new one without
     * keeps the old model.
     */
    public void addDevice(TestingDevice device){
        if(device.getMac() != null) {
            Log.i("addDevice", device.getMac());
            // Hashing keeps the key format shared with setSource, which hashes the selected
            // address the same way.
            String mac = Utils.md5(device.getMac());
            if (list.containsKey(mac)) {
                TestingDevice source = list.get(mac);
                if (source.getModel() != null)
                    device.setModel(source.getModel());
                if (source.getManufacturer() != null)
                    device.setManufacturer(source.getManufacturer());
            }
            // put runs whether or not an entry existed, so the newest object always ends up stored
            // under the key.
            this.list.put(mac, device);
        }
    }

    public void reset(){
        // Clears the device map, source, code and pin; the test chain and testMap survive, so
        // getTest() still returns the previous chain.
        Log.i("MDeviceList", "reset()");
        this.sourceSelected = null;
        this.code = null;
        this.pin = null;
        this.list.clear();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrent_idevice_tag(int current_idevice_tag) {
        this.current_idevice_tag = current_idevice_tag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProceedGrading(boolean proceedGrading) {
        this.proceedGrading = proceedGrading;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    // Set Source TestingDevice
    public void setSource(String selectedAddress){
        // The address must match the MAC given to addDevice exactly, since both are passed through
        // Utils.md5; an unknown address sets the source to null.
        Log.i("MDeviceList", "setSource: " + selectedAddress);
        this.sourceSelected = list.get(Utils.md5(selectedAddress));
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Head of the chain from the last buildTestSequence, or null before the first call; walk
     * onward through each unit's next link.
     */
    public TestUnit getTest() {
        return test;
    }

    /**
     * Returns the live map rather than a copy; buildTestSequence clears and refills this same
     * object.
     */
    public Map<String, TestUnit> getTestMap() {
     return testMap;
    }

    /**
     * Counts distinct resource names across all units. With the default branch below R085 it gives
     * 21: DIAG's three names, SCREEN and TOUCHSCREEN, MAGNETIC and ACCELEROMETER, and one name
     * each for the other 14 units. The STDUSB chain at R088 or later gives 11.
     */
    public int getTotalTests() {
        HashSet<String> added = new HashSet<>();
        int total = 0;
        Iterator<TestUnit> it = this.testMap.values().iterator();
        while(it.hasNext()){
            TestUnit unit = it.next();
            Iterator<String> i = unit.getResourceIds().keySet().iterator();
            // Walking each unit's own names, not the map keys, is what brings in names such as
            // TEST_UNIT_ACCOUNTS that are never used as keys.
            while(i.hasNext()){
                String resourceName = i.next();
                if(added.contains(resourceName))
                    continue;
                added.add(resourceName);
                total++;
            }
        }
        return total;
    }

    /**
     * Replaces only the head; testMap is not updated, so lookups by name still reach the units
     * from the last build.
     */
    public void setTest(TestUnit test) {
        this.test = test;
    }


    /**
     * Stores the given map itself. The next buildTestSequence clears it in place, so the caller's
     * map is emptied and refilled.
     */
    public void setTestMap(Map<String, TestUnit> testMap) {
        this.testMap = testMap;
    }

    /**
     * Head of the chain; set by buildTestSequence or setTest and read by getTest.
     */
    private TestUnit test;
    /**
     * Resource name to unit; one unit may appear under several names, which the counters handle
     * with their name sets.
     */
    private Map<String, TestUnit> testMap = new HashMap<>();

}
