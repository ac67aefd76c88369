/*
 * Activity that shares a message and an image on Twitter in steps, running the network work on
 * background tasks. onCreate reads the consumer key and secret from the preferences TwitterShare
 * writes, then starts RequestTokenTask, which loads the authorize page into a full-screen WebView.
 * When the page redirects to CALLBACK_URL, the WebView client takes the verifier from it and
 * starts PostTask. PostTask exchanges the verifier for an access token and posts the stored
 * message with its image. Every path ends in showResult, whose alert finishes the activity, and
 * RequestTokenTask must set requestToken before PostTask reads it.
 */
package nl.obbetix.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Posts what {@link TwitterShare} left in its preferences: takes a request token with the
 * consumer key, shows Twitter's authorize page, takes the access token with the verifier that the
 * page hands to the callback, posts the message with the image, then shows the outcome and
 * finishes.
 */
public class UATwitter extends Activity {

    /**
     * The authorize page sends the user here; the WebView catches it.
     */
    public static final String CALLBACK_URL = "uatwitter://callback";

    private static final String TAG = UATwitter.class.getName();
    /**
     * Result codes passed from PostTask to showResult; any other value shows the failure texts.
     */
    private static final int SUCCESS = 1, DUPLICATE = 2, FAILURE = 0;
    /**
     * Twitter's error code for a status that was posted already.
     */
    private static final int DUPLICATE_STATUS_CODE = 187;

    /**
     * Holds the message, image file, image URL and consumer credentials that TwitterShare left.
     */
    private SharedPreferences sPref;
    private UALanguage language;
    private Twitter twitter;
    /**
     * Set in RequestTokenTask.onPostExecute on the main thread and read by PostTask; the callback
     * can only fire after the authorize page that this token opened.
     */
    private RequestToken requestToken;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = UAModel.getInstance(this).getLanguage();
        sPref = getSharedPreferences(TwitterShare.TWITTER_PREF_KEY, MODE_PRIVATE);

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL, such as Twitter's own login pages, loads in the WebView as usual.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // Without a verifier the user did not allow the app.
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    showResult(FAILURE);
                } else {
                    new PostTask().execute(verifier);
                }
                // Returning true keeps the WebView from trying to load the custom callback scheme.
                return true;
            }
        });
        setContentView(webView);

        twitter = new TwitterFactory().getInstance();
        // The consumer key and secret must be set before any OAuth call; they read as empty
        // strings when TwitterShare stored none.
        twitter.setOAuthConsumer(sPref.getString(TwitterShare.TWITTER_KEY, ""), sPref.getString(TwitterShare.TWITTER_SECRET, ""));
        new RequestTokenTask().execute();
    }

    /**
     * Takes a request token, then opens the authorize page.
     */
    private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
        @Override
        protected RequestToken doInBackground(Void... params) {
            try {
                // Passing CALLBACK_URL makes Twitter send the user back to that address, where the
                // WebView client catches it.
                return twitter.getOAuthRequestToken(CALLBACK_URL);
            } catch (TwitterException e) {
                UALogger.logException(TAG, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestToken token) {
            if (token == null) {
                showResult(FAILURE);
            } else {
                requestToken = token;
                webView.loadUrl(token.getAuthorizationURL());
            }
        }
    }

    /**
     * Takes the access token for the verifier and posts the message, with the image file or else
     * the image at the URL.
     */
    private class PostTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... verifier) {
            InputStream image = null;
            try {
                // The Twitter instance keeps the access token, and that token authorizes the
                // updateStatus call below.
                twitter.getOAuthAccessToken(requestToken, verifier[0]);
                StatusUpdate update = new StatusUpdate(sPref.getString(TwitterShare.TWITTER_MESSAGE, ""));
                // A missing file key gives an empty path, which is no file, so the URL branch is
                // tried next; with neither, the message is posted alone.
                File file = new File(sPref.getString(TwitterShare.TWITTER_IMAGE_FILE, ""));
                String url = sPref.getString(TwitterShare.TWITTER_IMAGE_URL, "");
                if (file.isFile()) {
                    update.media(file);
                } else if (!url.isEmpty()) {
                    image = new URL(url).openStream();
                    // The URL's last path segment serves as the media file name; the stream is
                    // closed in finally.
                    update.media(Uri.parse(url).getLastPathSegment(), image);
                }
                twitter.updateStatus(update);
                return SUCCESS;
            } catch (TwitterException e) {
                UALogger.logException(TAG, e);
                // Error code 187 marks a status already posted, which gets its own texts instead
                // of the failure ones.
                return e.getErrorCode() == DUPLICATE_STATUS_CODE ? DUPLICATE : FAILURE;
            } catch (IOException e) {
                UALogger.logException(TAG, e);
                return FAILURE;
            } finally {
                if (image != null) {
                    try {
                        image.close();
                    } catch (IOException e) {
                        UALogger.logException(TAG, e);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }
    }

    /**
     * Shows the outcome; its button closes this screen.
     */
    private void showResult(int result) {
        String title, text, ok;
        if (result == SUCCESS) {
            title = language.getString(UALanguage.UALang.general_alert_share_success_title_label);
            text = language.getString(UALanguage.UALang.general_alert_share_success_text_label);
            ok = language.getString(UALanguage.UALang.general_alert_share_success_ok_label);
        } else if (result == DUPLICATE) {
            title = language.getString(UALanguage.UALang.general_alert_twitter_duplicate_title);
            text = language.getString(UALanguage.UALang.general_alert_twitter_duplicate_text);
            ok = language.getString(UALanguage.UALang.general_alert_twitter_duplicate_btn_ok);
        } else {
            title = language.getString(UALanguage.UALang.general_alert_share_failure_title_label);
            text = language.getString(UALanguage.UALang.general_alert_share_failure_text_label);
            ok = language.getString(UALanguage.UALang.general_alert_share_failure_ok_label);
        }
        // The alert's button reaches this callback, which closes the screen whichever outcome was
        // shown.
        UAMessage.displayGeneralAlert(this, title, text, ok, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                finish();
                return false;
            }
        }));
    }
}
