package com.quameto.android.pos.utils;

import java.util.Locale;

/**
 * Facts about the phone the app runs on.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Language of the phone as a two-letter code, for example "en".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
