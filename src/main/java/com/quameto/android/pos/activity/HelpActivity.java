/*
 * Shows three help pages in a swipeable pager with a depth transition and a line indicator. Each
 * page is a new HelpFragment that inflates one layout from sFragmentsId. Both click handlers
 * simply close the screen.
 */
package com.quameto.android.pos.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quameto.android.pos.R;
import com.quameto.android.pos.fragment.HelpFragment;
import com.quameto.android.pos.transformer.DepthPageTransformer;
import com.melnykov.fab.FloatingActionButton;
import com.viewpagerindicator.LinePageIndicator;

import androidx.core.content.ContextCompat;

public class HelpActivity extends androidx.fragment.app.FragmentActivity {

	/**
	 * The order and count of the pages come from this array, so adding a layout here adds a page.
	 */
	private static final int[] sFragmentsId = { R.layout.fragment_help_1, R.layout.fragment_help_2, R.layout.fragment_help_3 };
	private FloatingActionButton mFloatingActionButton;
	private androidx.viewpager.widget.PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private LinePageIndicator mPagerIndicator;

	public void onBackClick(View v) {
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		mPager = (ViewPager) findViewById(R.id.help_pager);
		mPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// The first argument asks the pager to draw its pages in reverse order for the
		// transformer.
		mPager.setPageTransformer(true, new DepthPageTransformer());

		mPagerIndicator  = (LinePageIndicator) findViewById(R.id.help_pager_indicator);

		// The indicator has to be bound to the pager to follow swipes; its colors are read from
		// resources.
		mPagerIndicator.setViewPager(mPager);
		mPagerIndicator.setLineWidth(24f);
		mPagerIndicator.setSelectedColor(ContextCompat.getColor(this, R.color.title_text));
		mPagerIndicator.setUnselectedColor(ContextCompat.getColor(this, R.color.label_text));
		mPagerIndicator.setStrokeWidth(8);

		// Applies the fade animations to the opening of this screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void onHaveCodeAndPinClick(View v) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class HelpPagerAdapter extends FragmentStatePagerAdapter {

		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return sFragmentsId.length;
		}

		@Override
		public Fragment getItem(int i) {
			// A new fragment is built for each requested page. i ranges over 0 to getCount()-1.
			HelpFragment helpFragment = new HelpFragment();
			// The fragment is given the layout for its page; for example, page index 1 gets
			// fragment_help_2.
			helpFragment.setContentId(sFragmentsId[i]);
			return helpFragment;
		}
	}
}
