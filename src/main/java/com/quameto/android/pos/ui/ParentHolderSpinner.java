/*
 * An AppCompatSpinner that also carries a string parentId, so code handling spinner events can
 * tell which parent the spinner belongs to. Every constructor only passes its arguments to the
 * superclass.
 */
package com.quameto.android.pos.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class ParentHolderSpinner extends AppCompatSpinner {

    /**
     * Only stored and returned; null until setParentId is called.
     */
    private String parentId;
    public ParentHolderSpinner(Context context) {
        super(context);
    }

    public ParentHolderSpinner(Context context, int mode) {
        super(context, mode);
    }

    public ParentHolderSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentHolderSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ParentHolderSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public ParentHolderSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
