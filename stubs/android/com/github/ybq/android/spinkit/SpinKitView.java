// Stand-in for Android-SpinKit's SpinKitView (com.github.ybq.android.spinkit.SpinKitView), which no
// registry serves: the app only places it in layouts and shows or hides it, so it is a plain
// indeterminate ProgressBar (the platform spinner instead of SpinKit's animated shapes).
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
