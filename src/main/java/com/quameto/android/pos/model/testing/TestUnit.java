/*
 * Models one step of a device test run, which is turned into a command Message for the websocket
 * model and later holds the outcome reported for it. Each unit keeps a command name, a map from
 * names to integer resource ids, a link to a following unit so that units can be chained, and two
 * kinds of outcome: a plain result string and a structured UnitResult record. getCMD wraps the
 * command name and caller data into a Message tagged with a result id. setResult(UnitResult) then
 * stores the structured answer and marks the unit executed. Concrete subclasses supply
 * getResult(String), and the string constants at the end give shared labels for answers and test
 * kinds.
 */
package com.quameto.android.pos.model.testing;

import android.util.Log;

import com.quameto.android.pos.model.websocket.Message;
import com.quameto.android.pos.model.websocket.OperationResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract only because each concrete test must say how an id becomes a result string through
 * getResult(String); all other state and message building is shared here.
 */
public abstract class TestUnit {

    /**
     * Returns the text stored by setResult(String), which is null until that setter runs; it has
     * no link to the abstract getResult(String) overload.
     */
    public String getResult() {
        return result;
    }

    /**
     * Which overload is picked matters: a UnitResult argument stores the structured outcome and
     * sets executed to true, while setResult(String) only stores text. A null UnitResult still
     * marks the unit executed.
     */
    public void setResult(UnitResult json) {
        this.executed = true;
        this.json = json;
    }

    /**
     * Stores only the text result and leaves executed unchanged, so a unit given nothing but a
     * string still reports isExecuted() false unless setExecuted is called.
     */
    public void setResult(String result) {
        this.result = result;
    }

    private String result;
    private String[] tags;
    /**
     * Starts false and becomes true through setResult(UnitResult) or setExecuted(true);
     * setExecuted(false) is the only way to clear it again.
     */
    private boolean executed =false;

    /**
     * getCMD copies this into the message name, so changing it through setCmd changes what every
     * later message asks for.
     */
    private String cmd;
    /**
     * Keys are unique, so adding a name that is already present replaces its earlier id instead of
     * keeping both.
     */
    private Map<String,Integer> resourceId = new HashMap<>();
    /**
     * Link to the following unit, which lets units form a singly linked sequence; null marks the
     * end of the sequence or a unit that was never linked.
     */
    private TestUnit next;

    /**
     * The given name becomes cmd and nothing else is set, so resource ids start empty, next and
     * both results start null, and executed starts false.
     */
    public TestUnit(String name) {
        this.cmd = name;
    }

    /**
     * Duplicate names overwrite: addResourceId("x", 1) followed by addResourceId("x", 2) leaves
     * getResourceId("x") returning 2.
     */
    public void addResourceId(String name, int resource) {
        resourceId.put(name,resource);
    }

    /**
     * Builds a new Message on every call with type "COM", the current cmd as name, data as value,
     * class "TestManagement" and a fixed client string. It also attaches a new OperationResult
     * carrying resultId. Nothing is cached, so two calls with the same arguments give two separate
     * Message objects.
     */
    public Message getCMD(String data, long resultId) {
        Message msg = new Message();
        msg.setType("COM");
        msg.setName(this.cmd);
        msg.setValue(data);
        OperationResult result = new OperationResult();
        result.setId(resultId);
        msg.setResult(result);
        msg.setCl("TestManagement");
        msg.setClient("CAJITAclientV2");

        return msg;
    }

    /**
     * Each concrete unit turns an id into its result string; this base class neither calls it nor
     * stores what it returns.
     */
    public abstract String getResult(String id);

    public String getCmd() {
        return cmd;
    }

    /**
     * Protected so subclasses can read or fill it directly; it stays null until
     * setResult(UnitResult) or setJson assigns it.
     */
    protected UnitResult json;

    /**
     * Null until a structured result has been stored by one of the two setters.
     */
    public UnitResult getJson() {
        return json;
    }

    /**
     * Returns null for the last unit of a chain or for an unlinked unit, so a walk over units
     * should stop on null.
     */
    public TestUnit getNext() {
        return next;
    }

