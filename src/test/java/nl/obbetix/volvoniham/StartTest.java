/*
 * Drives the app's start path end to end under Robolectric. A demo code is typed on the Demo
 * screen, the server answers, the device registers, and the app model loads before Template is
 * launched. The drawer, keys and dialogs on Template are then exercised. Helpers inherited from
 * AppTestBase type codes, poll conditions and launch the activity named by the last started
 * Intent. CoreApi and GoogleCloudMessaging keep static state that every test shares, so tests that
 * change it put it back in finally blocks. The enterprise tests chain Demo, SplashScreen and
 * Template by hand, each launched from the Intent the one before started.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;
import java.util.concurrent.Callable;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.settings.FragSettingsUnit;
import nl.obbetix.stub.CoreApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StartTest extends AppTestBase {

    @Test
    public void emptyCodeShowsTheMissingInputAlert() {
        typeDemoCode("");
        // The alert is read at once, with no waitFor, unlike the refusals that come from the
        // server below.
        assertEquals("Please type a demo code.", alertText(latestAlert()));
    }

    @Test
    public void unknownCodeShowsTheServersRefusal() {
        final Demo demo = typeDemoCode("NOPE");
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                // Polls the latest AlertDialog until the refusal text arrives; the null check
                // covers the time before any dialog exists.
                AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                return d != null && alertText(d).equals("This demo code is not known.");
            }
        });
        // A refused code must leave Demo where it is, starting no other activity.
        assertEquals(null, shadowOf(demo).getNextStartedActivity());

        typeDemoCode(" "); // the server's key for a blank code has no text here
        waitFor("the load failure", () -> alertText(latestAlert()).equals("The app could not be loaded. Please try again."));
    }

    @Test
    public void demoCodeLoadsTheAppAndStartsTemplate() {
        // Both counts are taken first because the CoreApi lists are static and grow across tests,
        // so only the change can be asserted.
        int devices = CoreApi.devices.size();
        int dictionaries = CoreApi.dictionaries.size();
        Template template = startDemo();
        // Each demo start registers one device: for example, 3 devices before the start becomes 4.
        assertEquals(devices + 1, CoreApi.devices.size());
        UAModel model = UAModel.getInstance(template);
        assertEquals("demo1", model.getAppUid());
        assertTrue(model.getResourcesModel().getLogoDrawable() != null);
        assertEquals("Close the app", model.getLanguage().getString(UALanguage.UALang.general_alert_close_app_title));
        assertEquals("Volvo Demo", template.getSharedPreferences("demo", 0).getString("name", null));

        startDemo(); // the same app again: its stored dictionary is used
        // Two starts add only one dictionary, because the second start reuses the stored one.
        assertEquals(dictionaries + 1, CoreApi.dictionaries.size());
        assertEquals("Close the app", model.getLanguage().getString(UALanguage.UALang.general_alert_close_app_title));
    }

    @Test
    public void aFailedDeviceRegistrationIsTriedAgainAfterAPause() {
        // Static switch: while it is set, registration attempts fail, and the registrations field
        // counts every attempt.
        GoogleCloudMessaging.unreachable = true;
        int tries = GoogleCloudMessaging.registrations;
        try {
            Demo demo = typeDemoCode(DEMO_CODE);
            waitFor("the first try", () -> GoogleCloudMessaging.registrations > tries);
            settle(500);
            // After 500 ms there is still exactly one try, so the retry waits rather than
            // following at once.
            assertEquals(tries + 1, GoogleCloudMessaging.registrations);
            GoogleCloudMessaging.unreachable = false;
            // Advances the main looper's clock by 30 s so the postponed retry runs, now with
            // registration reachable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            nextStarted(demo); // the next try registers, and the app loads
        } finally {
            // Reset even on failure, because the static flag would otherwise break registration in
            // every later test.
            GoogleCloudMessaging.unreachable = false;
        }
    }

    @Test
    public void drawerListsEachUnitAndATapOpensIt() {
        Template template = startDemo();
        // The demo app's drawer holds 14 entries.
        assertEquals(14, drawer(template).getCount());
        assertEquals(View.VISIBLE, template.findViewById(R.id.menuLogo).getVisibility());
        openUnit(template, "Used cars");
        assertEquals("nl.obbetix.units.hexon.UAFragHexon", current(template).getClass().getName());
    }

    @Test
    public void menuGlyphAndMenuKeyToggleTheDrawerAndBackAsksToClose() {
        Template template = startDemo();
        assertFalse(template.getSlidingMenu().isMenuShowing());
        template.findViewById(R.id.actionbarMenu).performClick();
        assertTrue(template.getSlidingMenu().isMenuShowing());
        // The menu key toggles the drawer that the glyph opened, closing it again.
        template.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(template.getSlidingMenu().isMenuShowing());

        template.onBackPressed();
        AlertDialog ask = latestAlert();
        assertEquals("Do you want to close the app?", alertText(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the click's work 100 ms on the looper before the finishing state is read.
        settle(100);
        assertTrue(template.isFinishing());
    }

    @Test
    public void anOtherServerVersionOffersTheUpdate() throws Exception {
        JSONObject app = CoreApi.app(server, "demo1");
        // A version different from the build's own makes Template offer the update after loading.
        app.put("version", new JSONObject().put("android", "9.0.1"));
        CoreApi.createdApps.put("demo1", app);
        try {
            final Template template = startDemo();
            // The update dialog is found as a DialogFragment under the tag "J".
            DialogFragment dialog = (DialogFragment) template.getSupportFragmentManager().findFragmentByTag("J");
            assertEquals("A new version of this app is available. Do you want to download it?",
                    alertText((AlertDialog) dialog.getDialog()));
        } finally {
            // Removing the edited app lets later tests get the default demo app again.
            CoreApi.createdApps.remove("demo1");
        }
    }

    @Test
    public void anUncaughtExceptionRestartsTheApp() {
        Template template = startDemo();
        // Calls the installed default handler directly, as a crash on this thread would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x"));
        Intent restart = shadowOf(template).getNextStartedActivity();
        assertEquals(Demo.class.getName(), restart.getComponent().getClassName());

        // the restarted app's Template, closed again, leaves this one its own drawer
        Robolectric.buildActivity(Template.class).setup().pause().stop().destroy();
        template.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(template.getSlidingMenu().isMenuShowing());
    }

    /** Enterprise build with two instances: the splash offers them, the pick loads that app. */
    @Test
    @Config(qualifiers = "mcc999")
    public void enterpriseBuildOffersItsInstancesAndLoadsThePick() {
        // before any instances are stored a selection is refused and clearing it changes nothing
        assertFalse(AppInstanceHelper.setSelectedApp(RuntimeEnvironment.getApplication(), 0));
        // With nothing stored, clearing the selection must be a no-op that raises nothing.
        AppInstanceHelper.removeAppSelection(RuntimeEnvironment.getApplication());
        // Index 1 in the two-entry picker is the instance whose app uid is app3.
        Template template = pickInstance(startEnterprise(), 1);
        assertEquals("app3", UAModel.getInstance(template).getAppUid());
        assertEquals(3, drawer(template).getCount()); // list, webview, settings; the unit without a type is left out
    }

    /** Enterprise build with one instance: it is taken at once. */
    @Test
    @Config(qualifiers = "mcc998")
    public void enterpriseBuildTakesItsOnlyInstance() {
        SplashScreen splash = startEnterprise();
        // With one instance there is no picker: SplashScreen goes on to Template at once.
        Template template = launch(Template.class, nextStarted(splash));
        assertEquals("app2", UAModel.getInstance(template).getAppUid());
    }

    /** The settings entry, the drawer's last, switches instance; the saved menu position is for the old app. */
    @Test
    @Config(qualifiers = "mcc999")
    public void settingsEntrySwitchesTheInstance() {
        Template template = pickInstance(startEnterprise(), 0);
        // The settings entry is always the last position, so it is the count minus one.
        int settings = drawer(template).getCount() - 1;
        drawer(template).performItemClick(null, settings, settings);
        settle(500);
        assertTrue(current(template) instanceof FragSettingsUnit);
        GridView grid = (GridView) template.findViewById(R.id.locations_list_view);
        // Picks the second instance from the same grid the splash uses, now shown inside the
        // settings unit.
        grid.performItemClick(null, 1, 1);
        Demo demo = launch(Demo.class, shadowOf(template).getNextStartedActivity());
        // The switch restarts through Demo and SplashScreen, as a fresh start does.
        Template other = launch(Template.class, nextStarted(launch(SplashScreen.class, nextStarted(demo))));
        settle(500);
        assertEquals("app3", UAModel.getInstance(other).getAppUid());
        // The restored menu position belonged to the old app, so the new app must not open on
        // settings.
        assertFalse(current(other) instanceof FragSettingsUnit);
    }

    /**
     * Starts Demo with an empty Intent and no typed code, then launches the SplashScreen that Demo
     * started.
     */
    private static SplashScreen startEnterprise() {
        Demo demo = launch(Demo.class, new Intent());
        return launch(SplashScreen.class, nextStarted(demo));
    }

    private static Template pickInstance(final SplashScreen splash, int index) {
        // Polls until the grid exists and holds both instances, since clicking before then would
        // hit a missing or partial grid.
        waitFor("the instance picker", new Callable<Boolean>() {
            public Boolean call() {
                GridView grid = (GridView) splash.findViewById(R.id.locations_list_view);
                return grid != null && grid.getCount() == 2;
            }
        });
        GridView grid = (GridView) splash.findViewById(R.id.locations_list_view);
        grid.performItemClick(null, index, index);
        // The pick starts Demo again, which leads through SplashScreen to Template; each one is
        // launched from the Intent its predecessor started.
        Demo demo = launch(Demo.class, shadowOf(splash).getNextStartedActivity());
        Template template = launch(Template.class, nextStarted(launch(SplashScreen.class, nextStarted(demo))));
        // Gives Template's posted work 500 ms before the caller inspects it.
        settle(500);
        return template;
    }
}
