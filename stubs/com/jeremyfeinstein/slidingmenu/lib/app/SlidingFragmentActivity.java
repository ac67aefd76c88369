/* Stand-in for SlidingMenu's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app, not served): an
 * ActionBarSherlock SherlockFragmentActivity whose real content view is a SlidingMenu. setContentView puts the
 * activity's own content into the SlidingMenu's content frame, setBehindContentView sets its menu, and findViewById
 * falls back to the menu. Written from the app's callers (Template, DrawerNavigation, Navigation, units). */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	// True once the SlidingMenu is the activity's content view
	private boolean slidingMenuAttached = false;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated against the SlidingMenu (a FrameLayout) so the layout's own root parameters are kept
		View view = getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false);
		setContentView(view, view.getLayoutParams());
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		SlidingMenu menu = getSlidingMenu();
		menu.setContent(view, params);
		if (!slidingMenuAttached) {
			slidingMenuAttached = true;
			// Goes through ActionBarSherlock, so the action bar keeps working
			super.setContentView(menu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Optional here; SlidingMenu's activity throws in onPostCreate when it was never called.
	 */
	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		if (view == null && slidingMenu != null) {
			// The menu, also before the SlidingMenu is the content view
			view = slidingMenu.findViewById(id);
		}
		return view;
	}

	/** Shows the menu when the content shows, and the other way round. */
	public void toggle() {
		getSlidingMenu().toggle();
	}
}
