/*
 * A TextView that shows an integer through a format string and animates changes to it.
 * ObjectAnimator drives the "value" property through setValue, which reformats the text on each
 * frame. animateTo shortens the animation when calls arrive quickly, capped at 300 ms. done
 * cancels the animation and resets the defaults.
 */
package com.quameto.android.pos.ui;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class AnimatedNumberTextView extends TextView {
    private static final TimeInterpolator sInterpolator = new AccelerateDecelerateInterpolator();

    private ObjectAnimator animator;
    private int animationDuration;
    private long lastAnimateToTimestamp;

    private String format;

    /**
     * Last value written by setValue; the animator reads and writes it as the "value" property.
     */
    private int currentValue;

    public AnimatedNumberTextView(Context context) {
        super(context);
        init();
    }

    public AnimatedNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatedNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        init();
    }

    private void init() {
        //Default value
        currentValue = 0;
        format = "%d";
        animationDuration = 300; //milliseconds
        lastAnimateToTimestamp = 0; //never happened
    }

    public void animateTo(int newValue) {
        //ignore same value
        if (currentValue == newValue) {
            return;
        }

        long currentTS = System.currentTimeMillis();
        if (lastAnimateToTimestamp > 0) {
            long delta = currentTS - lastAnimateToTimestamp;
            // Averages the previous duration with the time since the last call. For example, 300
            // ms and a 100 ms gap give (300+100)/2 = 200. The division is long division, so
            // Math.ceil does not round up an odd sum.
            animationDuration = (int) Math.min(300, Math.ceil((animationDuration + delta) / 2));
        }
        lastAnimateToTimestamp = currentTS;

        if (animator == null) {
            // Only an end value is given, so the animation starts from getValue, the number
            // currently shown.
            animator = ObjectAnimator.ofInt(this, "value", newValue);
            animator.setDuration(animationDuration);
            animator.setInterpolator(sInterpolator);
        } else {
            // Cancels the running animation so the restart begins from the intermediate value
            // reached so far.
            animator.cancel();
            animator.setDuration(animationDuration);
            animator.setIntValues(newValue);
        }
        animator.start();
    }

    /**
     * Resets the value to 0 and the format to "%d", but leaves the displayed text unchanged until
     * the next setValue.
     */
    public void done() {
        if (animator != null) {
            animator.cancel();
        }
        init();
    }

    public int getValue() {

        return currentValue;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setValue(int value) {
        currentValue = value;
        // The format must accept a single int argument, or String.format throws.
        super.setText(String.format(format, currentValue));
    }

}
