/*
 * Posts an app-promotion message and link to a Twitter timeline through SocialAuth. A share starts
 * by building a SocialAuthAdapter around a TwitterAppShareListener and calling authorize. When the
 * login dialog completes, that listener posts the status, and MessageListener shows a success or
 * failure toast. The adapter is one static field shared by every instance: it is set when a flow
 * starts and cleared by each dialog outcome, so shareApp will not start a new flow while one is
 * still open.
 */
package nl.obbetix.social;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ShareModel;
import nl.obbetix.model.UAModel;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONObject;

public class TwitterSharer {

    private static final String TAG = TwitterSharer.class.getName();

    /**
     * Static so that the in-progress check in shareApp spans all instances; non-null means an
     * authorization flow has started and has not yet reported back.
     */
    private static SocialAuthAdapter adapter;
    private Context context;

    public TwitterSharer(Context context) {
        this.context = context;
    }

    public void shareApp() {

        // Nothing happens when the model has no share data or no Twitter share entry, or when an
        // earlier flow has not yet reached onBack, onCancel, onComplete or onError.
        ShareModel shareModel = UAModel.getInstance(context).getShareModel();
        if (shareModel != null) {

            ShareModel.TwitterAppShare appShare = shareModel.getTwitterAppShare();
            if (appShare != null && TwitterSharer.adapter == null) {
                TwitterSharer.adapter = new SocialAuthAdapter(
                        new TwitterAppShareListener(appShare));

                // Now let's begin the authentication process.
                TwitterSharer.adapter.authorize(context, SocialAuthAdapter.Provider.TWITTER);
            }
        }
    }

    public void shareDemo(JSONObject shareData) {
        // Unlike shareApp, this builds the share content from the given JSON and replaces any
        // adapter already in flight without checking it.
        ShareModel shareModel = new ShareModel(context, shareData);
        ShareModel.TwitterAppShare appShare = shareModel.getTwitterAppShare();
        TwitterSharer.adapter = new SocialAuthAdapter(new TwitterAppShareListener(appShare));
        TwitterSharer.adapter.authorize(context, SocialAuthAdapter.Provider.TWITTER);
    }

    private final class TwitterAppShareListener implements DialogListener {

        ShareModel.TwitterAppShare appShare;

        private TwitterAppShareListener(ShareModel.TwitterAppShare appShare) {
            this.appShare = appShare;
        }

        /**
         * Every dialog outcome resets the shared adapter, so a later shareApp call is no longer
         * blocked.
         */
        @Override
        public void onBack() {
            adapter = null;
        }

        @Override
        public void onCancel() {
            adapter = null;
        }

        @Override
        public void onComplete(Bundle values) {
            try {
                // Posts "message link" joined by one space. The adapter is cleared whether or not
                // updateStatus throws, so the next share can start a new flow.
                adapter.updateStatus(appShare.getMessage() + " " + appShare.getLink(), new MessageListener(), true);
                adapter = null;
            } catch (Exception e) {
                UALogger.logException(TAG, e);
                adapter = null;
            }

        }

        @Override
        public void onError(SocialAuthError error) {
            adapter = null;
        }

    }

    private final class MessageListener implements SocialAuthListener<Integer> {

        @Override
        public void onError(SocialAuthError socialAuthError) {
            TwitterSharer.this.makeFailureToast();
        }

        @Override
        public void onExecute(String s, Integer t) {
            // A result code of 400 counts as failure; any other code shows the success toast.
            if (t == 400) {
                TwitterSharer.this.makeFailureToast();
            } else {
                TwitterSharer.this.makeSuccessToast();
            }
        }
    }

    /**
     * Both toasts are centred on screen and use the context given to the constructor.
     */
    private void makeSuccessToast() {
        Toast toast = Toast.makeText(this.context, "Twitter timeline has been updated", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void makeFailureToast() {
        Toast toast = Toast.makeText(this.context, "Could not update Twitter timeline", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
