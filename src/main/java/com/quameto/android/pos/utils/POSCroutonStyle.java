/*
 * Three shared Crouton styles, built once when the class is loaded and differing only in
 * background colour; the private constructor keeps the class from being instantiated.
 */
package com.quameto.android.pos.utils;

import com.quameto.android.pos.R;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Crouton styles of the app, one colour per level.
 */
public final class POSCroutonStyle {

    /**
     * Crouton's setBackgroundColor takes a colour resource id, not an ARGB value, so R.color ids
     * are passed here directly.
     */
    public static final Style ALERT = new Style.Builder().setBackgroundColor(R.color.error).build();
    public static final Style CONFIRM = new Style.Builder().setBackgroundColor(R.color.CP_Green).build();
    public static final Style INFO = new Style.Builder().setBackgroundColor(R.color.CP_Blue).build();

    private POSCroutonStyle() {
    }
}
