/*
 * Lets a user turn an activation code into a client-card account. The code and the device uid go
 * to the migrate-user endpoint, and a successful reply fills the shared UserModel singleton.
 * Vouchers are then fetched and stored, and after that the deals; the deals request starts only
 * from inside the vouchers callback, so deals always follow a voucher reply that held a "vouchers"
 * object. Every request reports back through a Handler whose message has arg1 of 1 with a
 * JSONObject, or 0 with an ApiRequest.ApiError. If the user is already activated when the view is
 * built, the unit moves straight on to the registered screen.
 */
package nl.obbetix.units.clientcard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.helpers.ServerLog;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A unit to activate a user as client
 */
public class UAFragClientcardActivation extends Unit {

    // log identifier
    private static final String TAG = "UAFragClientcardActivation.class";

    // Unit UI
    private static EditText activationCode;
    /**
     * These views sit in static fields, so each new instance of this unit overwrites them; the
     * click listener reads the code through activationCode at click time.
     */
    private static UAButton activateButton;
    private static ImageView headerLogo;
    private static LinearLayout logoWrapper;

    // Json params
    private static final String JSON_SUCCESS = "success";
    /**
     * CLIENTCODE and DEVICE_UID are the keys of the activation request body; USER_UID is read from
     * the "user" object of the reply.
     */
    public static final String CLIENTCODE = "clientcode";
    public static final String USER_UID = "user_uid";
    public static final String DEVICE_UID = "device_uid";

    public static final String ACTIVATION = "Activation";

