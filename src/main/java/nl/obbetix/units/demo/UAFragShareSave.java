/*
 * Shows the demo's save-and-share menu: the stored demo code, a share button, a save button that
 * opens the registration form and a try-again button that restarts the demo. onCreateView inflates
 * the layout and calls iniUnit, which sets up everything and reads the code from the "demo"
 * preferences; the share handlers later read the stored name from the same file. The share button
 * opens a four-item chooser. Its first three entries build an email intent, a Facebook JSON
 * payload or a Twitter JSON payload from localized strings. The save button pushes UAFragSaveForm
 * onto the back stack, so that form's final button returns here.
 */
package nl.obbetix.units.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;

import nl.obbetix.downloaders.ImageDownloader;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.Demo;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragShareSave extends Unit {

    private static final String ICON_TAG 					= "icon";
    private static final String MESSAGE_TAG 				= "message";
    private static final String LINK_TAG 					= "link";
    private static final String TITLE_TAG 					= "title";
    private static final String CAPTION_TAG 				= "caption";
    private static final String DESCRIPTION_TAG 			= "description";

    private static final String TAG                 		= "DemoUnitFragment.class";

    /**
     * Name of the preferences file. UAFragSaveForm opens the same file by the literal "demo", so
     * the code, name and uid stored there are shared between both screens.
     */
    public static final String DEMO = "demo";

    private TextView demoShareSaveHeader, demoShareSaveCodeText, demoShareSaveCode, demoShareSaveSeperator, demoShareSaveInfo;
    private Button demoShareButton, demoSaveButton, demoTryAgainButton;
    /**
     * Read once in iniUnit from UAModel; the share chooser and its handlers take their strings
     * from it directly.
     */
    private UALanguage language;
    private Context context;
    private SharedPreferences sPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.demo_save_share_menu, container, false);
        iniUnit();
        return rootView;
    }

    public void iniUnit() {
        // context and sPref are set first because every listener installed below uses them when
        // clicked.
        context = rootView.getContext();
        sPref = context.getSharedPreferences(DEMO, context.MODE_PRIVATE);

        language = UAModel.getInstance(context).getLanguage();
        setUnitTitle(getResources().getString(R.string.demo_sidebar_save_label));

        demoShareSaveHeader = (TextView) rootView.findViewById(R.id.demo_share_save_menu_header);
        demoShareSaveCodeText = (TextView) rootView.findViewById(R.id.demo_share_save_menu_code_text);
        demoShareSaveCode = (TextView) rootView.findViewById(R.id.demo_share_save_menu_code);
        demoShareSaveSeperator = (TextView) rootView.findViewById(R.id.demo_share_save_menu_seperator);
        demoShareSaveInfo = (TextView) rootView.findViewById(R.id.demo_share_save_menu_info);
        demoShareButton = (Button) rootView.findViewById(R.id.demo_share_save_menu_share_button);
        demoSaveButton = (Button) rootView.findViewById(R.id.demo_share_save_menu_save_button);
        demoTryAgainButton = (Button) rootView.findViewById(R.id.demo_share_save_menu_tryagain_button);


        demoShareSaveHeader.setText(getLanguageString(UALanguage.UALang.demo_save_label));
        demoShareSaveCodeText.setText(getLanguageString(UALanguage.UALang.demo_save_code_title_label));
        // The stored code is shown in upper case; with no stored code the placeholder "?" appears.
        demoShareSaveCode.setText(sPref.getString("code","?").toUpperCase());
        demoShareSaveSeperator.setText(getResources().getString(R.string.demo_or_label));
        demoShareSaveInfo.setText(getLanguageString(UALanguage.UALang.demo_save_info_label));
        demoShareButton.setText(getLanguageString(UALanguage.UALang.demo_save_share_button_label));
        setShareListener(demoShareButton);
        demoSaveButton.setText(getLanguageString(UALanguage.UALang.demo_save_save_button_label));
        demoSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds to the back stack before replacing, so popBackStack in the form's
                // confirmation step, or the back key, brings this menu back.
                Fragment fragment = new UAFragSaveForm();
                FragmentTransaction ft = ((SlidingFragmentActivity) context).getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ft.replace(R.id.frame_container, fragment);
                ft.commit();
            }
        });

        demoTryAgainButton.setText(getLanguageString(UALanguage.UALang.demo_save_tryagain_button_label));
        demoTryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               displayAlert();
            }
        });

    }

    /**
     * The option list is built on each click, so its labels come from the language object at that
     * moment. Positions map 0 to email, 1 to Facebook and 2 to Twitter. Position 3, cancel,
     * matches no branch, so the list dialog just closes as it does on any selection.
     */
    private void setShareListener(Button shareIcon) {

        shareIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CharSequence[] share_options = {
                        language.getString(UALanguage.UALang.images_alert_share_email),
                        language.getString(UALanguage.UALang.images_alert_share_facebook),
                        language.getString(UALanguage.UALang.images_alert_share_Twitter),
                        language.getString(UALanguage.UALang.images_alert_share_cancel)};

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(share_options, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int pos) {

                        if (pos == 0) {
                            // The email branch is asynchronous. ImageDownloader fetches the icon
                            // from this URL and hands the resulting File to the Handler in
                            // msg.obj, and only then is the email intent started.
                            final String url = UAModel.getInstance(context).getResourcesModel().getIconUrl();
                            final Handler h = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    File f = (File) msg.obj;
                                    Intent eI = new Intent(Intent.ACTION_SEND);
                                    eI.setType("plain/html");
                                    // Subject and body fill their placeholder with the stored
                                    // name, or an empty string if none is stored. The body also
                                    // appends two HTML line breaks, the code label and the stored
                                    // code before Html.fromHtml converts it.
                                    eI.putExtra(Intent.EXTRA_SUBJECT, language.getStringWithPlaceholder(UALanguage.UALang.demo_share_email_subject_label
                                            , new String[]{sPref.getString("name","")}));
                                    eI.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(language.getStringWithPlaceholder(UALanguage.UALang.demo_share_email_text_label
                                            , new String[]{sPref.getString("name","")}) + "<br/><br/>"
                                            +language.getString(UALanguage.UALang.demo_save_code_title_label)
                                            + " " + sPref.getString("code","")));
                                    eI.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + f.getAbsolutePath()));
                                    context.startActivity(eI);
                                    return false;
                                }
                            });

                            //download the icon, then attach it to the e-mail
                            new ImageDownloader(context, h).execute(new String[]{url});
                        }

                        if (pos == 1) {
                            // Payload for FacebookShare.shareDemo: name, caption, picture (the
                            // logo URL), link (the obbetix_url resource) and description. The name
                            // and description are personalized with the stored name.
                            JSONObject json = new JSONObject();
                            String title = language.getStringWithPlaceholder(UALanguage.UALang.demo_share_facebook_name
                                    , new String[]{sPref.getString("name","")});
                            String caption = language.getString(UALanguage.UALang.demo_share_facebook_caption);
                            String facebookUrl = UAModel.getInstance(context).getResourcesModel().getLogoUrl();
                            String description = language.getStringWithPlaceholder(UALanguage.UALang.demo_share_facebook_description,
                                    new String[]{sPref.getString("name","")});
                            // On a JSONException the error is only logged, and the partly filled
                            // object is still shared.
                            try {
                                json.put("name", title);
                                json.put(CAPTION_TAG, caption);
                                json.put("picture", facebookUrl);
                                json.put(LINK_TAG, getResources().getString(R.string.obbetix_url));
                                json.put(DESCRIPTION_TAG, description);
                            } catch (JSONException e) {
                                UALogger.logException(TAG, e);
                            }
                            new FacebookShare(getActivity()).shareDemo(json);
                        }
                        if (pos == 2) {
                            // Payload for TwitterShare.shareDemo: the message personalized with
                            // the stored name under twitter_msg and a logo URL under
                            // twitter_image.
                            JSONObject json = new JSONObject();
                            String msg = language.getStringWithPlaceholder(UALanguage.UALang.demo_share_twitter_label,
                                    new String[]{sPref.getString("name","")});
                            try {
                                json.put("twitter_msg", msg);
                                json.put("twitter_image", rModel.getLogoUrl());
                            } catch (JSONException e) {
                                UALogger.logException(TAG, e);
                            }
                            (new TwitterShare(getActivity())).shareDemo(json);

                        }

                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Asks before restarting. The positive button launches the Demo activity and finishes the
     * hosting one, which discards this menu and its back stack; the negative button only
     * dismisses.
     */
    private void displayAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getLanguageString(UALanguage.UALang.demo_alert_save_tryagain_title_label));
        builder.setMessage(getLanguageString(UALanguage.UALang.demo_alert_save_tryagain_text_label));
        builder.setPositiveButton(getLanguageString(UALanguage.UALang.demo_alert_save_tryagain_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(rootView.getContext(), Demo.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.demo_cancel_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
