package com.quameto.android.pos.transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Position 0 is the centred page. Pages to the right stay in place, fading and shrinking, while
 * the left page slides away normally.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) { // [-Infinity,-1)

            // the page is off-screen to the left
            page.setAlpha(0);
        } else if (position <= 0) { // [-1,0]

            // page should be visible if in viewport
            page.setAlpha(1);

            // Counteract the default slide transition
            page.setTranslationX(0f);

            // Reset the scale to full size
            page.setScaleX(1);
            page.setScaleY(1);
        } else if (position <= 1) {// (0,1]

            // Fade the page out.
            page.setAlpha(1 - position);

            // Counteract the default slide transition
            page.setTranslationX(pageWidth * -position);

            // scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else { //(1,+Infinity)
            page.setAlpha(0);
        }
    }

}
