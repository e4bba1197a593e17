/*
 * Holds the text and icon for one navigation drawer entry; both can be replaced after
 * construction.
 */
package com.quameto.android.pos.ui;

import android.graphics.drawable.Drawable;

public class DrawerItem {
    private Drawable mDrawable;
    private String mText;

    public DrawerItem(String text, Drawable drawable) {
        mText = text;
        mDrawable = drawable;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getText() {
        return mText;
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public void setText(String text) {
        mText = text;
    }
}
