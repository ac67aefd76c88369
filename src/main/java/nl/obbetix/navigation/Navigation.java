/*
 * Base navigation that turns the ordered unit list into parallel menu name and icon lists and maps
 * a menu position to a fragment. displayView builds a unit fragment by reflection from the unit's
 * type, or a settings fragment for the position just past the units, clears the back stack and
 * replaces the content frame. The chosen position is kept in the default SharedPreferences under
 * "menu_position". toggle, setSelected, setTitle, setShareSelected and getRightActionButton do
 * nothing or return null here; DrawerNavigation overrides all but setShareSelected.
 */
package nl.obbetix.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.SettingsModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.UnitModelManager;
import nl.obbetix.settings.FragSettingsUnit;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class Navigation {

	private static final String TAG = Navigation.class.getName();

	protected UnitModelManager unitModelManager;
	protected ResourcesModel resourcesModel;
	protected ColorSchemeModel colorSchemeModel;
	protected Context context;
	protected SharedPreferences sharedPreferences;
	protected SharedPreferences.Editor preferenceEditor;
	/**
	 * Parallel with menuIcons: index i of both describes menu position i.
	 */
	protected ArrayList<String> menuNames;
	protected ArrayList<String> menuIcons;
	protected SharedPreferences.Editor editor;
	protected int menuPosition = 0;

	protected ArrayList<UnitItem> unitItems;

	public Navigation(Context context) {
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferenceEditor = sharedPreferences.edit();

		UAModel ua = UAModel.getInstance(context);
		this.unitModelManager = ua.getUnitModelManager();
		this.resourcesModel = ua.getResourcesModel();
		this.colorSchemeModel = ua.getColorSchemeModel();

		this.menuNames = new ArrayList<String>();
		this.menuIcons = new ArrayList<String>();

		// Units are read once here, so later changes to the unit model are not reflected in the
		// menu.
		unitItems = unitModelManager.getOrderedUnitsArray();

		for (UnitItem item : unitItems) {
			menuNames.add(item.getName());
			menuIcons.add(item.getIcon());
		}

		// The settings entry goes last, at index unitItems.size(), which displayView maps to
		// FragSettingsUnit; it exists only when more than one app is stored.
		if (AppInstanceHelper.getAppsFromPreferences(context).size() > 1) {
			SettingsModel settingsModel = UAModel.getInstance(context).getSettingsModel();
			menuNames.add(settingsModel.getMenuName());
			menuIcons.add(settingsModel.getIcon());
		}
	}

	protected void displayView(int position, Bundle bundle) {
		Fragment unitFragment = null;

		if (position < unitItems.size()) {
			UnitItem itemModel = unitItems.get(position);
			String moduleName = itemModel.getType();
			// Type "gallery" gives the class name "UAFragGallery".
			String fileName = "UAFrag" + moduleName.substring(0, 1).toUpperCase() + moduleName.substring(1);

			String packageName = context.getClass().getPackage().getName();
			// Drops the last package segment of the activity's class and appends ".units", e.g.
			// "x.y.app" becomes "x.y.units", so the full name is
			// "x.y.units.gallery.UAFragGallery".
			packageName = packageName.substring(0, packageName.lastIndexOf("."));
			packageName += ".units";

			try {
				if (position < unitItems.size()) {
					// The class needs a public no-argument constructor, and the cast requires it
					// to be a Unit.
					Constructor<?> constructor = Class.forName(packageName + "." + moduleName + "." + fileName).getConstructor();
					unitFragment = (Unit) constructor.newInstance();
					// The caller's bundle is filled in place and handed to the fragment with the
					// unit under "unit_model".
					bundle.putParcelable("unit_model", unitItems.get(position));
					unitFragment.setArguments(bundle);
				}
			} catch (NoSuchMethodException e) {
				UALogger.logException(TAG, e);
			} catch (ClassNotFoundException e) {
				UALogger.logException(TAG, e);
			} catch (InstantiationException e) {
				UALogger.logException(TAG, e);
			} catch (IllegalAccessException e) {
				UALogger.logException(TAG, e);
			} catch (IllegalArgumentException e) {
				UALogger.logException(TAG, e);
			} catch (InvocationTargetException e) {
				UALogger.logException(TAG, e);
			}

		} else if (position == unitItems.size()) {
			unitFragment = new FragSettingsUnit();

			SettingsModel model = UAModel.getInstance(context).getSettingsModel();
			// The settings fragment gets the SettingsModel under the key "model" rather than
			// "unit_model".
			bundle.putParcelable("model", model);
			unitFragment.setArguments(bundle);
		}

		// Any failed reflection or an out-of-range position leaves unitFragment null; the current
		// screen then stays.
		if (unitFragment == null)
			return;
		FragmentManager fragmentManager = ((SlidingFragmentActivity) context).getSupportFragmentManager();
		
		// Issues one pop per back stack entry so the newly shown unit starts with no history.
		for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
			fragmentManager.popBackStack();

		// Not added to the back stack, so Back does not return to the previous unit.
		fragmentManager.beginTransaction().replace(R.id.frame_container, unitFragment).commit();
	}

	/**
	 * No-op here; DrawerNavigation overrides it to open or close the drawer.
	 */
	public void toggle() {};

	public void setSelected(int position, Bundle bundle) {};

	public int getLastMenuPosition() {
		return sharedPreferences.getInt("menu_position", 0);
	}
	
	/**
	 * Static so the saved position can be cleared without building a Navigation, making the next
	 * getLastMenuPosition return 0.
	 */
	public static void clearSavedNavigationData(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove("menu_position");
		editor.commit();
	}

	protected void setNavigationPosition(int position) {
		// Shares the "menu_position" key with getLastMenuPosition and clearSavedNavigationData.
		preferenceEditor.putInt("menu_position", position);
		preferenceEditor.commit();
	}

	public void setTitle(String title) {};

	public void setShareSelected(MenuItem item) {}

	public TextView getRightActionButton() {
		// Base version has no button; DrawerNavigation returns the styled action bar button.
		return null;
	}

	public void hideMenuBar() {
		((SlidingFragmentActivity) context).getSupportActionBar().hide();
	}

	public void showMenuBar() {
		((SlidingFragmentActivity) context).getSupportActionBar().show();
	}

}
