package nl.obbetix.volvoniham;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import nl.obbetix.custom.UARelativeLayout;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.navigation.DrawerNavigation;
import nl.obbetix.navigation.Navigation;

/**
 * Base activity for the app's screens: sets the themed background, owns the sliding drawer
 * navigation and handles back, menu key and outside-touch behaviour.
 */
public class Template extends SlidingFragmentActivity {

	// Tag for Logging
	private static final String TAG = Template.class.getName();

	// Navigation
	private Navigation uaNavigation;

	// Language
	private UALanguage language;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.template);

		this.language = UAModel.getInstance(this).getLanguage();

		// Set the background image
		ResourcesModel rModel = UAModel.getInstance(this).getResourcesModel();
		UARelativeLayout rootLayout = (UARelativeLayout) this
				.findViewById(R.id.template_rootlayout);
		rootLayout.setBackground(rModel.getBGDRawable());

		// Initialize Navigation
		this.setUaNavigation(new DrawerNavigation(this));
		// Reselects the last menu position after the drawer navigation is created, so a recreated
		// activity shows the same section again.
		this.getUaNavigation().setSelected(
				this.getUaNavigation().getLastMenuPosition(), null);

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});
		checkIfUpdateIsNeeded();
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's status bar height by name; if the resource is absent the id is 0
		// and the method returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0)
			result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	// Determines if the default view is reset when state is lost
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// After state is restored the drawer is toggled and the last menu position is reselected.
		this.getUaNavigation().toggle();
		this.getUaNavigation().setSelected(
				this.getUaNavigation().getLastMenuPosition(), null);
	}

	// This event listens to if the slideMenu needs to be
	// slide in or out when a slidemenu Icon is pressed
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.getUaNavigation().toggle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// This event listens to if the menu bar needs to be slide in = out
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Calls the superclass before handling the menu key, and again for the return value, so
		// the superclass sees each key event twice.
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.getUaNavigation().toggle();
		}
		return super.onKeyDown(keyCode, event);
	}

	// Setter for the actionbar unit title
	public void setUnitTitle(String title) {
		// Does nothing before the navigation exists; a null title falls back to the app name.
		if (this.getUaNavigation() != null) {
			if (title != null) {
				this.getUaNavigation().setTitle(title);
			} else {
				this.getUaNavigation().setTitle(getString(R.string.app_name));
			}
		}
	}

	// Offers a download of the new version when the server version differs
	private void checkIfUpdateIsNeeded() {

		UAModel uaModel = UAModel.getInstance(this);

		// Gets version from the server
		String apiVersion = uaModel.getVersion();

		// Gets client version name and number
		String manifestVersion = null;
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);

			// The client version is formed as versionName + "." + versionCode, for example "1.4"
			// and 7 give "1.4.7", and is compared with the server string as a whole.
			manifestVersion = pInfo.versionName;
			// Add version number and name to one version check
			manifestVersion += "." + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Log exception
			UALogger.logException(TAG, e);
		}

		// Check version from client with the server
		if (uaModel != null && apiVersion != null
				&& !apiVersion.equals(manifestVersion)) {

			// New version from UA server
			final String newVersionUrl = uaModel.getProxyUrl();

			DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(newVersionUrl));
					startActivity(i);
				}
			};

			AlertDialogHelper dialog = new AlertDialogHelper();

			// Gets the dialog texts
			String message = this.language
					.getString(UALanguage.UALang.general_alert_update_text);
			String buttonCancel = this.language
					.getString(UALanguage.UALang.general_alert_update_button_cancel);
			String buttonDownload = this.language
					.getString(UALanguage.UALang.general_alert_update_button_update);
			dialog.setDialogButtons(message, buttonCancel, null,
					buttonDownload, downloadListener, null, null);
			dialog.show(this.getSupportFragmentManager(), "J");
		}

	}

	// Needed for the app Actionbar to add
	// the listener to the right button
	public TextView getActionButton() {
		TextView view;
		// With no right action button the app is restarted and null is returned, so callers must
		// handle null.
		if (getUaNavigation().getRightActionButton() == null) {
			this.restartApp();
			view = null;
		} else {
			view = getUaNavigation().getRightActionButton();
		}

		return view;
	}

	// Restarts the app when an uncaught error occurs
	public void handleUncaughtException(Thread thread, Throwable e) {
		this.restartApp();
	}

	private void restartApp() {
		// Restarts the app from the demo activity
		Intent i = new Intent(this, Demo.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
	}

	// Handles Back button listener
	@Override
	public void onBackPressed() {
		FragmentManager fm = this.getSupportFragmentManager();
		// With an empty fragment back stack, back asks whether to close the app instead of leaving
		// at once.
		if (fm.getBackStackEntryCount() == 0) {
			// Asks whether the app should be closed
			new AlertDialog.Builder(this)
					.setTitle(
							this.language
									.getString(UALanguage.UALang.general_alert_close_app_title))
					.setMessage(
							this.language
									.getString(UALanguage.UALang.general_alert_close_app_text))
					.setPositiveButton(
							this.language
									.getString(UALanguage.UALang.general_alert_close_app_btn_pos),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Template.this.finish();
								}
							})
					.setNegativeButton(
							this.language
									.getString(UALanguage.UALang.general_alert_close_app_btn_neg),
							null).show();

		} else {
			// Closes current fragment --> goes back to the previous one
			super.onBackPressed();
		}

	}
	
	public void hideMenuBar () {
		this.getUaNavigation().hideMenuBar();
	}
	
	public void showMenuBar () {
		this.getUaNavigation().showMenuBar();
	}
	
	public boolean isDemo() {
		// A build whose app_uid resource is an empty string counts as the demo build.
		return this.getResources().getString(R.string.app_uid).isEmpty();
	}

	public Navigation getUaNavigation() {
		return uaNavigation;
	}

	public void setUaNavigation(Navigation uaNavigation) {
		this.uaNavigation = uaNavigation;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Any touch not consumed by a child hides the soft keyboard; with no focused view
		// getCurrentFocus() is null and the resulting exception is logged.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception ex) {
			// Log exception
			UALogger.logException(TAG, ex);
		}
		// Always reports the touch as consumed.
		return true;
	}
}
