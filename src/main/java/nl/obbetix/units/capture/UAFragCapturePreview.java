package nl.obbetix.units.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that shows a preview of the captured image
 *
 */
public class UAFragCapturePreview extends Unit{

    private final static String TAG = UAFragCapturePreview.class.getName();

    private UAModel uaModel;

    // The image preview
    private ImageView preview;
    // The image preview location
    private File previewImage;

    // The buttons
    private Fontastic saveButton, redoButton, shareButton;

    // The model for this unit
    private UAModelCapture cModel;

    // The language object
    private UALanguage language;

    // The name of the application
    private String appName;

    // The key for the image in the api request
    private static final String IMAGE = "image";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.capture_preview, container, false);
        uaModel = UAModel.getInstance(getActivity());
        cModel = (UAModelCapture)getUnitModel();
        language = uaModel.getLanguage();
        appName = getString(R.string.app_name);

        initCaptureUnit();

        return rootView;
    }

    /**
     * Will initialize all components
     */
    private void initCaptureUnit(){
        setPreviewImage();
        setSaveButton();
        setShareButton();
        setRetryButton();
    }

    /**
     * This method will handle the save button
     */
    private void setSaveButton(){

        saveButton=(Fontastic) rootView.findViewById(R.id.capture_save_button);
        saveButton.setText(getResources().getString(R.string.ft_save));
        saveButton.setTextSize(30);
        saveButton.setTextColor(getResources().getColor(R.color.white));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pattern uses "hh", a 12-hour clock without AM/PM, so the timestamp keeps the
                // name distinct only to the second within each half day, e.g.
                // "yyyy-MM-dd(hh:mm:ss)" gives names like appName + "2015-03-07(02:14:09)" +
                // ".jpg".
                CharSequence datetime = DateFormat.format("yyyy-MM-dd(hh:mm:ss)",new Date().getTime());

                File photo =
                        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName+datetime.toString()+".jpg");

                // Copies the cached capture, so share can still use it and onDestroy deletes only
                // the cache file.
                try {
                    InputStream in = new FileInputStream(previewImage);
                    OutputStream out = new FileOutputStream(photo);
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    // Nothing was saved: the user is told so instead of the success toast.
                    UALogger.logException(TAG, e);
                    UAMessage.displayGeneralAlert(getActivity(),
                            getLanguageString(UALang.general_alert_title),
                            getLanguageString(UALang.general_alert_text),
                            getLanguageString(UALang.general_alert_button_ok), null);
                    return;
                }

                // Registers the new file with the media scanner so it shows up in gallery apps
                // without waiting for a full rescan.
                MediaScannerConnection.scanFile(getActivity(), new String[]{photo.getPath()}, new String[]{"image/jpeg"}, null);

                Toast.makeText(getActivity(), getLanguageString(UALang.capture_image_save_success_alert_text), Toast.LENGTH_SHORT).show();

            }
        });


    }

    /**
     * This method will handle the share button
     */
    private void setShareButton(){

        shareButton=(Fontastic) rootView.findViewById(R.id.capture_share_button);
        shareButton.setText(getResources().getString(R.string.ft_share));
        shareButton.setTextSize(25);
        shareButton.setTextColor(getResources().getColor(R.color.white));

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });


    }

    /**
     * This method will handle the retry button
     */
    private void setRetryButton(){
        redoButton=(Fontastic) rootView.findViewById(R.id.capture_redo_button);
        redoButton.setText(getResources().getString(R.string.ft_retry));
        redoButton.setTextSize(30);
        redoButton.setTextColor(getResources().getColor(R.color.white));
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning to the previous fragment on the back stack is what lets the user take
                // the picture again.
                getFragmentManager().popBackStack();
            }
        });

    }

    /**
     * This method will set the image preview
     */
    private void setPreviewImage(){

        preview = (ImageView)rootView.findViewById(R.id.capture_preview);
        // Every capture uses the same cache file name (appName + ".jpg"), so this path is fixed
        // and is overwritten by each new capture.
        previewImage = new File(getActivity().getExternalCacheDir(), appName+".jpg");
        // Picasso caches by source, and the file path never changes, so without clearing the cache
        // an earlier capture would be shown instead of the new one.
        PicassoTools.clearCache(Picasso.with(getActivity()));
        Picasso.with(getActivity())
                .load(previewImage)
                .into(preview);

    }

    @Override
    public void onDestroy() {
        // The cached preview is removed when the fragment goes away; a saved copy stays.
        super.onDestroy();

        // Delete the cached preview image
        previewImage.delete();

    }

    /**
     *
     * This method will generate all the share options
     *
     */
    public void share() {

        // Set the options that will be displayed
        final CharSequence[] shareOptions = {
                getLanguageString(UALang.home_deal_alert_share_email),
                getLanguageString(UALang.home_deal_alert_share_facebook),
                getLanguageString(UALang.home_deal_alert_share_twitter),
                getLanguageString(UALang.home_deal_alert_share_cancel)};

        // Create the dialog and set the options
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set the click listener
        builder.setItems(shareOptions, new DialogInterface.OnClickListener() {
            // Positions follow the order of shareOptions; position 3 (cancel) matches no branch
            // and only dismisses the dialog.
            public void onClick(DialogInterface dialog, int pos) {

                if(pos == 0) {
                    shareEmail();
                }
                if(pos == 1){
                    shareFacebook();
                }
                if(pos == 2){
                    shareTwitter();
                }
                dialog.dismiss();
            }
        });

        // Show it
        builder.show();

    }

    /**
     * This method will share with mail
     */
    private void shareEmail(){

        // Get the title and message
        String subject = language.getStringWithPlaceholder(UALang.capture_share_email_subject_notitle, new String[]{appName});
        String description = language.getStringWithPlaceholder(UALang.capture_share_email_text, new String[]{appName});

        // Use a different way to send this so we can set a subject
        try {

            EmailShare shareHelper = new EmailShare(getActivity());
            // The image is attached from the cache file, and the subject and text are passed
            // separately so the mail can carry a subject line.
            shareHelper.shareFromFile(previewImage, "text/plain", subject, description, null);

        } catch (FileNotFoundException e) {

            // Log exception and display error message
            UALogger.logException(TAG, e);
            UAMessage.displayGeneralAlert(getActivity(),
                    getLanguageString(UALang.general_alert_title),
                    getLanguageString(UALang.general_alert_text),
                    getLanguageString(UALang.general_alert_button_ok),
                    new Handler(new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            // Returning false leaves the message unhandled; the alert only informs
                            // the user and nothing happens after it is dismissed.
                            return false;
                        }
                    }));

        }
    }

    /**
     * This will share the image with facebook
     */
    private void shareFacebook(){

        // Encode the image
        String encodedImage = BitmapHelper.getBase64StringFromPath(previewImage.getAbsolutePath());

        // Create json with encoded image
        JSONObject json = new JSONObject();
        try {
            // The image travels as a Base64 string under the "image" key; if the put fails, the
            // request is still sent with an empty body.
            json.put(IMAGE, encodedImage);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        // The handler that will handle the upload of the image
        Handler imageUploadHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Get image url from json
                JSONObject json = (JSONObject) msg.obj;
                // If the response has no "url", this stays empty and the Facebook share still runs
                // with an empty image URL.
                String imageUrl = "";
                try {
                    imageUrl = json.getString("url");
                } catch (JSONException e) {
                    UALogger.logException(TAG, e);
                }

                // Share it
                FacebookShare shareHelper = new FacebookShare(getActivity());
                // Facebook gets a hosted URL rather than the local file, which is why the image is
                // uploaded to the api first.
                shareHelper.shareWithImageFromUrl(appName, language.getStringWithPlaceholder(UALang.capture_share_facebook_text, new String[]{appName}), "", imageUrl, UAModel.getInstance(getActivity()).getProxyUrl());

                // Log it
                UALogger.log(UAFragCapturePreview.class.getName(), "Image URL: " + imageUrl);

                // The handler runs only after the upload request replies, and it expects msg.obj
                // to be the response JSONObject.
                return false;
            }
        });

        // Upload to api
        ApiRequest.makeRequestForResponse(true, getResources().getString(R.string.base_api_url)
                + getResources().getString(R.string.capture_image_api_url) + cModel.getUid(), getActivity(), json, "basic", imageUploadHandler);

    }

    /**
     * This method will share with twitter
     */
    private void shareTwitter(){

        TwitterShare shareHelper = new TwitterShare(getActivity());
        shareHelper.shareWithImageFromFile(language.getStringWithPlaceholder(UALang.capture_share_twitter_text, new String[]{appName}), previewImage);

    }
}
