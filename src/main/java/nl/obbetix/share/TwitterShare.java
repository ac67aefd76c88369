package nl.obbetix.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ShareModel;
import nl.obbetix.model.UALanguage;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/**
 * This controller takes care of the sharing of the apps promotional message to
 * Twitter.
 */
public class TwitterShare extends Share {
    public static final String TWITTER_LINK = "twitter_link";
    public static final String TWITTER_PREF_KEY = "twitter_pref";
    public static final String TWITTER_MESSAGE = "twitter_msg";
    public static final String TWITTER_IMAGE = "twitter_image";
    public static final String TWITTER_IMAGE_URL = "twitter_image_url";
    public static final String TWITTER_IMAGE_FILE = "twitter_image_file";
    public static final String TWITTER_KEY = "twitter_key";
    public static final String TWITTER_SECRET = "twitter_secret";
    private static final String TAG = TwitterShare.class.getName();
    private Twitter twitter;
    private String key, secret;
    private ShareModel.TwitterAppShare tModel;
    private SharedPreferences sPref;
    private SharedPreferences.Editor editor;

    public TwitterShare(Context context) {
        super(context);
        initTwitterShare();
    }

    /**
     * This method is called when the app is running, but also when the demo is
     * starting. The shared preferences are set, so it is possible to share
     * things like demo messages.
     */
    private void initTwitterShare() {
        key = getKey(TWITTER);
        secret = getSecret(TWITTER);
        UALogger.log(TAG, "key: " + key);

        tModel = sModel.getTwitterAppShare();
        twitter = new TwitterFactory().getInstance();
        // A key or secret missing from the properties is left unset; canPost then refuses the share.
        if (key != null && secret != null) {
            twitter.setOAuthConsumer(key, secret);
        }

        initPreferences();
    }

    /**
     * In twitter sharing is done via the activity {@linkplain UATwitter} . This
     * activity needs some data, which can be passed to it via the shared
     * preferences. The consumers key and secret are passed via the shared
     * preferences, by adding these values to the preferences.
     *
     * @see UATwitter
     */
    private void initPreferences() {
        // UATwitter reads its data from these preferences, so each value must be committed before
        // share starts the activity. An earlier share's image is cleared: each share sets its own.
        sPref = context.getSharedPreferences(TWITTER_PREF_KEY, Context.MODE_PRIVATE);
        editor = sPref.edit();
        editor.putString(TWITTER_KEY, key);
        editor.putString(TWITTER_SECRET, secret);
        editor.remove(TWITTER_IMAGE_URL);
        editor.remove(TWITTER_IMAGE_FILE);
        editor.commit();
    }

    /**
     * This method is create to share the demo of a twitter stream. The creator
     * of the demo is supposed to give his JSONObject in a certain form. The
     * performance of this share depends on this form.
     */
    public void shareDemo(JSONObject obj) {
        String msg;
        String img;

        try {
            msg = obj.getString(TWITTER_MESSAGE);
            img = obj.getString(TWITTER_IMAGE);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
            postFailure();
            return;
        }

        if (!msg.isEmpty()) {
            editor.putString(TWITTER_MESSAGE, msg);
            // An empty image value is still stored as the image URL.
            editor.putString(TWITTER_IMAGE_URL, img);
            editor.commit();
            share();
        } else {
            postFailure();
        }
    }

    /**
     * Shares the message and link of the app's twitter share configuration.
     */
    public void shareApp() {
        // The message and the link are joined by a single space, for example "Try this app" + " "
        // + link.
        String msg = tModel.getMessage() + " ";
        String link = tModel.getLink();

        editor.putString(TWITTER_MESSAGE, msg + link);
        editor.commit();
        share();
    }

    /**
     * The argument <code>url</code> is the URL of either an internet resource,
     * or a local resource. It is not tested, so <i>please make sure</i> the
     * string passed as argument is an image!
     *
     * @param message Message send to twitter.
     * @param imgUrl  URL of the image.
     */
    public void shareWithImageFromUrl(String message, final String imgUrl) {
        UALogger.log(TAG + "#shareWithImageFromUrl", "message: "+ message +", url: "+ imgUrl);
        editor.putString(TWITTER_MESSAGE, message);
        editor.putString(TWITTER_IMAGE_URL, imgUrl);
        editor.commit();
        share();
    }

    /**
     * Shares a message with a local image file. It is not tested, so
     * <i>please make sure</i> the file is an image!
     *
     * @param message Message send to twitter.
     * @param file    The image file.
     */
    public void shareWithImageFromFile(String message, File file) {
        // file must not be null; getAbsolutePath is called on it before anything else.
        UALogger.log(TAG + "#shareWithImageFromFile", "message: "+ message +", file: "+ file.getAbsolutePath());
        editor.putString(TWITTER_MESSAGE, message);
        editor.putString(TWITTER_IMAGE_FILE, file.getAbsolutePath());
        editor.commit();
        share();
    }

    /**
     * This method opens the activity <i>UATwitter</i>, which shares the apps
     * promotional message.
     *
     * @see UATwitter
     */
    private void share() {
        // The placeholder check comes before the network check, so a missing key shows the failure
        // alert even when offline.
        if (!canPost()) {
            UAMessage.displayGeneralAlert(context, language.getString(UALanguage.UALang.general_alert_share_failure_title_label), language.getString(UALanguage.UALang.general_alert_share_failure_text_label), language.getString(UALanguage.UALang.general_alert_share_failure_ok_label), new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    return false;
                }
            }));
        } else if (UANetwork.isConnectingToInternet(context)) {
            UALogger.log(TAG, "Network available");
            // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK
            // fails on Android.
            Intent i = new Intent(context, UATwitter.class);
            context.startActivity(i);
        } else {
            noNetwork();
        }
    }

    /**
     * Checks if an app can actually post. When the key and/or the secret is
     * missing Twitter probably won't allow it.
     *
     * @return A boolean is returned. A boolean tells if the app can share to
     * twitter.
     */
    private boolean canPost() {
        // The key and secret must be present and not the placeholder values.
        return key != null && secret != null && !key.equals("twitter-key") && !secret.equals("twitter-secret");
    }
}
