/*
 * Builds a sliding-drawer menu and a custom action bar for a SlidingFragmentActivity, on top of
 * the menu lists and fragment switching that Navigation provides. The constructor inflates the
 * action bar view, then iniNavigation installs the drawer, styles the action bar, wires the menu
 * icon, demo button, logo and list, and finally restores the last saved selection. A tap on a list
 * row posts setSelected, which saves the position, swaps the fragment through displayView and
 * highlights the row, and a second post 120 ms later closes the drawer. The static sm is shared by
 * every instance and must be set by initSliderMenu before setDemoMenuButton or isDemo runs.
 */
package nl.obbetix.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Picasso;

import nl.obbetix.adapters.SlidingAdapter;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.units.Unit;
import nl.obbetix.units.demo.UAFragShareSave;
import nl.obbetix.volvoniham.R;

public class DrawerNavigation extends Navigation {

	/**
	 * Reassigned by each initSliderMenu call; isDemo reads resources through it, so it must be set
	 * first.
	 */
	private static SlidingMenu sm = null;

	private SlidingAdapter adapter;
	private int smSelectedItem = 0;
	private Unit unit;
	private View actionbarView;
	private LinearLayout demo_menu_button_wrapper;
	private Button demo_menu_button;
	private TextView demo_menu_button_text;
	private ListView nav_drawer_list;

	/**
	 * The logo side length comes from these: ceil(sqrt(500 * 500)) = 500 pixels.
	 */
	private static final int LOGO_IMG_WIDTH = 500;
	private static final int LOGO_IMG_HEIGHT = 500;

	@SuppressLint("InflateParams")
	public DrawerNavigation(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it only gets attached as the action bar's custom view.
		actionbarView = inflater.inflate(R.layout.custom_actionbar_title, null);

		iniNavigation();
	}

