/*
 * Builds a swipeable help pager. onCreate inflates the layout, attaches an adapter that creates
 * one HelpFragment per layout id in sFragmentsId, sets a depth transformer, and ties a line
 * indicator to the pager for its colours and sizes. The back button closes the screen.
 */
package com.quameto.android.pos.activity;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quameto.android.pos.R;
import com.quameto.android.pos.fragment.HelpFragment;
import com.quameto.android.pos.transformer.DepthPageTransformer;
import com.viewpagerindicator.LinePageIndicator;

/**
 * Explains how the customer uses the download code and PIN. Opened from GenerateCodeActivity.
 */
public class HelpCodeActivity extends FragmentActivity {

	/**
	 * Each layout id is one page, and getCount follows this array's length, so adding an id adds a
	 * page.
	 */
	private static final int[] sFragmentsId = { R.layout.fragment_code_help_1 };
	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private LinePageIndicator mPagerIndicator;

	public void onBackClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_code);

		mPager = (ViewPager) findViewById(R.id.help_code_pager);
		mPagerAdapter = new HelpCodePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// The true argument makes the ViewPager draw pages in reverse order, as its transformer
		// API defines.
		mPager.setPageTransformer(true, new DepthPageTransformer());

		mPagerIndicator = (LinePageIndicator) findViewById(R.id.help_code_pager_indicator);
		// The indicator reads its page count and position from the pager, so it has to be bound
		// after the adapter is set.
		mPagerIndicator.setViewPager(mPager);
		mPagerIndicator.setLineWidth(24f);
		mPagerIndicator.setSelectedColor(ContextCompat.getColor(this, R.color.title_text));
		mPagerIndicator.setUnselectedColor(ContextCompat.getColor(this, R.color.label_text));
		mPagerIndicator.setStrokeWidth(8);

		// Called inside onCreate so the fade animations apply to the transition that opens this
		// screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private class HelpCodePagerAdapter extends FragmentStatePagerAdapter {

		public HelpCodePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return sFragmentsId.length;
		}

		@Override
		public Fragment getItem(int i) {
			// A new fragment is created on each call, and FragmentStatePagerAdapter calls this
			// only for a page that has no saved fragment.
			HelpFragment helpFragment = new HelpFragment();
			helpFragment.setContentId(sFragmentsId[i]);
			return helpFragment;
		}
	}
}
