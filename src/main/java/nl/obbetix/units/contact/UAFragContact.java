/*
 * Builds the contact screen: a list of contacts from the unit's model, with three footer views
 * below it for newsletter signup, sharing the app and a notification switch. onCreateView caches
 * the shared preferences and editor, inflates the layout and calls iniContactUnit, which builds
 * each footer before attaching the footers and the adapter to the list. The newsletter form and
 * the switch post JSON to the API through ApiRequest and handle the reply in Handler callbacks
 * that show alerts, restore the typed input or roll the switch back. The switch's first state, its
 * listener and the reply callback all read and write the one CONTACT_NOTIFICATIONS preference.
 * When isDemo is true, the network and share actions show an alert instead of running.
 */
package nl.obbetix.units.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAIconButton;
import nl.obbetix.geocoder.GeocodeLocator;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;
import nl.obbetix.share.FacebookShare;
import nl.obbetix.share.TwitterShare;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.jraf.android.backport.switchwidget.Switch;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UAFragContact extends Unit implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = UAFragContact.class.getName();
    /**
     * Built in iniContactUnit from contactList, or with no items and a count of 0 when the model
     * has no contacts.
     */
    private ContactUnitAdapter adapter;
    /**
     * The unit model cast to the contact type; the newsletter, sharing and notification setups all
     * read their settings from it.
     */
    private UAModelContact contactModel;
    private List<ModelContactItem> contactList;

    /**
     * Taken from the root view in iniContactUnit and again in initNotifications;
     * getCurrentLocation builds its progress dialog with it.
     */
    private Context context;

    // Notification
    public static final String CONTACT_NOTIFICATIONS = "contact-notif";

    // Web-service tags
    public static final String CONTACT_NEWS_JSON_UNITUID_TAG = "unit_uid";
    /**
     * JSON keys for the newsletter request body and reply; the reply's result flag uses the same
     * key as the notification reply.
     */
    public static final String CONTACT_NEWS_JSON_EMAIL_TAG = "email";
    public static final String CONTACT_NEWS_JSON_RESPONSE_TAG = "success";
    public static final String CONTACT_NEWS_JSON_COMMENT_TAG = "comment";
    /**
     * JSON keys for the notification toggle request and reply.
     */
    public static final String CONTACT_NOTIF_DEVICE_UID_TAG = "device_uid";
    public static final String CONTACT_NOTIF_STATE_TAG = "state";
    public static final String CONTACT_NOTIF_RESPONSE_TAG = "success";

    // Views
    private View contactItem;
    /**
     * The three footer views are inflated by their init methods and must be set before
     * iniContactUnit adds them to the list.
     */
    private View newsletter;
    private Switch notifSwitch;
    private Fontastic shareTwitter;
    private Fontastic shareFacebook;
    private Fontastic shareEmail;
    private View shareContainer;
    private View notifications;

    // Color sheme
    private ColorSchemeModel color;

    // Preferences
    private SharedPreferences preferences;
    /**
     * Each write to CONTACT_NOTIFICATIONS is followed by commit(), which writes synchronously, so
     * a later read in the switch listener sees the new value.
     */
    private SharedPreferences.Editor editor;

    // Location
    private String currentAddress;

    private UAModel uaModel;
    private UALanguage language;

    /**
     * The name shown in the notification texts: from the demo preferences in demo mode, otherwise
     * from the app_name resource.
     */
    private String appName;

    /* *********************************************************
     * ******************** LIFECYCLE **************************
     * ********************************************************* */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Preferences and editor are fetched before the layout is built because initNotifications,
        // called from iniContactUnit, reads and writes them.
        preferences = getPreferences();
        editor = getPreferenceEditor();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.contact_unit, container, false);
        iniContactUnit();

        return rootView;
    }

    /* *********************************************************************
     * ************************* INITIALIZATION ****************************
     * ********************************************************************* */

    private void iniContactUnit() {
        uaModel = UAModel.getInstance(getActivity());
        language = uaModel.getLanguage();

        // Init variables
        context = rootView.getContext();
        // getUnitModel must return a UAModelContact here, or the cast throws a ClassCastException.
        contactModel = (UAModelContact) getUnitModel();
        contactList = contactModel.getContacts();
        color = UAModel.getInstance(getActivity()).getColorSchemeModel();

        // getContacts returns null rather than an empty list when there are no contacts, so both
        // null and empty lead to the empty adapter below.
        if (contactList != null && contactList.size() > 0) {
            // Set adapter
            adapter = new ContactUnitAdapter(getActivity(), contactList, contactList.size());
        } else {

            adapter = new ContactUnitAdapter(getActivity(), null, 0);
            // inflate and inv. visibility
            contactItem = getActivity().getLayoutInflater().inflate(R.layout.contact_item,
                    null);
            RelativeLayout root = (RelativeLayout) contactItem.findViewById(R.id.contactItemRoot);
            root.setVisibility(View.GONE);
        }

        // These calls must come before the footers are added below, because they create the
        // newsletter, shareContainer and notifications views.
        initNewsletter();
        initSharing();
        initNotifications();

        // Select list of contacts
        ListView contactsLV = (ListView) rootView.findViewById(R.id.contactList);

        // Add footer views
        if(contactsLV.getFooterViewsCount() == 0) {
            // Footers are added before setAdapter, which older Android versions require; the false
            // argument makes them non-selectable, so tapping a form does not act like a list item.
            // The count check stops a second set of footers being added.
            contactsLV.addFooterView(newsletter, null, false);
            contactsLV.addFooterView(shareContainer, null, false);
            contactsLV.addFooterView(notifications, null, false);
        }

        // Set adapter
        contactsLV.setAdapter(adapter);
    }

    /**
     * Inits the newsletter (view and listeners)
     */
    private void initNewsletter() {

        newsletter = getActivity().getLayoutInflater().inflate(R.layout.contact_newsletter,
                null);

        // Set textview
        final TextView newsletterText = (TextView) newsletter
                .findViewById(R.id.contactNewsletterText);
        // Shows an empty text when the model has no newsletter text or it is the literal "null".
        newsletterText.setText(contactModel.getNewsletterText());

        // Email
        final EditText email = (EditText) newsletter.findViewById(R.id.contactNewsletterEmail);
        email.setHint(getLanguageString(UALanguage.UALang.contact_form_label_email));

        // Body
        final EditText body = (EditText) newsletter.findViewById(R.id.contactNewsletterBody);
        body.setHint(getLanguageString(UALanguage.UALang.contact_form_label_text));

        // Puts the device's current address at the start of the comment field; see
        // getCurrentLocation.
        final UAIconButton ownLocationButton = (UAIconButton)
                newsletter.findViewById(R.id.contactLocationBtn);
        ownLocationButton.getLeftIcon().setText(getResources().getString(R.string.ft_location));
        ownLocationButton.getLeftIcon().setTextSize(16);

        ownLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentLocation(body);
            }
        });

        // Dependant on comment allowed hide layout elements
        if(!contactModel.getNewsletterCommentAllowed()) {
            // The comment field and the location button are hidden together, since the button only
            // fills that field; a missing flag counts as not allowed.
            body.setVisibility(View.GONE);
            ownLocationButton.setVisibility(View.GONE);
        }

        final UAButton sendBtn = (UAButton) newsletter.findViewById(R.id.contactSendBtn);

        sendBtn.setText(getLanguageString(UALanguage.UALang.contact_button_send));

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Outside demo mode, the only check on the email is that it is not empty; its
                // format is left to the server.
                if(!isDemo()) {
                    // If the user entered and email then send.
                    // If not email is required !
                    if (!email.getText().toString().isEmpty()) {
                        // The fields are cleared right after the request starts, before any reply;
                        // a transport or API error brings the entered text back.
                        sendNewsletter(email.getText().toString(), body.getText().toString());
                        // Clear email and body for new entry
                        email.setText("");
                        body.setText("");
                    } else {
                        displayMessage(getLanguageString(UALanguage.UALang.contact_form_alert_unknownemail_title),
                                getLanguageString(UALanguage.UALang.contact_form_alert_unknownemail_text),
                                getLanguageString(UALanguage.UALang.contact_form_alert_unknownemail_button_ok));
                    }
                } else {
                    // In demo mode nothing is sent and the fields keep their text.
                    displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                        getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
                }
            }
        });
    }

    /**
     * Inits the notification layout and functionality
     */
    private void initNotifications() {

        // Builds the notification footer: a header text and label that name the app, and a switch
        // whose state mirrors the stored preference.
        notifications = getActivity().getLayoutInflater().inflate(
                R.layout.contact_notifications, null);

        // Set text
        // Get shared preferences to retrieve demo data
        context = rootView.getContext();
        // In demo mode the app name comes from the "demo" preferences file and falls back to an
        // empty string.
        SharedPreferences sPref = context.getSharedPreferences("demo",
                Context.MODE_PRIVATE);
        UALanguage language = UAModel.getInstance(context).getLanguage();

        TextView notifText = (TextView) notifications
                .findViewById(R.id.contactNotifHeaderText);

        if(isDemo()) {
            appName = sPref.getString("name", "");
        }
        else {
            appName = getActivity().getResources().getString(R.string.app_name);
        }
        
       
       
        // The name is substituted through the placeholder call and then again through
        // String.format, so the text may use either form; the format turns the percent signs
        // doubled in the placeholder's name back into single ones.
        String prefix = language.getStringWithPlaceholder(UALanguage.UALang.contact_notifications_label_text,
                new String[] { appName.replace("%", "%%") });
        notifText.setText(String.format(prefix, appName));

        TextView switchTitle = (TextView) notifications.findViewById(R.id.contactLVStreet);
        // The label is a format string whose placeholder receives appName.
        String notificationLabel = String.format(getLanguageString(UALanguage.UALang.contact_notifications_label), appName);
        switchTitle.setText(notificationLabel);

        notifSwitch = (Switch) notifications.findViewById(R.id.contactNotifSwitch);
        notifSwitch.setTextOff(getResources().getString(R.string.off));
        notifSwitch.setTextOn(getResources().getString(R.string.on));
        
        // In demo mode the switch gets only a click listener; it shows the alert and forces the
        // switch off.
        if(isDemo()) {
        	notifSwitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label), getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
					// No checked-change listener is attached in demo mode, so unchecking here
					// sends no request and does not touch the stored preference.
					notifSwitch.setChecked(false);
				
				}      	
            });
        }
        else {
        	
        	// Check whether shared prefs are available for notifications
            if(preferences.contains(CONTACT_NOTIFICATIONS)) {

                // Yes, preference is available, so only set checked/unchecked
                if(preferences.getBoolean(CONTACT_NOTIFICATIONS, true)) {
                    // The stored value sets the first state. The listener is attached only after
                    // this, so this setChecked sends no request.
                    notifSwitch.setChecked(true);
                } else {
                    notifSwitch.setChecked(false);
                }

            } else {
                // Default state is on, set prefs accordingly
                notifSwitch.setChecked(true);
                // On the first run the default "on" is stored at once, so the listener below
                // always has a stored value to compare with.
                editor.putBoolean(CONTACT_NOTIFICATIONS, true);
                editor.commit();
            }

            // Attached after the initial state is set, so only later changes reach the server.
            notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // If status changes, we send a message to the server
                    if (isChecked != preferences.getBoolean(CONTACT_NOTIFICATIONS, true)) {
                        // Sends only when the new state differs from the stored one. For example,
                        // stored true and the user turns the switch off: false != true, so a
                        // request goes out. A rollback stores the value before flipping the
                        // switch, so it sends nothing.
                        setNotificationState(isChecked);
                    }
                }
            });
        	
        }

       
    }

    /**
     * Inits the share layout and functionality
     */
    private void initSharing() {

        // Get layout
        shareContainer = getActivity().getLayoutInflater().inflate(R.layout.contact_share,
                null);

        // Set twitter share
        setTwitterButton();

        // Set facebook share
        setFacebookButton();

        // Set email share
        setEmailButton();

        TextView shareTitle = (TextView) shareContainer.findViewById(R.id.contactShareOn);
        shareTitle.setText(getLanguageString(UALanguage.UALang.contact_share_label));
    }

    /**
     * Sets up the facebook button for sharing
     */
    private void setFacebookButton() {

        // The icon is colored with the scheme's default button background. If the feature flags do
        // not allow Facebook sharing, the icon is hidden rather than disabled. Twitter and email
        // below follow the same pattern.
        shareFacebook = (Fontastic) shareContainer.findViewById(R.id.contactShareFacebook);
        shareFacebook.setTextColor(color.getButtDefaultBG());

        if(contactModel.canShareByFacebook()) {

            shareFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(!isDemo()) {
                        // A new share helper is built on each tap, on the current activity.
                        FacebookShare facebookShare = new FacebookShare(getActivity());
                        facebookShare.shareApp();
                    } else {
                        displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                                getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
                    }
                }
            });
        } else {
            // Cannot share by facebook, set visibility to gone
            shareFacebook.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the twitter button for sharing
     */
    private void setTwitterButton() {

        shareTwitter = (Fontastic) shareContainer.findViewById(R.id.contactShareTwitter);
        // Same setup as Facebook, gated on the Twitter share flag.
        shareTwitter.setTextColor(color.getButtDefaultBG());

        if(contactModel.canShareByTwitter()) {

            shareTwitter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(!isDemo()) {
                        TwitterShare twitterShare = new TwitterShare(getActivity());
                        twitterShare.shareApp();
                    } else {
                        displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                                getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
                    }
                }
            });

        } else {
            shareTwitter.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the email button for sharing
     */
    private void setEmailButton() {

        shareEmail = (Fontastic) shareContainer.findViewById(R.id.contactShareEmail);
        // Same setup as Facebook, gated on the email share flag.
        shareEmail.setTextColor(color.getButtDefaultBG());

        if(contactModel.canShareByEmail()) {

            shareEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(!isDemo()) {
                        // Share by email
                        EmailShare emailShare = new EmailShare(getActivity());
                        emailShare.shareApp();
                    } else {
                        displayAlert(getLanguageString(UALanguage.UALang.demo_alert_functionality_error_title_label),
                                getLanguageString(UALanguage.UALang.demo_alert_functionality_error_text_label));
                    }
                }
            });

        } else {
            shareEmail.setVisibility(View.GONE);
        }
    }

    /* *********************************************************************
     * ***************** EVENT / WEBSERVICE HANDLING ***********************
     * ********************************************************************* */

    /**
     * Sends the values to the server for registraton for newsletter
     *
     * @param email
     * @param comment
     */
    private void sendNewsletter(final String email, final String comment) {

        // The reply handler is defined first and runs later on the thread that owns it. The JSON
        // body is built after it and sent with it.
        try {

            final Handler newsHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    JSONObject jsonData;
                    // arg1 == 1 marks a reply that came through, with a JSONObject in obj. Any
                    // other value is a transport or API error, with an ApiError or null in obj.
                    if (msg.arg1 == 1) {

                        jsonData = (JSONObject) msg.obj;

                        try {
                            // If the reply has no boolean result flag, getBoolean throws and the
                            // error is only logged: no alert is shown and the cleared fields stay
                            // empty.
                            if(jsonData.getBoolean(CONTACT_NEWS_JSON_RESPONSE_TAG)) {

                                // The general alert needs a Handler; this one does nothing when
                                // the alert is closed.
                                Handler nullHandler = new Handler(new Handler.Callback() {

                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        return false;
                                    }
                                });

                                // Display request set to server is successful
                                UAMessage.displayGeneralAlert(getActivity(),
                                        getLanguageString(UALanguage.UALang.contact_alert_request_sent_title),
                                        getLanguageString(UALanguage.UALang.contact_alert_request_sent_text),
                                        getLanguageString(UALanguage.UALang.contact_alert_request_sent_ok),
                                        nullHandler);
                            } else {

                                Handler nullHandler = new Handler(new Handler.Callback() {

                                    @Override
                                    public boolean handleMessage(Message msg) {

                                        return false;
                                    }
                                });

                                // Display an alert that something went wrong with sending data to server!
                                UAMessage.displayGeneralAlert(getActivity(),
                                        getLanguageString(UALanguage.UALang.contact_form_alert_fail_title),
                                        getLanguageString(UALanguage.UALang.contact_form_alert_fail_text),
                                        getLanguageString(UALanguage.UALang.contact_form_alert_fail_button_ok),
                                        nullHandler);
                            }
                        } catch (JSONException e) {
                            UALogger.logException(TAG, e);
                        }

                    } else {

                        // The error object may be null, so the log line falls back to a fixed text
                        // instead of calling getErrorMessage.
                        ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                        // A transport error (no error object) or API error: the input comes back
                        // and the user is told.
                        UALogger.log(TAG, "error: " + (error != null ? error.getErrorMessage() : "no answer"), 2);
                        ((EditText) newsletter.findViewById(R.id.contactNewsletterEmail)).setText(email);
                        ((EditText) newsletter.findViewById(R.id.contactNewsletterBody)).setText(comment);
                        displayMessage(getLanguageString(UALanguage.UALang.general_alert_errorserver_title),
                                getLanguageString(UALanguage.UALang.general_alert_errorserver_text),
                                getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok));
                    }
                    return false;
                }
            });

            // Create JSONObject with data
            JSONObject newsJson = new JSONObject();
            // The body carries three keys: unit_uid, email and comment. The comment is sent even
            // when the comment field is hidden, in which case it is whatever text the hidden field
            // holds.
            newsJson.put(CONTACT_NEWS_JSON_UNITUID_TAG, contactModel.getUnitUid());
            newsJson.put(CONTACT_NEWS_JSON_EMAIL_TAG, email);
            newsJson.put(CONTACT_NEWS_JSON_COMMENT_TAG, comment);

            UALogger.log(TAG, "newsJson: " + newsJson, 1);

            // The endpoint URL is the base API URL resource joined with the newsletter path
            // resource. The "basic" argument is passed on to ApiRequest as is.
            ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url)
                    + getString((R.string.newsletter_url)), getActivity(), newsJson,
                    "basic", newsHandler);

        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Stores the requested notification state, sends it to the server with the device uid, and in
     * the reply callback confirms the switch, reports a refusal, or rolls the switch and
     * preference back on errors.
     */
    private void setNotificationState(final boolean state) {

        // First set/save state locally.
        // This state count for the next start and/or orientation changes.
        // The state is send to the server and if successful set to the
        // preferences there.
        editor.putBoolean(CONTACT_NOTIFICATIONS, state);
        editor.commit();

        try {

            // Create JSONObject with data
            JSONObject notifJson = new JSONObject();

            // The server learns which device to turn notifications on or off for from the device
            // uid.
            String deviceUid = UAModel.getInstance(getActivity()).getDeviceUid();

            notifJson.put(CONTACT_NOTIF_DEVICE_UID_TAG, deviceUid);
            // The state is sent as a JSON boolean, not a string.
            notifJson.put(CONTACT_NOTIF_STATE_TAG, state);

            final Handler notifHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {

                    JSONObject jsonData;
                    // Only a reply that came through reaches the success and refusal branches.
                    // Errors and parse failures drop to the rollback at the end.
                    if (msg.arg1 == 1) {

                        jsonData = (JSONObject) msg.obj;

                        try {
                            if (jsonData.getBoolean(CONTACT_NOTIF_RESPONSE_TAG)) {

                                // Set state of switch, then display message
                                notifSwitch.setChecked(state);
                                // The off message puts the app name from UAModel into its
                                // placeholder, not appName, which may be the demo name.
                                if (state) {
                                    displayMessage(getLanguageString(UALanguage.UALang.contact_notifications_on_title),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_text_android),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_button_ok));
                                } else {
                                    displayMessage(getLanguageString(UALanguage.UALang.contact_notifications_off_title),
                                            language.getStringWithPlaceholder(UALanguage.UALang.contact_notifications_off_text, new String[] { uaModel.getAppName() }),
                                            getLanguageString(UALanguage.UALang.contact_notifications_off_button_ok));
                                }

                                // Returns before the rollback, so the stored preference and the
                                // switch both keep the new state.
                                return true;

                            } else {

                                // A reply whose result flag is false only shows a message. It
                                // returns before the rollback, so the stored preference and the
                                // switch keep the requested state.
                                if (state) {

                                    displayMessage(getLanguageString(UALanguage.UALang.contact_notifications_on_title),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_text_off),
                                            getLanguageString(UALanguage.UALang.contact_notifications_on_button_ok));

                                } else {
                                    displayMessage(getLanguageString(UALanguage.UALang.contact_notifications_fail_title),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_text),
                                            getLanguageString(UALanguage.UALang.contact_notifications_fail_button_ok));
                                }
                                return false;
                            }
                        } catch (JSONException e) {
                            // A reply without a boolean result flag is logged and then handled
                            // like a transport error, rolling back below.
                            UALogger.logException(TAG, e);
                        }
                    }

                    // Set switch and stored state back to the opposite; the switch's listener
                    // sends nothing for a state that is already stored
                    editor.putBoolean(CONTACT_NOTIFICATIONS, !state);
                    editor.commit();
                    // For example, turning on fails: the preference is set to false first, then
                    // the switch goes off, and the listener compares false with false and sends
                    // nothing.
                    notifSwitch.setChecked(!state);

                    return false;
                }
            });

            ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url)
                    + getString((R.string.notification_toggle_url)), getActivity(), notifJson,
                    "basic", notifHandler);

        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Gets the current location of the user
     *
     * @param edit - the textbox that should be filled in with the location data
     */
    protected void getCurrentLocation(final EditText edit) {

        // The dialog is created before the demo check but shown only outside demo mode; the
        // handler dismisses it when the lookup ends.
        final ProgressDialog pDialog = new ProgressDialog(this.context);

        // Handler for response of reverse geocode
        Handler locationHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // The address is null when the lookup found nothing. The text then stays as it is,
                // but the dialog is still dismissed.
                UAAddress address = (UAAddress) msg.obj;

                // Access the current text
                String displayText = edit.getText().toString();

                // Prevent adding address twice to the edittext; no address found leaves the text
                if(address != null && (currentAddress == null || !currentAddress.equals(address.getFormattedAddress()))) {

                    // If something exists then check if there is an address to be removed
                    // Remove possible old address
                    if(currentAddress != null && displayText != null
                            && displayText.contains(currentAddress)) {
                        // Only the address this fragment inserted is removed, matched by exact
                        // text. If the user edited it, the old text stays and the new address is
                        // added in front of it.
                        displayText = displayText.replace(currentAddress, "");
                    }

                    // Add the address to the text
                    currentAddress = address.getFormattedAddress();
                    // The address goes in front of the user's text. For example, with
                    // currentAddress "A 1" and text "A 1 hi", a new address "B 2" gives " hi"
                    // after removal and "B 2 hi" after this line.
                    displayText = currentAddress + displayText;

                }

                // Update the text
                edit.setText(displayText);

                // Dismissing here closes the spinner that was shown before the lookup started.
                pDialog.dismiss();

                return false;
            }
        });


        if(!isDemo()) {

            pDialog.setMessage(getLanguageString(UALanguage.UALang.general_alert_loading));
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user can cancel the spinner. The handler still runs when the lookup returns and
            // updates the text.
            pDialog.setCancelable(true);
            pDialog.show();

            // First get location
            GeocodeLocator locator = new GeocodeLocator(getActivity());
            // The locator posts its result, a UAAddress or null, to locationHandler, which fills
            // the field and closes the dialog.
            locator.makeCurrentLocation(locationHandler);
        } else {
        	
        	// Demo mode gets the no-access location alert; the progress dialog built above is
        	// never shown.
        	displayAlert(getLanguageString(UALanguage.UALang.general_location_alert_save_noaccess_title), getLanguageString(UALanguage.UALang.general_location_alert_save_noaccess_text));
       
        }
    }

    /**
     * Returns true if it is a demo
     */
    public boolean isDemo() {

        // Demo mode is decided by the app_uid string resource alone: it is a demo when that
        // resource is empty. Every action in this class checks this first.
        return getResources().getString(R.string.app_uid).isEmpty();
    }

    /**
     * Displays an alert with a specific message
     *
     * @param title - The title of the message
     * @param message - The message itself
     */
    private void displayAlert(String title, String message) {

        // Uses the root view's context and a button label from the demo error strings, so it is
        // meant for the demo and location alerts.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(rootView.getContext());
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(getLanguageString(
                UALanguage.UALang.demo_alert_functionality_error_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void displayMessage(String title, String text, String btn) {
        // Shows the shared general alert with a handler that ignores its close event.
        UAMessage.displayGeneralAlert(getActivity(), title, text, btn, new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                return false;
            }
        }));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
