/*
 * Collects an email address and password to register the demo app, checks them locally, posts them
 * to the register endpoint and then turns the same screen into a confirmation. onCreateView
 * inflates the layout, opens the "demo" preferences and calls iniUnit, which binds the views and
 * installs the signup click handler. A valid submission goes to registerDemoApp, whose Handler
 * either shows an alert or calls showSignupConfirmation. That method hides the inputs and swaps
 * the button's listener, so the next tap pops the back stack. The uid read from the preferences is
 * appended to the request URL.
 */
package nl.obbetix.units.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragSaveForm extends Unit {

    /**
     * Keys of the JSON body built in registerDemoApp; UID_TAG is instead the preferences key whose
     * value ends the request URL.
     */
    private static final String EMAIL_TAG 			= "email";
    private static final String PASSWORD_TAG 		= "password";
    private static final String UID_TAG 			= "uid";

    private static final String TAG                 = UAFragSaveForm.class.getName();

    private TextView demoSaveHeader;
    private Button demoSaveButton;
    private TextView demoSaveFormTitle, demoSaveFormTitle2, demoSaveFormTitle3;
    private EditText demoSaveEmail;
    private EditText demoSavePassword;
    private EditText demoSavePasswordConfirm;
    /**
     * Taken from the inflated view in onCreateView. displayAlert builds its dialogs from it, and
     * setConfirmationButton casts it to SlidingFragmentActivity, so any other host activity would
     * throw a ClassCastException on that tap.
     */
    private Context context;
    /**
     * Same preferences file that UAFragShareSave opens as DEMO; here it is only read, for the uid.
     */
    private SharedPreferences sPref;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.demo_save_form, container, false);
        context = rootView.getContext();
        // context and sPref are set before iniUnit because the dialogs and the request started
        // from its click handlers use them.
        sPref = context.getSharedPreferences("demo", context.MODE_PRIVATE);
        iniUnit();
        return rootView;
    }

    /**
     * Needs rootView to be inflated first. The second and third title views are only bound here;
     * showSignupConfirmation later fills them and makes them visible.
     */
    public void iniUnit() {
        //SET FOR DEMO APPS
        demoSaveHeader = (TextView) rootView.findViewById(R.id.demo_save_form_header);
        demoSaveFormTitle = (TextView) rootView.findViewById(R.id.demo_save_form_title);
        demoSaveFormTitle2 = (TextView) rootView.findViewById(R.id.demo_save_form_title_2);
        demoSaveFormTitle3 = (TextView) rootView.findViewById(R.id.demo_save_form_title_3);
        demoSaveEmail = (EditText) rootView.findViewById(R.id.demo_save_form_email);
        demoSavePassword = (EditText) rootView.findViewById(R.id.demo_save_form_password);
        demoSavePasswordConfirm = (EditText) rootView.findViewById(R.id.demo_save_form_password_confirm);
        demoSaveButton = (Button) rootView.findViewById(R.id.demo_save_btn);

        demoSaveHeader.setText(getLanguageString(UALanguage.UALang.demo_signup_button_label));
        demoSaveFormTitle.setText(getLanguageString(UALanguage.UALang.demo_signup_info_label));
        demoSaveEmail.setHint(getLanguageString(UALanguage.UALang.demo_signup_field_email_label));
        demoSavePassword.setHint(getLanguageString(UALanguage.UALang.demo_signup_field_password_label));
        demoSavePasswordConfirm.setHint(getLanguageString(UALanguage.UALang.demo_signup_field_password_confirmation_label));

        setSignupButton();
    }

    public boolean isValidEmail( CharSequence target)  {
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * One-button dialog used for every validation and server error; the button only dismisses, so
     * the typed input stays in place for correction.
     */
    private void displayAlert(String title, String message){
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(getLanguageString(UALanguage.UALang.demo_alert_signup_missing_input_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void setSignupButton() {
        demoSaveButton.setText(getLanguageString(UALanguage.UALang.demo_signup_button_label));
        demoSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and only the first failure is shown: missing email
                // or password, malformed email, short password, then mismatched confirmation. The
                // confirmation field has no empty check of its own; an empty one simply fails the
                // equality test.
                if (demoSaveEmail.getText().toString().isEmpty() ||
                        demoSavePassword.getText().toString().isEmpty()) {
                    displayAlert(getLanguageString(UALanguage.UALang.demo_alert_signup_missing_input_title_label)
                            , getLanguageString(UALanguage.UALang.demo_alert_signup_missing_input_text_label));
                } else {
                    if (isValidEmail(demoSaveEmail.getText())) {
                        // Length above 5 means at least six characters: "abc12" is rejected, while
                        // "abc123" goes on to the confirmation check.
                        if (demoSavePassword.getText().toString().length() > 5) {
                            if (demoSavePassword.getText().toString().equals(demoSavePasswordConfirm.getText().toString())) {
                                //correct!
                                registerDemoApp();
                            } else { //Passwords don't match
                                displayAlert(getResources().getString(R.string.general_alert_noload_title), getLanguageString(UALanguage.UALang.demo_alert_signup_mismatch_password_text_label));
                            }

                        } else { //Password too short
                            displayAlert(getResources().getString(R.string.general_alert_noload_title), getLanguageString(UALanguage.UALang.demo_alert_signup_incorrect_password_text_label));
                        }

                    } else { //Email incorrect
                        displayAlert(getResources().getString(R.string.general_alert_noload_title), getLanguageString(UALanguage.UALang.demo_alert_signup_incorrect_email_text_label));
                    }


                }
            }
        });

    }

    private void setConfirmationButton() {
        // Replaces the signup listener on the same button, so after success a tap leaves the
        // screen instead of submitting again; popping the back stack reverses the transaction that
        // showed this fragment.
        demoSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = ((SlidingFragmentActivity)context).getSupportFragmentManager();
                fm.popBackStack();
            }
        });
    }

    /**
     * Called only from the success branch of registerDemoApp's Handler. It hides the three inputs,
     * reveals the two extra titles, fills every text with the congratulation strings and then
     * rewires the button.
     */
    private void showSignupConfirmation() {
        demoSaveFormTitle2.setVisibility(View.VISIBLE);
        demoSaveFormTitle3.setVisibility(View.VISIBLE);
        demoSaveEmail.setVisibility(View.GONE);
        demoSavePassword.setVisibility(View.GONE);
        demoSavePasswordConfirm.setVisibility(View.GONE);

        demoSaveHeader.setText(getLanguageString(UALanguage.UALang.demo_congrats_title_label));
        demoSaveFormTitle.setGravity(Gravity.LEFT);
        demoSaveFormTitle.setText(getLanguageString(UALanguage.UALang.demo_congrats_info1_label));
        demoSaveFormTitle2.setText(getLanguageString(UALanguage.UALang.demo_congrats_info2_label));
        demoSaveFormTitle3.setText(getLanguageString(UALanguage.UALang.demo_congrats_info3_label));
        demoSaveButton.setText(getLanguageString(UALanguage.UALang.demo_ok_button_label));

        setConfirmationButton();
    }

    private void registerDemoApp() {

        // Receives the API result. An arg1 of 1 means success, 0 carries an ApiRequest.ApiError in
        // obj, and any other value shows the server-error alert.
        Handler h = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) { //parse for response code
                    case 1:
                        showSignupConfirmation();
                        break;
                    case 0:
                        ApiRequest.ApiError error =  (ApiRequest.ApiError)msg.obj;
                        // Only the exact message "email is taken" gets the existing-email alert;
                        // any other error text falls back to the general alert.
                        if(error.getErrorMessage().equals("email is taken"))
                            displayAlert(getLanguageString(UALanguage.UALang.demo_alert_signup_existing_email_title_label), getLanguageString(UALanguage.UALang.demo_alert_signup_existing_email_text_label));
                        else
                            displayAlert(getLanguageString(UALanguage.UALang.general_alert_title), getLanguageString(UALanguage.UALang.general_alert_text));
                        break;
                    default:
                        displayAlert(getLanguageString(UALanguage.UALang.general_alert_errorserver_title), getLanguageString(UALanguage.UALang.general_alert_errorserver_text));
                        break;
                }
                // Returning false lets the Handler's own handleMessage also run after this
                // callback.
                return false;
            }
        });

        JSONObject json = new JSONObject();
        // A JSONException is only logged, and the request below is still sent with whatever fields
        // were already put.
        try {
            json.put(EMAIL_TAG, demoSaveEmail.getText().toString());
            json.put(PASSWORD_TAG, demoSavePassword.getText().toString());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        // The URL is the base path, then the register path, then the stored uid; with no uid
        // saved, the empty default leaves the URL ending at the register path.
        ApiRequest.makeRequestForResponse(false, getString(R.string.base_api_url) + getString(R.string.register_demo_api_url)
                + sPref.getString(UID_TAG, ""), context, json, "basic", h);
    }

}
