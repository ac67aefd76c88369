package nl.obbetix.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.KeysModel;
import nl.obbetix.model.ShareModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;

/**
 * Class that is the superclass of the shares to Facebook, Twitter, and email.
 * Some methods in this class are used to create and delete the cache.
 *
 * @see FacebookShare
 * @see TwitterShare
 * @see EmailShare
 */

abstract public class Share {
    public static final int FACEBOOK = 0;
    public static final int TWITTER = 1;

    private static final String SHARE_BIN = "share_bin";
    private static final String TAG = Share.class.getName();
    /**
     * These are static, so every Share subclass uses one preferences file and one editor. They are
     * created by the first instance and keep its context.
     */
    private static SharedPreferences sPrefShareBinCollector;
    private static SharedPreferences.Editor binEditor;

    protected Context context;
    protected Properties properties;
    protected UAModel uaModel;
    protected KeysModel kModel;
    protected ShareModel sModel;
    protected UALanguage language;

    public Share(Context context) {
        this.context = context;
        initShare();
    }

    /**
     * Loads the models and the consumer properties and cleans up previously
     * shared files.
     */
    private void initShare() {
        uaModel = UAModel.getInstance(context);
        sModel = uaModel.getShareModel();
        kModel = uaModel.getKeysModel();
        language = uaModel.getLanguage();
        AssetManager am = context.getResources().getAssets();
        InputStream iStream;
        try {
            iStream = am.open("oauth_consumer.properties");
            properties = new Properties();
            // If the asset cannot be opened, properties stays null. Every later getKey or
            // getSecret call then calls initShare again, which also reruns the cleanup.
            properties.load(iStream);
        } catch (IOException e) {
            UALogger.logException(TAG, e);
        }

        // Every new Share instance deletes the files recorded by earlier shares. A file that was
        // just attached may be removed once the next share object is built.
        cleanupHistory();
    }

    /**
     * After sharing a history of shares is kept, so the bin can be emptied
     * later.
     *
     * @param filePath The file to be removed later.
     */
    public void addImage(String filePath) {
        initBin();
        if (filePath != null && !filePath.isEmpty()) {
            // A random UUID is the preference key, so the same path added twice is stored twice.
            binEditor.putString(UUID.randomUUID().toString(), filePath);
            // commit writes synchronously, so the path is saved before the email intent is
            // started.
            binEditor.commit();
        }
    }

    /**
     * There is no bin yet, so it is created, only when necessary.
     */
    private void initBin() {
        if (sPrefShareBinCollector == null) {
            sPrefShareBinCollector = context.getSharedPreferences(SHARE_BIN, Context.MODE_PRIVATE);
            binEditor = sPrefShareBinCollector.edit();
        }
    }

    /**
     * Deletes the files of previously shared items that were kept in the bin.
     */
    private void cleanupHistory() {

        UALogger.log(Share.class.getName(), "Share history cleanup");
        initBin();
        Map<String, ?> files = sPrefShareBinCollector.getAll();
        if (files != null && files.size() > 0) {
            UALogger.log(Share.class.getName(), "files found: " + files.size());
            for (Map.Entry<String, ?> entry : files.entrySet()) {
                String key = entry.getKey();
                String value = (String) entry.getValue();
                File file = new File(value);
                // An entry whose file cannot be deleted, including one that is already gone, stays
                // in the bin and is tried again on every cleanup.
                boolean result = file.delete();
                if (result) {
                    UALogger.log(Share.class.getName(), "deleted: " + value);
                    // The removals are only queued on the shared editor; they are written by the
                    // next commit, which happens in addImage.
                    binEditor.remove(key);
                } else {
                    UALogger.log(Share.class.getName(), "could not delete: " + value);
                }
            }

            // A media scan of external storage is requested so that the deleted images drop out of
            // the media index; the result is ignored.
            MediaScannerConnection.scanFile(context,
                    new String[]{Environment.getExternalStorageDirectory().toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    }
            );
        } else {
            UALogger.log(Share.class.getName(), "files found: 0");
        }
    }

    /**
     * @param twitterOrFacebook Could be either Share.TWITTER or Share.FACEBOOK.
     *                          Use this argument to request either facebooks key or twitters key.
     * @return The key is returned. It is a String.
     */
    protected String getKey(int twitterOrFacebook) {
        // The key is "" when the properties cannot be loaded or the type is unknown, and null when
        // the property is missing.
        String key = "";

        if (propertiesReady()) {
            switch (twitterOrFacebook) {
                case FACEBOOK:
                    key = properties.getProperty("graph.facebook.com.consumer_key");
                    break;
                case TWITTER:
                    key = properties.getProperty("twitter.com.consumer_key");
                    break;
                default:
                    break;
            }
        }

        return key;
    }

    /**
     * @param twitterOrFacebook Could be either Share.TWITTER or Share.FACEBOOK.
     *                          Use this argument to request either facebooks secret or twitters secret.
     * @return The secret is returned. This is a String.
     */
    protected String getSecret(int twitterOrFacebook) {
        // The secret uses the same defaults as getKey: "" when unreadable or the type is unknown,
        // null when the property is missing.
        String secret = "";

        if (propertiesReady()) {
            switch (twitterOrFacebook) {
                case FACEBOOK:
                    secret = properties.getProperty("graph.facebook.com.consumer_secret");
                    break;
                case TWITTER:
                    secret = properties.getProperty("twitter.com.consumer_secret");
                    break;
                default:
                    break;
            }
        }

        return secret;
    }

    /**
     * @return Properties are readable. This method returns a boolean.
     */
    private boolean propertiesReady() {
        if (properties == null) {
            // This retries loading, which also repeats the model loading and the cleanup.
            initShare();
        }

        return properties != null;
    }

    /**
     * This method is called when the sharing of the apps promotional message
     * was successful.
     */
    protected void postSuccess() {
        // The alert's handler ignores the button press; the alert only informs the user.
        UAMessage.displayGeneralAlert(context, language.getString(UALanguage.UALang.general_alert_share_success_title_label), language.getString(UALanguage.UALang.general_alert_share_success_text_label), language.getString(UALanguage.UALang.general_alert_share_success_ok_label), new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }));
    }

    /**
     * This method is called when the device is connected to the internet, but
     * the sharing of the apps promotional message was not successful.
     */
    protected void postFailure() {
        UAMessage.displayGeneralAlert(context, language.getString(UALanguage.UALang.general_alert_share_failure_title_label), language.getString(UALanguage.UALang.general_alert_share_failure_text_label), language.getString(UALanguage.UALang.general_alert_share_failure_ok_label), new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }));
    }

    /**
     * This method is called when the promotional message was not send because
     * the device was not connected to the internet.
     */
    protected void noNetwork() {
        UAMessage.displayGeneralAlert(context, language.getString(UALanguage.UALang.general_alert_noconnection_title), language.getString(UALanguage.UALang.general_alert_noconnection_text), language.getString(UALanguage.UALang.general_alert_noconnection_button_ok), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }));
    }


}