    /**
     * The name must have been added with addResourceId first: the Integer from the map is unboxed
     * to int, and for a missing name the lookup gives null, which throws NullPointerException
     * instead of returning a default.
     */
    public int getResourceId(String name) {
        return resourceId.get(name);
    }

    /**
     * Returns the live map, not a copy, so any put or remove made through it changes this unit's
     * ids directly.
     */
    public Map<String, Integer> getResourceIds() {
        return resourceId;
    }

    public boolean isExecuted() {
        return executed;
    }


    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    /**
     * This is the only way to set the flag back to false, and it does not touch json or the text
     * result.
     */
    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    /**
     * Unlike setResult(UnitResult), this replaces json without marking the unit executed.
     */
    public void setJson(UnitResult json) {
        this.json = json;
    }

    /**
     * Replaces any earlier link; passing null detaches the following units from this one.
     */
    public void setNext(TestUnit next) {
        this.next = next;
    }


    /**
     * Mutable record of everything a test can report, with public fields and matching accessors.
     * It is an inner, non-static class, so creating one needs an enclosing TestUnit, as in
     * unit.new UnitResult(). Most fields are boxed types left null until set, so null means not
     * reported; some fields start with explicit defaults instead.
     */
    public class UnitResult {
        /**
         * Boxed Boolean and Integer fields start null, so unboxing one in a condition such as if
         * (working) throws NullPointerException until a value has been set.
         */
        public String update_time;
        public String battery_cycles;
        public String find_my_phone;
        public String accounts;
        public String design_cap;
        public String total_operating_time;
        public Integer test3;
        public String full_available;
        public Boolean power_button;
        public String activation_status;
        public Integer sat;
        public Boolean testExecuted;
        public Boolean testResult;
        public String manufacture_date;
        public Boolean checked;
        public Integer batery;
        public Integer started_state;
        public Boolean enabled;
        public Boolean enabled_state;
        public Boolean present;
        public Boolean frontPresent;
        public Boolean validFTaken;
        public Boolean validBTaken;
        public Boolean ok;
        public Boolean started;
        public Boolean working;
        public Boolean volume_up;
        public Boolean volume_down;
        public Boolean scanning;
        public Boolean phone;
        public Boolean usb;
        public Boolean magnetometer;
        public Boolean bluetooth;
        public Boolean wifi;
        public String resultmagnetic;
        public Boolean accelerometer;

        // Vibration data

        public Boolean vibrationOn = false;

    /**
     * Starts false, so the speaker reads as absent until setSpeeakerPresent(true) is called.
     */
    public Boolean speeakerPresent = false;

    public Boolean speeakerActive = false;

         //   Flash data
        public Boolean flashPresent= true;
        public Boolean flashStarted = false;
        /**
         * Defaults to true, like flashPresent above, so an absent part has to be written
         * explicitly with setBackPresent(false) or setFlashPresent(false).
         */
        public Boolean backPresent= true;


        /**
         * The Confirmation flags in this block start false, and each paired Value field holds the
         * answer itself: a Boolean for vibrating, flash and speaker, and a String for estetics and
         * the user checks.
         */
        public Boolean isVibratingConfirmation = false;
        public Boolean isVibratingConfirmationValue = false;
        public Boolean isEsteticsConfirmation = false;
        public Boolean isAccessoriesConfirmation = false;
        public Boolean isFlashConfirmation = false;
        /**
         * Unlike the flags around it, this field has no initializer and starts null, as do
         * isSpeakerConfirmation and isSpeakerConfirmationValue below.
         */
        public Boolean isFlashConfirmationValue;
        public Boolean isUserWifiConfirmation = false;
        public Boolean isUserBluetoothConfirmation = false;
        public Boolean isUserMagneticConfirmation = false;
        public Boolean isUserVibrationConfirmation = false;
        public Boolean isUserKeysConfirmation = false;
        public Boolean isUserScreenConfirmation = false;
        public Boolean isUserSpeakerConfirmation = false;
        public Boolean isUserMicConfirmation = false;
        public Boolean isUserProximityConfirmation = false;
        public Boolean isSpeakerConfirmation;
        public Boolean isSpeakerConfirmationValue;
        public String userWifiConfirmationValue;
        public String userBluetoothConfirmationValue;
        public String userMagneticConfirmationValue;
        public String userVibrationConfirmationValue;
        public String userKeysConfirmationValue;
        public String userScreenConfirmationValue;
        public String userSpeakerConfirmationValue;
        public String userMicConfirmationValue;
        public String userProximityConfirmationValue;
        public String esteticsConfirmationValue;
        /**
         * The accessory values start at 1 rather than 0, and because they are primitive int they
         * can never be null.
         */
        public int accessoriesConfirmationChargerValue = 1;
        public int accessoriesConfirmationChargeCableValue = 1;
        public int accessoriesConfirmationNeedleValue = 1;
        public int accessoriesConfirmationHeadphonesValue = 1;
        public int accessoriesConfirmationBagValue = 1;