    // Model
    private UAModelClientcard clientCardModel;
    /**
     * Reassigned from the UserModel singleton in the init, updateVouchers and updateDeals, so it
     * always holds the current shared instance.
     */
    private UserModel usrModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.cc_code_activate, container, false);

        // Runs after inflation because every view lookup in the init goes through rootView.
        iniClientActivationUnit();

        return rootView;
    }


    //======================================= INITIALIZATION =======================================
    private void iniClientActivationUnit() {
        usrModel = UserModel.getInstance(getActivity());
        // An already activated user is sent on to the registered screen, but the method does not
        // return, so the rest of the setup still runs on this view.
        if(usrModel.getActivated()){
            Fragment f = new UAFragClientcardRegistered();
            navigateWithNewPrimary(f, null);
        }
        setBackgroundColour(Color.WHITE);

        // Get models
        clientCardModel = (UAModelClientcard) getUnitModel();

        //------------------------------------------------ Style stuff
        ClientcardColourScheme ccs = clientCardModel.getColourScheme();
        GradientDrawable roundGreyBox = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded_grey_box);
        // Gives the rounded box a border 3 pixels wide in the separator colour of the client-card
        // colour scheme.
        roundGreyBox.setStroke(3, ccs.getSeparatorColour());

        // Both models come from the UAModel singleton and supply the header logo url and the logo
        // background colour.
        ResourcesModel rModel = UAModel.getInstance(getActivity()).getResourcesModel();
        ColorSchemeModel csModel = UAModel.getInstance(getActivity()).getColorSchemeModel();

        //------------------------------------------------ UI Elements
        TextView cca_tv_text = (TextView) rootView.findViewById(R.id.cca_tv_text);
        cca_tv_text.setText(getLanguageString(UALang.clientcard_label_retrieve));

        activationCode = (EditText) rootView.findViewById(R.id.cca_code);
        activationCode.setHint(getLanguageString(UALang.clientcard_label_code));

        activateButton = (UAButton) rootView.findViewById(R.id.cca_btn_activate);
        activateButton.setText(getLanguageString(UALang.clientcard_button_activate));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; a code of only spaces passes this check and is
                // sent as typed.
                if(activationCode.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), getLanguageString(UALang.clientcard_alert_inputmissing_text), Toast.LENGTH_SHORT).show();
                } else {

                    //create a handler; arg1 is 1 on success, 0 on a server error
                    Handler activatorHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // A reply with arg1 1 carries the parsed JSON body; the "success" flag
                            // inside it decides between storing the user and showing the failure
                            // toast.
                            if (msg.arg1 == 1) {
                                JSONObject obj = (JSONObject) msg.obj;

                                try {
                                    // When success is false the activation failed, and the user is
                                    // told so.
                                    if (obj.getBoolean(JSON_SUCCESS)) {
                                        // setUser must run first, because updateVouchers builds
                                        // its url from the user uid that setUser stores.
                                        if (setUser(obj)) {
                                            updateVouchers();
                                            checkClientcardRegistration();
                                            return true;
                                        } else {
                                            Toast.makeText(
                                                    getActivity(),
                                                    getLanguageString(UALang.clientcard_qr_alert_fail_title),
                                                    Toast.LENGTH_SHORT).show();

                                            ServerLog.send(
                                                    getActivity(),
                                                    TAG,
                                                    "iniClientActivationUnit()",
                                                    "User client-card information retrieved, but could not be stored. " +
                                                            "setUser(obj) returned false",
                                                    "error"
                                            );
                                            // The message counts as handled once success was true,
                                            // whether or not storing worked; a false success falls
                                            // through to return false.
                                            return true;
                                        }
                                    } else {
                                        Toast.makeText(
                                                getActivity(),
                                                getLanguageString(UALang.clientcard_qr_alert_fail_title),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ex) {
                                    // A reply without a readable "success" boolean ends here: it
                                    // is logged and the user sees no message.
                                    UALogger.logException(TAG, ex);
                                }

                            } else if (msg.arg1 == 0) {
                                // For a server error the alert text comes from the error key when
                                // there is one, else the general server-error text; the dismiss
                                // handler does nothing and returns false.
                                ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                                UAMessage.displayGeneralAlert(getActivity(
                                ),
                                        getLanguageString(UALang.general_alert_errorserver_title),
                                        error.getKey() == null ? getLanguageString(UALang.general_alert_errorserver_text) : getLanguageString(error.getKey()),
                                        getLanguageString(UALang.general_alert_errorserver_button_ok),
                                        new Handler(new Handler.Callback() {

                                            public boolean handleMessage(Message msg) {
                                                return false;
                                            }
                                        }
                                        ));
                            } else {
                                // Any arg1 other than 0 or 1 gets the general server-error alert
                                // with no dismiss handler.
                                UAMessage.displayGeneralAlert(
                                        getActivity(),
                                        getLanguageString(UALang.general_alert_errorserver_title),
                                        getLanguageString(UALang.general_alert_errorserver_text),
                                        getLanguageString(UALang.general_alert_errorserver_button_ok),
                                        null
                                );
                            }
                            return false;
                        }
                    });

                    //create json object
                    JSONObject userJson = new JSONObject();
                    try {
                        userJson.put(CLIENTCODE, activationCode.getText().toString());
                        // If either put throws, the failure is logged and sent to the server log,
                        // and the request below still goes out with whatever fields were added.
                        userJson.put(DEVICE_UID, UAModel.getInstance(getActivity()).getDeviceUid());
                    } catch (JSONException ex) {
                        UALogger.logException(TAG, ex);

                        ServerLog.send(
                                getActivity(),
                                TAG,
                                "iniClientActivationUnit()",
                                "JSON Exception while trying to build JSON object to retrieve user information from client code.",
                                "error"
                        );
                    }

                    //make request
                    ApiRequest.makeRequestForResponse(
                            true,
                            getResources().getString(R.string.base_api_url) +
                                    getResources().getString(R.string.migrate_user_url),
                            getActivity(),
                            userJson,
                            "basic",
                            activatorHandler
                    );

                }
            }
        });

        headerLogo = (ImageView) rootView.findViewById(R.id.cca_header_image);
        // Picasso scales the logo to fit inside 800 by 800 keeping its aspect ratio, so a 1600 by
        // 400 image loads as 800 by 200.
        Picasso.with(getActivity())
                .load(rModel.getLogoUrl())
                .resize(800, 800)
                .centerInside()
                .into(headerLogo);

        logoWrapper = (LinearLayout) rootView.findViewById(R.id.cca_header_wrapper);
        // The wrapper behind the logo takes the logo background colour of the app colour scheme
        // rather than the client-card scheme.
        logoWrapper.setBackgroundColor(csModel.getLogoBGColour());
    }

    /**
     * Passes the unit's own arguments bundle on to the registered screen, so arguments the unit
     * was opened with travel along.
     */
    public void checkClientcardRegistration(){
        Bundle bundle = getArguments();

        // When the unit was opened with homeToClient true, the flag and the dealItem parcelable
        // are written back under the same keys.
        if(bundle.containsKey("homeToClient") && bundle.getBoolean("homeToClient")){
            //update the bollean to get back
            bundle.putBoolean("homeToClient", true);
            bundle.putParcelable("dealItem", bundle.getParcelable("dealItem"));

        }

        //add the clientcardmodel to the params
        bundle.putParcelable("registerd", clientCardModel);

        // The client-card model is added under the key "registerd" before the navigation, and this
        // runs after setUser has already navigated once.
        navigateWithNewPrimary(new UAFragClientcardRegistered(), bundle);
    }


    /**
     * Copies the "user" object of the activation reply into the UserModel singleton and marks the
     * user activated; returns false on any JSONException.
     */
    private boolean setUser(Object obj) {

        try {
            // A reply without a "user" object throws here, before any field is written, so the
            // model is left unchanged.
            JSONObject userJson = ((JSONObject) obj).getJSONObject("user");

            UserModel usrModel = UserModel.getInstance(getActivity());

            // Each field follows the same rule: opt returns null for a missing key, which stores
            // an empty string, and otherwise the value is read with getString.
            usrModel.setClientcode(
                    userJson.opt(UserModel.UserDetail.CLIENT_CODE.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.CLIENT_CODE.key()));
            usrModel.setFirstname(
                    userJson.opt(UserModel.UserDetail.FIRST_NAME.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.FIRST_NAME.key()));
            usrModel.setLastname(
                    userJson.opt(UserModel.UserDetail.LAST_NAME.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.LAST_NAME.key()));
            usrModel.setPreposition(
                    userJson.opt(UserModel.UserDetail.PREPOSITION.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.PREPOSITION.key()));
            usrModel.setEmail(
                    userJson.opt(UserModel.UserDetail.EMAIL.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.EMAIL.key()));
            usrModel.setTelephone(
                    userJson.opt(UserModel.UserDetail.PHONE.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.PHONE.key()));
            usrModel.setStreet(
                    userJson.opt(UserModel.UserDetail.STREET.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.STREET.key()));
            usrModel.setPostalcode(
                    userJson.opt(UserModel.UserDetail.POSTALCODE.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.POSTALCODE.key()));
            usrModel.setCity(
                    userJson.opt(UserModel.UserDetail.CITY.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.CITY.key()));
            usrModel.setCountry(
                    userJson.opt(UserModel.UserDetail.COUNTRY.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.COUNTRY.key()));

            usrModel.setUserUid(
                    userJson.opt(USER_UID) == null ? "" : userJson.getString(
                            USER_UID));

            // Credits are read as an int, and a missing key stores -1; a string such as "12" is
            // coerced to 12, while a value that is not a number throws. Fields set before the
            // throw stay in the model and the user is not marked activated.
            usrModel.setCredits(
                    userJson.opt(UserModel.UserDetail.CREDITS.key()) == null ? -1 : userJson.getInt(
                            UserModel.UserDetail.CREDITS.key()));

            usrModel.setUserThumb(
                    userJson.opt(UserModel.UserDetail.USER_THUMB.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.USER_THUMB.key()));

            usrModel.setUserImage(
                    userJson.opt(UserModel.UserDetail.USER_IMAGE.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.USER_IMAGE.key()));

            usrModel.setBarcode(
                    userJson.opt(UserModel.UserDetail.BARCODE.key()) == null ? "" : userJson.getString(
                            UserModel.UserDetail.BARCODE.key()));

            // The user is marked activated only after every field was read without a
            // JSONException; a field the response leaves out is stored empty (credits -1).
            usrModel.setActivated(true);

            // setUser navigates to the registered screen itself, before the caller requests
            // vouchers and navigates again with the arguments bundle.
            navigateTo(new UAFragClientcardRegistered(), null, false);

            return true;

        } catch (JSONException ex) {
            UALogger.logException(TAG, ex);
            return false;
        }
    }

    /**
     * Requests the user's vouchers with a GET built from the vouchers url and the stored user uid;
     * a good reply stores the "vouchers" object and then starts the deals request.
     */
    private void updateVouchers() {
        usrModel = UserModel.getInstance(getActivity());
        final UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(getActivity());
        // This unit is gone when the reply comes, so the deals call gets its url and context now.
        final String dealsUrl = getResources().getString(R.string.base_api_url) +
                getResources().getString(R.string.get_deals_url) + clientCardModel.getUid();
        // The application context stays usable after the activity is gone, which the deals call
        // needs.
        final Context context = getActivity().getApplicationContext();

        //create a handler
        Handler updateContent = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                boolean res = false;

                if (msg.arg1 == 1) {

                    JSONObject obj = (JSONObject) msg.obj;

                    try {
                        // If "vouchers" is missing, the exception skips updateDeals, so no deals
                        // are requested.
                        uvnd.setVouchers(obj.getJSONObject("vouchers"));
                        updateDeals(dealsUrl, context);
                        res = true;
                    } catch (JSONException ex) {
                        res = false;

                        UALogger.logException(TAG, ex);
                    }

                } else if (msg.arg1 == 0) {
                    // Server and other errors are dropped without a message; the handler only
                    // reports false.
                    res = false;
                } else {
                    res = false;
                }
                return res;
            }
        });

        //make request
        ApiWithoutPostRequest.makeRequestForResponse(
                getResources().getString(R.string.base_api_url) +
                        getResources().getString(R.string.get_vouchers_url) + usrModel.getUserUid(),
                getActivity(),
                "basic",
                updateContent
        );

    }


    /**
     * Posts the user uid to the given deals url and stores the "deals" array from the reply; it
     * takes its url and context as arguments because it runs after this unit has left the screen.
     */
    private void updateDeals(String url, Context context) {
        // Reads the singleton through the passed context, since getActivity may no longer return
        // the activity at this point.
        usrModel = UserModel.getInstance(context);
        final UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(context);

        //create a handler
        Handler updateContent = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {

                boolean res = false;

                if (msg.arg1 == 1) {

                    JSONObject obj = (JSONObject) msg.obj;

                    try {
                        // A reply without a "deals" array is logged, and the stored deals are left
                        // as they were.
                        uvnd.setDeals(obj.getJSONArray("deals"));
                        res = true;
                    } catch (JSONException ex) {
                        res = false;

                        UALogger.logException(TAG, ex);
                    }

                } else if (msg.arg1 == 0) {
                    res = false;
                } else {
                    res = false;
                }
                return res;
            }
        });

        //request body with the user uid
        JSONObject json = new JSONObject();
        try {
            // The uid comes from the user model that setUser filled, so this request depends on
            // the activation having stored it.
            json.put(UserModel.UserDetail.USER_UID.key(), usrModel.getUserUid());

        } catch (JSONException ex) {
            UALogger.logException(TAG, ex);
        }

        ApiRequest.makeRequestForResponse(
                url,
                context,
                json,
                "basic",
                updateContent
        );

    }

}