	@SuppressLint("InflateParams")
	private void iniNavigation() {
		// Runs first because it sets sm, which setDemoMenuButton and setDrawerLogo (through
		// isDemo) depend on.
		initSliderMenu();

		((SlidingFragmentActivity) context).getSupportActionBar().setHomeButtonEnabled(true);
		((SlidingFragmentActivity) context).getSupportActionBar().setDisplayShowCustomEnabled(true);
		((SlidingFragmentActivity) context).getSupportActionBar().setDisplayShowTitleEnabled(false);
		((SlidingFragmentActivity) context).getSupportActionBar().setIcon(android.R.color.transparent);
		((SlidingFragmentActivity) context).getSupportActionBar().setCustomView(actionbarView);
		((SlidingFragmentActivity) context).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorSchemeModel.getHeaderBGColour()));
		// Sets the custom view again, this time with full-width layout params and margins.
		setActionBar();

		setMenuIcon();

		setDemoMenuButton();
		setDrawerLogo();

		initMenu();
		// Comes after initMenu because the delayed setSelected writes to the adapter that initMenu
		// creates.
		initMenuSelection();
	}

	private void setActionBar() {
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// Margins are left 0, top 5, right 5, bottom 5, in pixels.
		layoutParams.setMargins(0, 5, 5, 5);
		((SlidingFragmentActivity) context).getSupportActionBar().setCustomView(actionbarView, layoutParams);
	}

	private void initMenu() {
		nav_drawer_list = (ListView) ((Activity) context).findViewById(R.id.slidemenu_listView);
		nav_drawer_list.setBackgroundColor(colorSchemeModel.getNavBGColour());

		nav_drawer_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Copied into a final local so the posted Runnable can capture it.
				final int position = pos;
				// The selection is posted instead of run inline, so the fragment swap happens
				// after this click callback returns.
				new Handler().post(new Runnable() {
					public void run() {
						setSelected(position, null);
					}
				});

				// The drawer closes 120 ms after the tap, queued behind the posted selection.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						((SlidingFragmentActivity) context).toggle();
					}
				}, 120);
			}
		});

		// Rows come from the lists the Navigation constructor filled, so row index equals the
		// position displayView maps to a fragment.
		adapter = new SlidingAdapter(context, menuNames, menuIcons);
		nav_drawer_list.setAdapter(adapter);
	}

	private void initMenuSelection() {
		// The position saved by setNavigationPosition, or 0 when none is stored or
		// clearSavedNavigationData removed it.
		final int menuSelected = sharedPreferences.getInt("menu_position", 0);

		// Restoring goes through setSelected after 300 ms, so it also re-saves the position and
		// replaces the current fragment.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				setSelected(menuSelected, null);
			}
		}, 300);
	}

	private void setDrawerLogo() {
		ImageView logo = (ImageView) ((Activity) context).findViewById(R.id.menuLogo);
		// For a 500 by 500 target this gives 500, used for both sides.
		int size = (int) Math.ceil(Math.sqrt(LOGO_IMG_WIDTH * LOGO_IMG_HEIGHT));

		Drawable logoDrawable = resourcesModel.getLogoDrawable();
		// With a logo drawable outside demo mode the bundled R.drawable.logo is loaded (the
		// drawable itself is only tested for null); otherwise the remote logo URL is used with the
		// bundled logo as error image; with neither the logo view is hidden.
		if (!isDemo() && logoDrawable != null) {
			Picasso.with(context).load(R.drawable.logo).resize(size, size).centerInside().into(logo);
		} else if (resourcesModel.getLogoUrl() != null) {
			Picasso.with(context).load(resourcesModel.getLogoUrl()).error(R.drawable.logo)
					.resize(size, size).centerInside().into(logo);
		} else {
			logo.setVisibility(View.GONE);
		}
	}

	private void initSliderMenu() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int currentWidth = display.getWidth();
		// The drawer leaves 20% of the width uncovered: for a 1080 px screen, 1080 - 864.0 = 216.
		final int menuBehindOffset = (int) (currentWidth - (currentWidth * 0.80));

		((SlidingFragmentActivity) context).setBehindContentView(R.layout.menu_layout);
		sm = ((SlidingFragmentActivity) context).getSlidingMenu();

		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		sm.setBehindOffset(menuBehindOffset);
		sm.setFadeDegree(0.35f);
		// The later touch mode wins, so TOUCHMODE_MARGIN is the one in effect.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.findViewById(R.id.menuWrapper).setBackgroundColor(colorSchemeModel.getNavBGColour());
		sm.findViewById(R.id.menu_logo_wrapper).setBackgroundColor(colorSchemeModel.getLogoBGColour());
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.drawer_shadow);
	}

	private void setDemoMenuButton() {
		demo_menu_button = (Button) sm.findViewById(R.id.demo_menu_button);
		demo_menu_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replaces the content without a back stack entry and without touching the saved
				// menu position or the highlighted row.
				Fragment fragment = new UAFragShareSave();
				FragmentTransaction ft = ((SlidingFragmentActivity) context).getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frame_container, fragment);
				ft.commit();
				((SlidingFragmentActivity) context).toggle();
			}
		});
		demo_menu_button_text = (TextView) sm.findViewById(R.id.demo_menu_button_share_text);
		demo_menu_button_text.setText(sm.getResources().getString(R.string.demo_sidebar_save_label));
		demo_menu_button_wrapper = (LinearLayout) sm.findViewById(R.id.demo_menu_button_wrapper);
		// Made visible only in demo mode; otherwise the layout's own visibility stays.
		if (isDemo()) {
			demo_menu_button_wrapper.setVisibility(View.VISIBLE);
		}
	}

	private void setMenuIcon() {
		Fontastic menuIcon = (Fontastic) (actionbarView.findViewById(R.id.actionbarMenu));
		menuIcon.setTextColor(colorSchemeModel.getHeaderButtonInactiveBGColour());

		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SlidingFragmentActivity) context).toggle();
			}
		});
	}

	public void setSelected(int pos, Bundle bundle) {
		// displayView puts parcelables into the bundle, so a null one is replaced with an empty
		// one.
		if (bundle == null) {
			bundle = new Bundle();
		}

		// Order: save the position, show its fragment, then move the list highlight to it.
		smSelectedItem = pos;
		setNavigationPosition(pos);
		displayView(pos, bundle);
		// The adapter reads selected when it redraws, and notifyDataSetChanged triggers that
		// redraw.
		adapter.selected = pos;
		adapter.notifyDataSetChanged();
	}

	public void toggle() {
		((SlidingFragmentActivity) context).toggle();
	}

	public void setTitle(String title) {
		TextView titleView = (TextView) actionbarView.findViewById(R.id.actionbarTitle);

		// Titles longer than 18 characters become the first 15 plus "...", e.g. a 20-character
		// title ends up 18 long; exactly 18 stays whole.
		if (title.length() > 18) {
			title = title.substring(0, 15);
			title = title + "...";
		}

		titleView.setText(title);
		titleView.setTextColor(colorSchemeModel.getHeaderFGColour());
	}

	public TextView getRightActionButton() {
		Fontastic rightButton = (Fontastic) (actionbarView.findViewById(R.id.actionbar_right_butt));
		// The inactive header colour is reapplied on every call before the button is returned.
		rightButton.setTextColor(colorSchemeModel.getHeaderButtonInactiveBGColour());
		return rightButton;
	}

	protected void navigateTo(Fragment fragment, boolean withHistory) {
		FragmentTransaction ft = ((SlidingFragmentActivity) context).getSupportFragmentManager().beginTransaction();

		if (withHistory) {
			// A null-named back stack entry lets Back return to the fragment being replaced.
			ft.addToBackStack(null);
		}

		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}

	public boolean isDemo() {
		// True when the app_uid string resource is empty, read through sm's resources.
		return sm.getResources().getString(R.string.app_uid).isEmpty();
	}
}