        /**
         * Accessors return the fields exactly as stored, with no defaulting, so any Boolean or
         * Integer getter may return null.
         */
        public Boolean getAccelerometer() {
            return accelerometer;
        }

        /**
         * Flags named with an is prefix are read through getters without that prefix, so
         * getAccessoriesConfirmation reads isAccessoriesConfirmation.
         */
        public Boolean getAccessoriesConfirmation() {
            return isAccessoriesConfirmation;
        }

        public int getAccessoriesConfirmationBagValue() {
            return accessoriesConfirmationBagValue;
        }

        public int getAccessoriesConfirmationChargeCableValue() {
            return accessoriesConfirmationChargeCableValue;
        }

        public int getAccessoriesConfirmationChargerValue() {
            return accessoriesConfirmationChargerValue;
        }

        public int getAccessoriesConfirmationHeadphonesValue() {
            return accessoriesConfirmationHeadphonesValue;
        }

        public int getAccessoriesConfirmationNeedleValue() {
            return accessoriesConfirmationNeedleValue;
        }

        public String getAccounts() {
            return accounts;
        }

        public String getActivation_status() {
            return activation_status;
        }

        public Boolean getBackPresent() {
            return backPresent;
        }

        public Integer getBatery() {
            return batery;
        }

        public String getBattery_cycles() {
            return battery_cycles;
        }

        public Boolean getBluetooth() {
            return bluetooth;
        }

        public Boolean getChecked() {
            return checked;
        }

