/*
 * Decides at start-up how to reach the main Template screen, based on stored state. A set "demo"
 * flag in the "demo" preferences goes straight on after a delay. A stored selected instance is
 * loaded. Otherwise the instance list is fetched first. The loading steps report through Handlers
 * in which arg1 == 1 means success. Any failure shows an alert whose retry recreates the activity,
 * which runs the same choice again.
 */
package nl.obbetix.volvoniham;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import nl.obbetix.helpers.UAMessage;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UAModelHelper;
import nl.obbetix.navigation.Navigation;
import nl.obbetix.settings.FragSettingsUnit;

/**
 * Shows the splash and starts Template. The demo build's app is loaded already (by Demo); the
 * enterprise build takes its app instances from the server first: one is taken at once, several
 * are offered by FragSettingsUnit, whose pick starts Demo and so this screen again.
 */
public class SplashScreen extends FragmentActivity {

	/**
	 * This key sits in the "demo" preferences and remembers which app the saved menu position
	 * belongs to.
	 */
	private static final String LAST_APP_TAG = "splash_last_app_uid";
	/**
	 * A delay in milliseconds, so the demo path shows the splash for one second.
	 */
	private static final int SPLASH_TIME = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		// The splash is drawn before any loading, so a model kept from an earlier run shows its
		// colours and logo at once. Without basic data the layout's own splash stays.
		showSplash();

		SharedPreferences demoPrefs = getSharedPreferences("demo", MODE_PRIVATE);
		AppInstanceHelper.AppInstanceModel selected = AppInstanceHelper.getSelectedApp(this);
		if (demoPrefs.getBoolean("demo", false)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					startTemplate();
				}
			}, SPLASH_TIME);
		} else if (selected == null) {
			loadInstances();
		} else {
			loadApp(selected.getAppUid());
		}
	}

	private void showSplash() {
		UAModel model = UAModel.getInstance(this);
		if (model.hasBasicData()) {
			FrameLayout root = (FrameLayout) findViewById(R.id.splash_root);
			root.setBackgroundColor(model.getColorSchemeModel().getSplashBGColour());
			// The background colour is set first, so an app without a splash drawable still gets
			// its colour.
			if (model.getResourcesModel().getSplashDrawable() != null) {
				root.setBackground(model.getResourcesModel().getSplashDrawable());
			}
			((ImageView) findViewById(R.id.splash_logo)).setImageDrawable(model.getResourcesModel().getSplashLogoDrawable());
		}
	}

	private void loadInstances() {
		AppInstanceHelper.makeAppsFromApi(this, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.arg1 != 1) {
					showFailure();
				} else {
					// The selection is read again after the fetch, because the fetch may have
					// stored one. The null seen in onCreate is out of date here.
					AppInstanceHelper.AppInstanceModel selected = AppInstanceHelper.getSelectedApp(SplashScreen.this);
					if (selected == null) {
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.splash_container, new FragSettingsUnit()).commit();
					} else {
						loadApp(selected.getAppUid());
					}
				}
				return true;
			}
		}));
	}

	private void loadApp(String appUid) {
		new UAModelHelper(this).initialize(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// Success needs both arg1 == 1 and a non-null obj. Any other message counts as a
				// failure.
				if (msg.arg1 == 1 && msg.obj != null) {
					// showSplash runs again because only now does the model hold the loaded app's
					// colours and images.
					showSplash();
					startTemplate();
				} else {
					showFailure();
				}
				return true;
			}
		}), appUid);
	}

	private void showFailure() {
		UAMessage.displayGeneralAlert(this, getString(R.string.general_alert_noload_title),
				getString(R.string.general_alert_noload_text), getString(R.string.general_alert_noconnection_button_retry),
				new Handler(new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						// recreate runs onCreate again, so a retry repeats the whole choice: demo
						// flag, then stored selection, then instance fetch.
						recreate();
						return true;
					}
				}));
	}

	/** Starts Template; the saved menu position belongs to the app it was saved for. */
	private void startTemplate() {
		SharedPreferences prefs = getSharedPreferences("demo", MODE_PRIVATE);
		String appUid = UAModel.getInstance(this).getAppUid();
		// A null uid leaves the saved navigation alone. A uid that differs from the stored one
		// clears it once and stores the new uid. For example, moving from app A to app B clears
		// the position once, and later starts of B keep B's position.
		if (appUid != null && !appUid.equals(prefs.getString(LAST_APP_TAG, null))) {
			Navigation.clearSavedNavigationData(this);
			prefs.edit().putString(LAST_APP_TAG, appUid).commit();
		}
		startActivity(new Intent(this, Template.class));
		// finish removes the splash from the back stack, so back from Template does not return
		// here.
		finish();
	}
}
