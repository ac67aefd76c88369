package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import nl.obbetix.stub.ApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as a user does: the API server stand-in, Demo with a typed code, SplashScreen and
 * Template, then taps. The app's singletons are cleared before each test, as at a new start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    public static final String DEMO_CODE = "DEMO1";

    /**
     * The names are strings so that a class left out of the build is skipped rather than breaking
     * compilation. Every test then starts with these classes' static references empty.
     */
    private static final String[] SINGLETONS = {
        "nl.obbetix.model.UAModel", "nl.obbetix.model.UALanguage", "nl.obbetix.model.UserModel",
        "nl.obbetix.model.UserVouchersAndDeals", "nl.obbetix.model.deals.DealManager", "nl.obbetix.model.UnitItem",
        "nl.obbetix.navigation.DrawerNavigation", "nl.obbetix.volvoniham.Template", "nl.obbetix.share.Share",
        "nl.obbetix.units.webshop.UAModelShopData", "nl.obbetix.units.webshop.UAModelShoppingCart",
    };

    protected ApiServer server;

    @Before
    public void startServerAndClearSingletons() throws Exception {
        // A new server is started before every test.
        server = ApiServer.start();
        for (String name : SINGLETONS) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, non-final, non-primitive fields are set to null. Setting a
                    // static final field by reflection throws IllegalAccessException, and setting
                    // a primitive to null throws IllegalArgumentException, so static primitives
                    // keep their values from test to test.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ClassNotFoundException e) {
                // that area is not in the build
            }
        }
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The limit is twenty seconds. Each round advances the main looper 100 ms and then sleeps
        // 20 ms of real time, so background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // If the condition throws, or the sleep is interrupted, the test fails under the
            // waited-for description. A timeout fails it the same way.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper and the background work run for a while. */
    public static void settle(long millis) {
        // There is no early exit, so this always runs for the full time. The looper moves 100 ms
        // each round while real time moves about 20 ms. For example, settle(300) gives up to 15
        // rounds, so delays of up to about 1.5 s can fire.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the given one started, waited for. */
    public static Intent nextStarted(final Activity from) {
        // The intent is only peeked while waiting, because getNextStartedActivity removes it from
        // the queue. It is taken once it is there.
        waitFor("an activity started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** Builds and starts the activity of an intent, as the system would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the code in Demo and taps Start; returns Demo. */
    public static Demo typeDemoCode(String code) {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        ((EditText) demo.findViewById(R.id.demo_form_code)).setText(code);
        ((Button) demo.findViewById(R.id.demo_btn_start)).performClick();
        return demo;
    }

    /** Demo build: the code, Start, the splash, and the app's Template. */
    public static Template startDemo(String code) {
        // The order is fixed, because each intent is read from the activity that started it.
        Demo demo = typeDemoCode(code);
        Intent splash = nextStarted(demo);
        SplashScreen s = launch(SplashScreen.class, splash);
        Template template = launch(Template.class, nextStarted(s));
        settle(500);
        return template;
    }

    public static Template startDemo() {
        return startDemo(DEMO_CODE);
    }

    /** The drawer's list. */
    public static ListView drawer(Activity template) {
        return (ListView) template.findViewById(R.id.slidemenu_listView);
    }

    /** Opens the drawer with the menu glyph and taps the entry with this title. */
    public static void openUnit(Activity template, String title) {
        // The glyph is tapped only when the menu is closed. A drawer left open by an earlier step
        // is used as it is.
        if (!((Template) template).getSlidingMenu().isMenuShowing()) {
            template.findViewById(R.id.actionbarMenu).performClick();
        }
        ListView list = drawer(template);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows whose adapter item is null are skipped. For the other rows a fresh view is
            // inflated to read the title.
            String text = item == null ? null : titleOf(list, i);
            if (title.equals(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle(300);
                return;
            }
        }
        fail("no drawer entry " + title);
    }

    private static String titleOf(ListView list, int i) {
        TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dli_tv_title);
        // A row without a title view gives null and never matches.
        return t == null ? null : t.getText().toString();
    }

    /** The fragment in Template's container. */
    public static Fragment current(Template template) {
        return template.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The alert shown last, which must be there. */
    public static AlertDialog latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("an alert is shown", dialog);
        return dialog;
    }

    public static String alertText(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Does the browser's part for a WebView under Robolectric, which loads no pages: fetches the
     * page it was told to load, which must redirect, and hands the redirect to its client.
     */
    public static boolean followRedirect(WebView web) {
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            // Redirects are not followed so that the 302 and its Location header can be read. Any
            // other status fails the assert.
            page.setInstanceFollowRedirects(false);
            assertEquals(302, page.getResponseCode());
            String location = page.getHeaderField("Location");
            page.disconnect();
            // The result is whatever the client decides for the redirect target, as a browser
            // would hand it over.
            return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