        public String getDesign_cap() {
            return design_cap;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public Boolean getEnabled_state() {
            return enabled_state;
        }

        public Boolean getEsteticsConfirmation() {
            return isEsteticsConfirmation;
        }

        public String getEsteticsConfirmationValue() {
            return esteticsConfirmationValue;
        }

        public String getFind_my_phone() {
            return find_my_phone;
        }

        public Boolean getFlashConfirmation() {
            return isFlashConfirmation;
        }

        public Boolean getFlashConfirmationValue() {
            return isFlashConfirmationValue;
        }

        public Boolean getFlashPresent() {
            return flashPresent;
        }

        public Boolean getFrontPresent() {
            return frontPresent;
        }

        public String getFull_available() {
            return full_available;
        }

        /**
         * hasVibrator is declared at the end of this class and starts true, so this returns true
         * until setHasVibrator changes it.
         */
        public Boolean getHasVibrator() {
            return hasVibrator;
        }

        public Boolean getMagnetometer() {
            return magnetometer;
        }

        public String getManufacture_date() {
            return manufacture_date;
        }

        public Boolean getOk() {
            return ok;
        }

        public Boolean getPhone() {
            return phone;
        }

        public Boolean getPower_button() {
            return power_button;
        }

        public Boolean getPresent() {
            return present;
        }

        public String getResultmagnetic() {
            return resultmagnetic;
        }

        public Integer getSat() {
            return sat;
        }

        public Boolean getScanning() {
            return scanning;
        }

        /**
         * May return null, because isSpeakerConfirmation has no initializer and nothing in this
         * class sets it by default.
         */
        public Boolean getSpeakerConfirmation() {
            return isSpeakerConfirmation;
        }

        public Boolean getSpeakerConfirmationValue() {
            return isSpeakerConfirmationValue;
        }

        public Boolean getSpeeakerPresent() {
            return speeakerPresent;
        }

        public Boolean getStarted() {
            return started;
        }

        public Integer getStarted_state() {
            return started_state;
        }

        public Integer getTest3() {
            return test3;
        }

        public Boolean getTestExecuted() {
            return testExecuted;
        }

        public Boolean getTestResult() {
            return testResult;
        }

        public String getTotal_operating_time() {
            return total_operating_time;
        }

        public String getUpdate_time() {
            return update_time;
        }

        public Boolean getUsb() {
            return usb;
        }

        public Boolean getUserBluetoothConfirmation() {
            return isUserBluetoothConfirmation;
        }

        public String getUserBluetoothConfirmationValue() {
            return userBluetoothConfirmationValue;
        }

        public Boolean getUserKeysConfirmation() {
            return isUserKeysConfirmation;
        }

        public String getUserKeysConfirmationValue() {
            return userKeysConfirmationValue;
        }

        public Boolean getUserMagneticConfirmation() {
            return isUserMagneticConfirmation;
        }

        public String getUserMagneticConfirmationValue() {
            return userMagneticConfirmationValue;
        }

        public Boolean getUserMicConfirmation() {
            return isUserMicConfirmation;
        }

        public String getUserMicConfirmationValue() {
            return userMicConfirmationValue;
        }

        public Boolean getUserProximityConfirmation() {
            return isUserProximityConfirmation;
        }

        public String getUserProximityConfirmationValue() {
            return userProximityConfirmationValue;
        }

        public Boolean getUserScreenConfirmation() {
            return isUserScreenConfirmation;
        }

        public String getUserScreenConfirmationValue() {
            return userScreenConfirmationValue;
        }

        public Boolean getUserSpeakerConfirmation() {
            return isUserSpeakerConfirmation;
        }

        public String getUserSpeakerConfirmationValue() {
            return userSpeakerConfirmationValue;
        }

        public Boolean getUserVibrationConfirmation() {
            return isUserVibrationConfirmation;
        }

        public String getUserVibrationConfirmationValue() {
            return userVibrationConfirmationValue;
        }

        public Boolean getUserWifiConfirmation() {
            return isUserWifiConfirmation;
        }

        public String getUserWifiConfirmationValue() {
            return userWifiConfirmationValue;
        }

        public Boolean getValidBTaken() {
            return validBTaken;
        }

        public Boolean getValidFTaken() {
            return validFTaken;
        }

        public Boolean getVibratingConfirmation() {
            return isVibratingConfirmation;
        }

        public Boolean getVibratingConfirmationValue() {
            return isVibratingConfirmationValue;
        }

        public Boolean getVolume_down() {
            return volume_down;
        }

        public Boolean getVolume_up() {
            return volume_up;
        }

        public Boolean getWifi() {
            return wifi;
        }

        public Boolean getWorking() {
            return working;
        }

        /**
         * Setters store the argument as given, null included, with no checks. The is-prefixed
         * flags are assigned without this. because their names differ from the parameter names.
         */
        public void setAccelerometer(Boolean accelerometer) {
            this.accelerometer = accelerometer;
        }

        public void setAccessoriesConfirmation(Boolean accessoriesConfirmation) {
            isAccessoriesConfirmation = accessoriesConfirmation;
        }

        public void setAccessoriesConfirmationBagValue(int accessoriesConfirmationBagValue) {
            this.accessoriesConfirmationBagValue = accessoriesConfirmationBagValue;
        }

        public void setAccessoriesConfirmationChargeCableValue(int accessoriesConfirmationChargeCableValue) {
            this.accessoriesConfirmationChargeCableValue = accessoriesConfirmationChargeCableValue;
        }

        public void setAccessoriesConfirmationChargerValue(int accessoriesConfirmationChargerValue) {
            this.accessoriesConfirmationChargerValue = accessoriesConfirmationChargerValue;
        }

        public void setAccessoriesConfirmationHeadphonesValue(int accessoriesConfirmationHeadphonesValue) {
            this.accessoriesConfirmationHeadphonesValue = accessoriesConfirmationHeadphonesValue;
        }

        public void setAccessoriesConfirmationNeedleValue(int accessoriesConfirmationNeedleValue) {
            this.accessoriesConfirmationNeedleValue = accessoriesConfirmationNeedleValue;
        }

        public void setAccounts(String accounts) {
            this.accounts = accounts;
        }

        public void setActivation_status(String activation_status) {
            this.activation_status = activation_status;
        }

        public void setBackPresent(Boolean backPresent) {
            this.backPresent = backPresent;
        }

        public void setBatery(Integer batery) {
            this.batery = batery;
        }

        public void setBattery_cycles(String battery_cycles) {
            this.battery_cycles = battery_cycles;
        }

        public void setBluetooth(Boolean bluetooth) {
            this.bluetooth = bluetooth;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;

        }

        public void setDesign_cap(String design_cap) {
            this.design_cap = design_cap;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }

        public void setEnabled_state(Boolean enabled_state) {
            this.enabled_state = enabled_state;
        }

        /**
         * Writes a log line under the tag TestUnit before storing the value, and does so even when
         * the value is null or unchanged.
         */
        public void setEsteticsConfirmation(Boolean esteticsConfirmation) {
            Log.i("TestUnit", "SET esteticsConfirmation: " + esteticsConfirmation);
            isEsteticsConfirmation = esteticsConfirmation;
        }

        public void setEsteticsConfirmationValue(String esteticsConfirmationValue) {
            this.esteticsConfirmationValue = esteticsConfirmationValue;
        }

        public void setFind_my_phone(String find_my_phone) {
            this.find_my_phone = find_my_phone;
        }

        public void setFlashConfirmation(Boolean flashConfirmation) {
            isFlashConfirmation = flashConfirmation;
        }

        public void setFlashConfirmationValue(Boolean flashConfirmationValue) {
            isFlashConfirmationValue = flashConfirmationValue;
        }

        public void setFlashPresent(Boolean flashPresent) {
            this.flashPresent = flashPresent;
        }

        public void setFrontPresent(Boolean frontPresent) {
            this.frontPresent = frontPresent;
        }

        public void setFull_available(String full_available) {
            this.full_available = full_available;
        }

        public void setHasVibrator(Boolean hasVibrator) {
            this.hasVibrator = hasVibrator;
        }

        public void setMagnetometer(Boolean magnetometer) {
            this.magnetometer = magnetometer;
        }

        public void setManufacture_date(String manufacture_date) {
            this.manufacture_date = manufacture_date;
        }

        public void setOk(Boolean ok) {
            this.ok = ok;
        }

        public void setPhone(Boolean phone) {
            this.phone = phone;
        }

        public void setPower_button(Boolean power_button) {
            this.power_button = power_button;
        }

        public void setPresent(Boolean present) {
            this.present = present;
        }

        public void setResultmagnetic(String resultmagnetic) {
            this.resultmagnetic = resultmagnetic;
        }

        public void setSat(Integer sat) {
            this.sat = sat;
        }

        public void setScanning(Boolean scanning) {
            this.scanning = scanning;
        }

        public void setSpeakerConfirmation(Boolean speakerConfirmation) {
            isSpeakerConfirmation = speakerConfirmation;
        }

        public void setSpeakerConfirmationValue(Boolean speakerConfirmationValue) {
            isSpeakerConfirmationValue = speakerConfirmationValue;
        }

        public void setSpeeakerPresent(Boolean speeakerPresent) {
            this.speeakerPresent = speeakerPresent;
        }

        public void setStarted(Boolean started) {
            this.started = started;
        }

        public void setStarted_state(Integer started_state) {
            this.started_state = started_state;
        }

        public void setTest3(Integer test3) {
            this.test3 = test3;
        }

        public void setTestExecuted(Boolean testExecuted) {
            this.testExecuted = testExecuted;
        }

        public void setTestResult(Boolean testResult) {
            this.testResult = testResult;
        }

        public void setTotal_operating_time(String total_operating_time) {
            this.total_operating_time = total_operating_time;
        }

        public void setUpdate_time(String update_time) {
            this.update_time = update_time;
        }

        public void setUsb(Boolean usb) {
            this.usb = usb;
        }

        public void setUserBluetoothConfirmation(Boolean userBluetoothConfirmation) {
            isUserBluetoothConfirmation = userBluetoothConfirmation;
        }

        public void setUserBluetoothConfirmationValue(String userBluetoothConfirmationValue) {
            this.userBluetoothConfirmationValue = userBluetoothConfirmationValue;
        }

        public void setUserKeysConfirmation(Boolean userKeysConfirmation) {
            isUserKeysConfirmation = userKeysConfirmation;
        }

        public void setUserKeysConfirmationValue(String userKeysConfirmationValue) {
            this.userKeysConfirmationValue = userKeysConfirmationValue;
        }

        public void setUserMagneticConfirmation(Boolean userMagneticConfirmation) {
            isUserMagneticConfirmation = userMagneticConfirmation;
        }

        public void setUserMagneticConfirmationValue(String userMagneticConfirmationValue) {
            this.userMagneticConfirmationValue = userMagneticConfirmationValue;
        }

        public void setUserMicConfirmation(Boolean userMicConfirmation) {
            isUserMicConfirmation = userMicConfirmation;
        }

        public void setUserMicConfirmationValue(String userMicConfirmationValue) {
            this.userMicConfirmationValue = userMicConfirmationValue;
        }

        public void setUserProximityConfirmation(Boolean userProximityConfirmation) {
            isUserProximityConfirmation = userProximityConfirmation;
        }

        public void setUserProximityConfirmationValue(String userProximityConfirmationValue) {
            this.userProximityConfirmationValue = userProximityConfirmationValue;
        }

        public void setUserScreenConfirmation(Boolean userScreenConfirmation) {
            isUserScreenConfirmation = userScreenConfirmation;
        }

        public void setUserScreenConfirmationValue(String userScreenConfirmationValue) {
            this.userScreenConfirmationValue = userScreenConfirmationValue;
        }

        public void setUserSpeakerConfirmation(Boolean userSpeakerConfirmation) {
            isUserSpeakerConfirmation = userSpeakerConfirmation;
        }

        public void setUserSpeakerConfirmationValue(String userSpeakerConfirmationValue) {
            this.userSpeakerConfirmationValue = userSpeakerConfirmationValue;
        }

        public void setUserVibrationConfirmation(Boolean userVibrationConfirmation) {
            isUserVibrationConfirmation = userVibrationConfirmation;
        }

        public void setUserVibrationConfirmationValue(String userVibrationConfirmationValue) {
            this.userVibrationConfirmationValue = userVibrationConfirmationValue;
        }

        public void setUserWifiConfirmation(Boolean userWifiConfirmation) {
            isUserWifiConfirmation = userWifiConfirmation;
        }

        public void setUserWifiConfirmationValue(String userWifiConfirmationValue) {
            this.userWifiConfirmationValue = userWifiConfirmationValue;
        }

        public void setValidBTaken(Boolean validBTaken) {
            this.validBTaken = validBTaken;
        }

        public void setValidFTaken(Boolean validFTaken) {
            this.validFTaken = validFTaken;
        }

        public void setVibratingConfirmation(Boolean vibratingConfirmation) {
            // Logs under the tag TestingDevice rather than TestUnit, which setEsteticsConfirmation
            // uses, so a log filter on one tag misses the other.
            Log.i("TestingDevice","Write Conf: "+vibratingConfirmation);
            isVibratingConfirmation = vibratingConfirmation;
        }

        public void setVibratingConfirmationValue(Boolean vibratingConfirmationValue) {
            isVibratingConfirmationValue = vibratingConfirmationValue;
        }

        public void setVolume_down(Boolean volume_down) {
            this.volume_down = volume_down;
        }

        public void setVolume_up(Boolean volume_up) {
            this.volume_up = volume_up;
        }

        public void setWifi(Boolean wifi) {
            this.wifi = wifi;
        }

        public void setWorking(Boolean working) {
            this.working = working;
        }

        /**
         * Although declared last, this field is already true when the object is built, because
         * field initializers run in textual order before any constructor body, wherever the field
         * appears.
         */
        public Boolean hasVibrator = true;
    }

