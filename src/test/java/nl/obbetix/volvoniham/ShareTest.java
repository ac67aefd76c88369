/*
 * Tests the share paths: EmailShare, FacebookShare and TwitterShare called directly, Demo reached
 * from a Facebook page search, and the demo's save/share screen with its save form. Results are
 * read from what the shares leave behind: started intents, the parameters recorded on the Facebook
 * class, the tweets and accounts ShareApi keeps, and the alerts shown. Twitter runs go through
 * tweet, which launches UATwitter from the started intent. Alerts are waited for by identity,
 * since the latest alert may still be the previous one.
 */
package nl.obbetix.volvoniham;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.io.File;

import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.share.UATwitter;
import nl.obbetix.stub.CoreApi;
import nl.obbetix.stub.ShareApi;
import nl.obbetix.units.demo.UAFragSaveForm;
import nl.obbetix.units.demo.UAFragShareSave;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing by email, Facebook and Twitter, the demo from a Facebook page, and the demo's save/share screen. */
public class ShareTest extends AppTestBase {

    /**
     * Expected texts come from the app's loaded language, so assertions follow its translation.
     */
    private static String lang(Template t, UALanguage.UALang key) {
        return UAModel.getInstance(t).getLanguage().getString(key);
    }

    /** Waits for an alert other than the one shown before. */
    private static AlertDialog nextAlert(final AlertDialog before) {
        // Comparing by identity with the earlier alert tells a new alert from the one already
        // shown, even when both have the same text.
        waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before);
        return latestAlert();
    }

    @Test
    public void emailShareAttachesTheDownloadedIcon() throws Exception {
        Template t = startDemo();
        // Sharing the app by email starts a SEND intent whose stream is the app icon, saved as
        // demo1_icon.png and not empty.
        new EmailShare(t).shareApp();
        Intent send = nextStarted(t);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The Volvo Demo app", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Have a look at the Volvo Demo app: http://127.0.0.1:18080/share/demo1",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        File icon = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(icon.getName().equals("demo1_icon.png") && icon.length() > 0);

        // an image, as the image viewer shares it
        new EmailShare(t).shareFromUrl("http://127.0.0.1:18080/img/photo.png", "application/image", "A photo", "Look", null);
        send = nextStarted(t);
        assertEquals("application/image", send.getType());
        assertEquals("A photo", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // an icon the server does not have: the mail goes without it
        JSONObject app = CoreApi.app(server, "demo1");
        app.getJSONObject("resources").put("icon", "http://127.0.0.1:18080/missing/icon.png");
        CoreApi.createdApps.put("demo1", app);
        try {
            t = startDemo();
        } finally {
            CoreApi.createdApps.remove("demo1");
        }
        new EmailShare(t).shareApp();
        send = nextStarted(t);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(null, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookShareShowsTheSuccessAlert() {
        Template t = startDemo();
        new FacebookShare(t).shareApp();
        // The Facebook class records the last dialog action, app id and params; the share fills
        // the params with the app name and link.
        assertEquals("feed", Facebook.lastAction);
        assertEquals("stub-facebook-app", Facebook.lastAppId);
        assertEquals("Volvo Demo", Facebook.lastParams.getString("name"));
        assertEquals("http://127.0.0.1:18080/share/demo1", Facebook.lastParams.getString("link"));
        assertEquals(lang(t, UALanguage.UALang.general_alert_share_success_text_label), alertText(latestAlert()));
    }

    @Test
    public void twitterPostsTheImageAfterAuthorizingRefusesTheSameTweetAndSharesTheAppWithoutTheImage() throws Exception {
        Template t = startDemo();
        // The nanoTime suffix makes the first tweet new on every run, since a repeat of the same
        // text is refused, as the second call checks.
        String message = "Seen in the Volvo Demo app " + System.nanoTime();
        new TwitterShare(t).shareWithImageFromUrl(message, "http://127.0.0.1:18080/img/tweet.png");
        AlertDialog shown = tweet(t);
        assertEquals(lang(t, UALanguage.UALang.general_alert_share_success_text_label), alertText(shown));
        // The last tweet ShareApi recorded carries the text and a media count above zero for the
        // attached image.
        JSONObject posted = ShareApi.tweets.get(ShareApi.tweets.size() - 1);
        assertEquals(message, posted.getString("text"));
        assertTrue(posted.getInt("media") > 0);

        new TwitterShare(t).shareWithImageFromUrl(message, "http://127.0.0.1:18080/img/tweet.png");
        assertEquals(lang(t, UALanguage.UALang.general_alert_twitter_duplicate_text), alertText(tweet(t)));

        new TwitterShare(t).shareApp();
        assertEquals(lang(t, UALanguage.UALang.general_alert_share_success_text_label), alertText(tweet(t)));
        // shareApp posts without an image, so media is 0.
        assertEquals(0, ShareApi.tweets.get(ShareApi.tweets.size() - 1).getInt("media"));

        // consumer properties without the secret: the share is refused, and nothing is started
        new TwitterShare(t) {
            @Override
            protected String getSecret(int twitterOrFacebook) {
                return null;
            }
        }.shareApp();
        assertEquals(lang(t, UALanguage.UALang.general_alert_share_failure_text_label), alertText(latestAlert()));
        assertEquals(null, shadowOf(t).getNextStartedActivity());
    }

    /** Runs UATwitter as started: the authorize page answers with a redirect to the callback, which the WebView hands to its client. */
    private static AlertDialog tweet(Template t) throws Exception {
        // The current alert is kept so the wait below accepts only the alert that the Twitter run
        // produces.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        UATwitter twitter = launch(UATwitter.class, nextStarted(t));
        // UATwitter's WebView is the first child of android.R.id.content.
        final WebView web = (WebView) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
        waitFor("the authorize page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(followRedirect(web));
        AlertDialog result = nextAlert(before);
        // Pressing the positive button lets UATwitter finish, which the next wait checks.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("UATwitter closes", twitter::isFinishing);
        return result;
    }

    @Test
    public void demoFromAFacebookPageLoadsAnAppNamedAfterThePage() {
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        // A lone ACTION_DOWN on the search field is enough to start DemoFacebookSearch.
        demo.findViewById(R.id.demo_fb_search).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DemoFacebookSearch search = launch(DemoFacebookSearch.class, nextStarted(demo));
        ((EditText) search.findViewById(R.id.demo_facebook_search_input)).setText("volvo");
        final ListView pages = (ListView) search.findViewById(R.id.demo_facebook_search_list);
        // The list fills later; with the term volvo, exactly one page is expected.
        waitFor("the pages found", () -> pages.getCount() == 1);
        pages.performItemClick(pages.getAdapter().getView(0, null, pages), 0, 0);

        // Picking the page restarts Demo with the page's id in FACEBOOK_ID; that Demo then goes
        // through the splash to Template.
        Intent again = nextStarted(search);
        assertEquals("120556394610", again.getStringExtra(Demo.FACEBOOK_ID));
        SplashScreen splash = launch(SplashScreen.class, nextStarted(launch(Demo.class, again)));
        Template t = launch(Template.class, nextStarted(splash));
        // The demo code saved in preferences must map, in the server's created codes, to the uid
        // saved beside it.
        String code = t.getSharedPreferences("demo", 0).getString("code", "");
        assertEquals("Volvo Cars Haarlem", UAModel.getInstance(t).getAppName());
        assertEquals(t.getSharedPreferences("demo", 0).getString("uid", ""), CoreApi.createdCodes.get(code));
    }

    /** The drawer's demo button, tapped on its word: the code, share by email, Facebook and Twitter, save, and try again. */
    @Test
    public void demoButtonSharesSavesAndTriesAgain() throws Exception {
        Template t = startDemo();
        t.findViewById(R.id.actionbarMenu).performClick();
        settle(300);
        TextView word = (TextView) t.findViewById(R.id.demo_menu_button_share_text);
        assertEquals("Save or share this demo", word.getText().toString());
        ViewGroup button = (ViewGroup) word.getParent();
        // The centre of the word, in the button's coordinates, since the word's left and top are
        // relative to its parent button.
        float x = word.getLeft() + word.getWidth() / 2f, y = word.getTop() + word.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap on the word.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(300);
        assertTrue(current(t) instanceof UAFragShareSave);
        assertEquals("DEMO1", text(t, R.id.demo_share_save_menu_code));

        // Option 0 is email, 1 is Facebook and 2 is Twitter, as the checks after each call show.
        shareOption(t, 0);
        Intent send = nextStarted(t);
        assertEquals("The Volvo Demo app", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail's text ends with the same demo code the screen shows.
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("Your demo code: DEMO1"));
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        shareOption(t, 1);
        assertEquals("The Volvo Demo app", Facebook.lastParams.getString("name"));
        shareOption(t, 2);
        assertEquals(UATwitter.class.getName(), nextStarted(t).getComponent().getClassName());

        t.findViewById(R.id.demo_share_save_menu_save_button).performClick();
        settle(300);
        assertTrue(current(t) instanceof UAFragSaveForm);
        // A new address on each run, so the server never treats it as taken.
        String email = "saver" + System.nanoTime() + "@obbetix.nl";
        fillSaveForm(t, email, "secret1", "secret1");
        // Done once the server holds the account and the header shows the congratulations title.
        waitFor("the confirmation", () -> ShareApi.accounts.containsKey(email)
                && text(t, R.id.demo_save_form_header).equals(lang(t, UALanguage.UALang.demo_congrats_title_label)));
        // The same save button then leads back to the share screen.
        t.findViewById(R.id.demo_save_btn).performClick();
        settle(300);
        assertTrue(current(t) instanceof UAFragShareSave);

        t.findViewById(R.id.demo_share_save_menu_tryagain_button).performClick();
        // Confirming try again starts Demo and finishes Template.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Demo.class.getName(), nextStarted(t).getComponent().getClassName());
        assertTrue(t.isFinishing());
    }

    /** The demo is shared on Facebook as this app (its key in oauth_consumer.properties), not with a placeholder id. */
    @Test
    public void demoFacebookShareUsesTheAppsFacebookKey() {
        Template t = startDemo();
        t.findViewById(R.id.demo_menu_button).performClick();
        settle(300);
        shareOption(t, 1);
        assertEquals("obx-fb-220784", Facebook.lastAppId);
    }

    @Test
    public void saveFormRefusesAShortPasswordAMismatchAndATakenEmail() {
        Template t = startDemo();
        t.findViewById(R.id.demo_menu_button).performClick();
        settle(300);
        t.findViewById(R.id.demo_share_save_menu_save_button).performClick();
        settle(300);

        // A five-letter password is refused; six letters pass that check, as the next two calls
        // show.
        fillSaveForm(t, "new@obbetix.nl", "abcde", "abcde");
        assertEquals(lang(t, UALanguage.UALang.demo_alert_signup_incorrect_password_text_label), alertText(latestAlert()));
        fillSaveForm(t, "new@obbetix.nl", "abcdef", "abcdeg");
        assertEquals(lang(t, UALanguage.UALang.demo_alert_signup_mismatch_password_text_label), alertText(latestAlert()));
        // The taken-email refusal depends on the server's answer, so it is waited for as an alert
        // different from the mismatch alert.
        AlertDialog before = latestAlert();
        fillSaveForm(t, "taken@obbetix.nl", "abcdef", "abcdef");
        assertEquals(lang(t, UALanguage.UALang.demo_alert_signup_existing_email_text_label), alertText(nextAlert(before)));
    }

    /**
     * Opens the share list and taps the item at that index in the newest alert; the index picks
     * the service.
     */
    private static void shareOption(Template t, int option) {
        t.findViewById(R.id.demo_share_save_menu_share_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * Fills all three fields and presses save; any alert it raises is left for the caller to read.
     */
    private static void fillSaveForm(Template t, String email, String password, String confirmation) {
        ((EditText) t.findViewById(R.id.demo_save_form_email)).setText(email);
        ((EditText) t.findViewById(R.id.demo_save_form_password)).setText(password);
        ((EditText) t.findViewById(R.id.demo_save_form_password_confirm)).setText(confirmation);
        t.findViewById(R.id.demo_save_btn).performClick();
    }
}
