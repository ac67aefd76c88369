package nl.obbetix.share;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ShareModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller that starts the sharing process on facebook's platform.
 */
public class FacebookShare extends Share {

    public static final String NAME = "name",
            CAPTION = "caption",
            DESCRIPTION = "description",
            LINK = "link",
            PICTURE = "picture";
    private static final String TAG = FacebookShare.class.getName();
    private ShareModel.FacebookAppShare fModel;
    private String key, secret;

    public FacebookShare(Context context) {
        super(context);
        initFacebookShare();
    }

    /**
     * Initializes the model.
     */
    private void initFacebookShare() {
        fModel = sModel.getFacebookAppShare();
        // A key from the KeysModel wins; the properties file is used only when that key is null or
        // empty.
        key = kModel.getFacebookKey();
        if (key == null || key.isEmpty()) {
            key = getKey(FACEBOOK);
        }
        // The secret always comes from the properties file and is never read from the KeysModel.
        secret = getSecret(FACEBOOK);
        UALogger.log("FacebookShare.class", "key: " + key);
    }

    /**
     * Shares the app on facebook.
     */
    public void shareApp() {
        UALogger.log("FacebookShare.class", "shareApp() called!");
        Bundle params = new Bundle();
        params.putString(NAME, fModel.getTitle());
        params.putString(CAPTION, fModel.getCaption());
        params.putString(DESCRIPTION, fModel.getDescription());
        params.putString(LINK, fModel.getLink());
        params.putString(PICTURE, fModel.getIcon());
        share(params);
    }

    /**
     * Shares the app on facebook, with an image.
     *
     * @param name        The name/title of the message.
     * @param description The description of the message.
     * @param caption     The caption of the message.
     * @param imageUrl    The URL of the image to be shared.
     * @param postId      The link of the post.
     */
    public void shareWithImageFromUrl(String name, String description, String caption, String imageUrl, String postId) {
        Bundle bundle = new Bundle();
        bundle.putString(NAME, name);
        bundle.putString(DESCRIPTION, description);
        bundle.putString(CAPTION, caption);
        bundle.putString(PICTURE, imageUrl);
        bundle.putString(LINK, postId);

        share(bundle);
    }

    /**
     * Shares on facebook without an image; nothing is shared when an image
     * path is given.
     *
     * @param name        The name/title of the message.
     * @param description The description of the message.
     * @param caption     The caption of the message.
     * @param imagePath   The image's local path.
     * @param postId      The link of the post.
     * @param imExtension Not used.
     */
    public void shareWithImageFromFile(String name, String description, String caption, String imagePath, String postId, String imExtension) {
        // Unlike the other share methods, this one checks the network before sharing.
        if (!UANetwork.isConnectingToInternet(context)) {
            noNetwork();
        } else if (imagePath == null || imagePath.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString(NAME, name);
            bundle.putString(DESCRIPTION, description);
            bundle.putString(CAPTION, caption);
            bundle.putString(LINK, postId);

            share(bundle);
        }
    }

    /**
     * Shares a demo to facebook using the values in the JSONObject given.
     *
     * @param obj Demo configuration
     */
    public void shareDemo(JSONObject obj) {
        // A demo is shared with this app's own key (the properties file), not the demo app's. This
        // replaces the instance key for every later share made through this object, not just for
        // the demo.
        key = getKey(FACEBOOK);

        Bundle params = new Bundle();

        try {
            // The values are read in order; on a JSONException the remaining keys are skipped, but
            // share still runs with the values already collected.
            params.putString(NAME, obj.getString("name"));
            params.putString(CAPTION, obj.getString("caption"));
            params.putString(DESCRIPTION, obj.getString("description"));
            params.putString(LINK, obj.getString("link"));
            params.putString(PICTURE, obj.getString("picture"));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        share(params);
    }

    /**
     * @param name        The name/title of the message.
     * @param description The description of the message.
     * @param caption     The caption of the message.
     * @param imageUrl    The URL of the image to be shared.
     * @param postId      The link of the post.
     * @throws UAShareException Thrown when a required value is null or empty.
     */
    public void shareImage(String name, String description, String caption, String imageUrl, String postId) throws UAShareException {
        Bundle bundle = new Bundle();
        // Caption is the only value that may be null or empty here.
        if (name == null || name.isEmpty()) {
            throw new UAShareException("Name must not be null or empty!");
        }
        if (description == null || description.isEmpty()) {
            throw new UAShareException("Description must not be null or empty!");
        }
        if (imageUrl == null || imageUrl.isEmpty()) {
            throw new UAShareException("Image URL must not be null or empty!");
        }
        if (postId == null || postId.isEmpty()) {
            throw new UAShareException("Post link must not be null or empty!");
        }

        bundle.putString(NAME, name);
        bundle.putString(DESCRIPTION, description);
        bundle.putString(CAPTION, caption);
        bundle.putString(PICTURE, imageUrl);
        bundle.putString(LINK, postId);

        share(bundle);
    }

    /**
     * Shares to facebook with the values given via the <code>Bundle
     * bundle</code>.
     *
     * @param bundle The data to be shared.
     */
    private void share(Bundle bundle) {
        // A new Facebook instance is built on every share, using whatever key is set at that time.
        Facebook fb = new Facebook(key);
        fb.dialog(context, "feed", bundle, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                UALogger.log("FacebookShare.class", "complete");
                // Success is reported only when the dialog returns values; a complete result with
                // no values shows no alert.
                if (values != null) {
                    if (values.size() > 0) {
                        postSuccess();
                        UALogger.log("FacebookShare.class", "post_id: " + values.getString("post_id"));
                    }
                }
            }

            @Override
            public void onFacebookError(FacebookError e) {
                postFailure();
                UALogger.log("FacebookShare.class", "facebook error: " + e.getMessage(), UALogger.ERROR);
                UALogger.logException(TAG, e);

            }

            @Override
            public void onError(DialogError e) {
                postFailure();
                UALogger.log("FacebookShare.class", "error: " + e.getMessage(), UALogger.ERROR);

            }

            // A cancel is only logged and shows the user no alert.
            @Override
            public void onCancel() {
                UALogger.log("FacebookShare.class", "cancelled", UALogger.ERROR);

            }
        });
    }
}
