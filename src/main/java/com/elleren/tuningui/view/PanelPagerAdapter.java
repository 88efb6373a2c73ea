/*
 * Feeds a ViewPager one fragment per UiPage and supplies each page's icon to a pager indicator.
 * Every instantiated fragment's tag is stored by position, so later code can find the live
 * fragment for a page through the FragmentManager. Calling setPanels swaps the page list: it
 * removes the old fragments right away, clears the tag map, and makes the pager rebuild every
 * page.
 */
package com.elleren.tuningui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.elleren.log.DebugLog;
import com.elleren.tuningui.curve.BaseTuningFragment;
import com.elleren.tuningui.pages.UiPage;
import com.elleren.widget.pagerindicator.DrawableAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelPagerAdapter extends FragmentPagerAdapter implements DrawableAdapter {

	private static final String TAG = "com.elleren.tuningui.view.n";
	/**
	 * Stays null until setPanels is first called; until then getCount reports zero pages.
	 */
	private List<UiPage> panels;
	/**
	 * Maps a page position to the tag the FragmentManager gave that page's fragment; it is filled
	 * in instantiateItem and cleared in setPanels.
	 */
	private final Map<Integer, String> itemTags;
	private ViewPager.OnPageChangeListener pageChangeListener;
	/**
	 * Holds the page 0 fragment once it exists and a listener is set, so it can be returned
	 * without a tag lookup.
	 */
	private Fragment primaryFragment;
	private final FragmentManager fragmentManager;

	public PanelPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		itemTags = new HashMap<>();
	}

	@Override
	public Fragment getItem(int position) {
		DebugLog.debug("getItem() position: " + position);
		BaseTuningFragment fragment = panels.get(position).createFragment();
		DebugLog.debug("...panel " + panels.get(position).toString());
		return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		DebugLog.debug("instantiateItem() position: " + position);
		Object item = super.instantiateItem(container, position);
		Fragment panel = (Fragment) item;
		String newTag = panel.getTag();
		DebugLog.debug("... tag is: " + newTag + " " + item.toString());
		// Remember the fragment's tag so it can be looked up by position
		itemTags.put(position, newTag);

		// Page 0 never produces a selection event on its own when first shown, so the listener is
		// told directly that page 0 is selected.
		if (position == 0 && pageChangeListener != null) {
			this.primaryFragment = panel;
			pageChangeListener.onPageSelected(0);
		}

		return item;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "temptitle";
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE (-2) for every object makes each notifyDataSetChanged destroy
		// all current pages and build them again through getItem.
		Log.d(TAG, "getItemPosition(), always returning POSITION_NONE ");
		Log.d(TAG, "... tag is: " + ((Fragment) object).getTag() + " " + object.toString());
		// POSITION_NONE
		return -2;
	}

	@Override
	public int getCount() {
		if (panels != null) {
			return panels.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns null when no tag has been recorded for the position or when the FragmentManager no
	 * longer has a fragment with that tag.
	 */
	Fragment getExistingFragment(int position) {
		Fragment fragment = null;
		if (position == 0 && primaryFragment != null) {
			fragment = primaryFragment;
			return fragment;
		}
		// Any lookup of a page other than 0 drops the cached page 0 fragment, so later page 0
		// lookups go through the tag map.
		this.primaryFragment = null;
		String tag = itemTags.get(position);
		if (tag == null)
			return fragment;

		fragment = fragmentManager.findFragmentByTag(tag);
		return fragment;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}

	public void setPanels(List<UiPage> panels) {
		Log.d(TAG, "setPanels() called with " + panels.size() + " panels");
		// Remove the fragments of the previous panels
		for (int i = 0; i < getCount(); i++) {
			// getCount still reports the old list's size at this point, so the loop covers exactly
			// the positions of the outgoing pages.
			String tag = itemTags.get(i);
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(fragment);
				// commitNow removes the fragment at once, before the new list and the rebuild, so
				// an old fragment cannot linger under a tag that a new page reuses.
				transaction.commitNow();
			}
		}
		this.panels = panels;
		itemTags.clear();
		Log.d(TAG, "notifyDataSetChanged()");
		super.notifyDataSetChanged();
	}

	@Override
	public Drawable createDrawable(int index, Context context) {
		// Delegates to the page itself; the index must be valid for the current list.
		return panels.get(index).createIcon(context);
	}
}