    /**
     * Three distinct short answer codes held as plain String constants, so they must be compared
     * with equals rather than by reference.
     */
    public static final String USER_OK = "OK";
    public static final String USER_NA = "NA";
    public static final String USER_KO = "KO";


    /**
     * A second group of three distinct state labels; none of them matches any of the USER_
     * answers, so a value from one group never equals a value from the other.
     */
    public static final String ZELERIS_NUEVO = "NUEVO";
    public static final String ZELERIS_USADO = "USADO";
    public static final String ZELERIS_ROTO = "ROTO";


    /**
     * Each tag is TEST_UNIT_ followed by a test name, and all tags in this group differ from one
     * another.
     */
    public static final String TOUCHSCREEN_TAG = "TEST_UNIT_TOUCHSCREEN";
    public static final String GPS_TAG = "TEST_UNIT_GPS";
    public static final String WIFI_TAG = "TEST_UNIT_WIFI";
    public static final String BLUETOOTH_TAG = "TEST_UNIT_BLUETOOTH";
    public static final String BATTERY_TAG = "TEST_UNIT_BATTERY";
    public static final String ACTIVATION_TAG = "TEST_UNIT_ACTIVATION";
    public static final String ACCOUNTS_TAG = "TEST_UNIT_ACCOUNTS";
    public static final String DIAG_TAG = "TEST_UNIT_DIAG";
    public static final String IDIAG_TAG = "TEST_UNIT_IDIAG";
    public static final String ACCELEROMETER_TAG = "TEST_UNIT_ACCELEROMETER";
    public static final String TELEPHONY_TAG = "TEST_UNIT_TELEPHONY";
    public static final String USB_TAG = "TEST_UNIT_USB";
    public static final String VIBRATION_TAG = "TEST_UNIT_VIBRATION";
    public static final String MAGNETIC_TAG = "TEST_UNIT_MAGNETIC";
    public static final String FLASH_TAG = "TEST_UNIT_FLASH";
    public static final String SPEAKER_TAG = "TEST_UNIT_SPEAKER";
    public static final String LIGHT_TAG = "TEST_UNIT_LIGHT";
    public static final String PROXIMITY_TAG = "TEST_UNIT_PROXIMITY";
    public static final String FMI_TAG = "TEST_UNIT_FMI";
    public static final String BCAMERA_TAG = "TEST_UNIT_BCAMERA";
    public static final String FCAMERA_TAG = "TEST_UNIT_FCAMERA";
    public static final String MIC_TAG = "TEST_UNIT_MIC";
    public static final String SCREEN_TAG = "TEST_UNIT_SCREEN";
    public static final String KEYS_TAG = "TEST_UNIT_KEYS";
    public static final String ESTETICS_TAG = "TEST_UNIT_ESTETICS";
    public static final String ACCESSORIES_TAG = "TEST_UNIT_ACCESSORIES";


    /**
     * These user tags reuse the exact strings of the tags above. For example, USERWIFI_TAG and
     * WIFI_TAG are both TEST_UNIT_WIFI, so any lookup or comparison by tag text treats a user
     * check and the matching device check as the same key.
     */
    public static final String USERWIFI_TAG = "TEST_UNIT_WIFI";
    public static final String USERBLUETOOTH_TAG = "TEST_UNIT_BLUETOOTH";
    public static final String USERMAGNETIC_TAG = "TEST_UNIT_MAGNETIC";
    public static final String USERVIBRATION_TAG = "TEST_UNIT_VIBRATION";
    public static final String USERKEYS_TAG = "TEST_UNIT_KEYS";
    public static final String USERSCREEN_TAG = "TEST_UNIT_SCREEN";
    public static final String USERSPEAKER_TAG = "TEST_UNIT_SPEAKER";
    public static final String USERMIC_TAG = "TEST_UNIT_MIC";
    public static final String USERPROXIMITY_TAG = "TEST_UNIT_PROXIMITY";


}
