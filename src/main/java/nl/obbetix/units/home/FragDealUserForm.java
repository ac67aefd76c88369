/*
 * Shows a form where the user either enters a client code or enters first name, last name and
 * email for a deal. If the user is already activated, it starts buying the deal straight away.
 * iniView builds the view, fills it from the user model, and wires the buttons and the field
 * watchers. EditTextEnabler keeps the four string fields in step with the inputs and lets only one
 * way of identifying be filled in. The complete button writes the chosen values into the argument
 * bundle and pops this fragment. The purchase flow goes from buyDeal to a success dialog, then
 * updateVouchers, then navigateBack to UAFragHome.
 */
package nl.obbetix.units.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.model.deals.ModelDealItem;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dit is het fragment om een nieuwe user aan te maken
 */
public class FragDealUserForm extends Unit {

    /**
     * POST_MODE is the bundle key that tells a reader which set of values was stored:
     * CLIENT_CODE_MODE for a client code, FORM_FIELDS for the three personal fields.
     */
    protected static final String POST_MODE = "postMode";
    protected static final String CLIENT_CODE_MODE = "clientCodeMode";
    protected static final String FORM_FIELDS = "formFieldsMode";
    public static final String VOUCHER_UID = "voucher_uid";
    public static final String USER_UID = "user_uid";
    /**
     * USER_UID and DEAL_UID are also the JSON keys of the request body that buyDeal sends.
     */
    public static final String DEAL_UID = "deal_uid";
    public static final String CREDITS = "credits";
    private static final String TAG = FragDealUserForm.class.getName();

    /**
     * These strings mirror the edit texts and are refreshed on every text change, so the click
     * handler and validation read them instead of the views.
     */
    private String lastName = "";
    private String firstName = "";
    private String email = "";
    /**
     * clientCode is null until iniView takes its first snapshot; the complete button assumes that
     * has already happened.
     */
    private String clientCode;

    private EditText nameEdit;
    private EditText surnameEdit;
    private EditText emailEdit;
    private EditText clientCodeEdit;

    /**
     * These are the fragment arguments, and the complete button writes its result into them. They
     * must not be null, and for an activated user they must hold a "dealItem" parcelable.
     */
    private Bundle bundle;
    private UAModel uaModel;
    private UserModel user;

    /**
     * Called when the fragment is created
     * @param savedInstanceState The saved instance of the fragment
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called when the view is created
     * @param inflater The thing that inflates the layout
     * @param container The container where the layout will be placed
     * @param savedInstanceState The saved instance of the fragment
     * @return The view that has been created
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_form, container, false);
        // The arguments are kept in a field because the click listener adds the form result to
        // this same object later.
        bundle = getArguments();

        iniView();
        return rootView;
    }

    /**
     * Inits the view
     */
    private void iniView() {

        // Init the user & the model
        user = UserModel.getInstance(getActivity());
        uaModel = UAModel.getInstance(getActivity());
        ColorSchemeModel csModel = uaModel.getColorSchemeModel();

        // The purchase is only started here; its response arrives later through a handler. The
        // form below is still built and shown meanwhile.
        if (user.getActivated()) {
            // If the user is already activated, buy the deal directly
            ModelDealItem item = bundle.getParcelable("dealItem");
            buyDeal(item.getUid(), item.getName());
        }

        // Set the background of the view
        RelativeLayout background = (RelativeLayout) rootView
                .findViewById(R.id.home_deal_form_layout);
        background.setBackgroundColor(Color.WHITE);
        // Set the background of the logo
        RelativeLayout logoWrapper = (RelativeLayout) rootView
                .findViewById(R.id.hdf_logo_wrapper);
        // Only the logo strip takes the colour scheme; the page background is fixed to white.
        logoWrapper.setBackgroundColor(csModel.getLogoBGColour());

        // Set the text of the header
        TextView dealHeader = (TextView) rootView
                .findViewById(R.id.hdf_header_text);
        dealHeader.setText(getLanguageString(UALanguage.UALang.clientcard_label_create_title));

        // Get the edit text elements
        clientCodeEdit = (EditText) rootView.findViewById(R.id.hdf_edit_clientcode);
        clientCodeEdit.setHint(getLanguageString(UALanguage.UALang.clientcard_label_code));
        nameEdit = (EditText) rootView.findViewById(R.id.hdf_edit_firstname);
        nameEdit.setHint(getLanguageString(UALanguage.UALang.clientcard_label_name));
        if (user.getFirstname() != null) nameEdit.setText(user.getFirstname());
        emailEdit = (EditText) rootView.findViewById(R.id.hdf_edit_email);
        emailEdit.setHint(getLanguageString(UALanguage.UALang.clientcard_label_email));
        if (user.getEmail() != null) emailEdit.setText(user.getEmail());
        surnameEdit = (EditText) rootView.findViewById(R.id.hdf_edit_lastname);
        surnameEdit.setHint(getLanguageString(UALanguage.UALang.clientcard_label_surname));
        if (user.getLastname() != null) surnameEdit.setText(user.getLastname());

        // Get the application logo
        ImageView header = (ImageView) rootView.findViewById(R.id.hdf_logo_image);
        // Get the resources
        ResourcesModel resources = UAModel.getInstance(getActivity()).getResourcesModel();
        // If the logo url is null or empty, use the standard logo
        if (resources.getLogoUrl() != null && !resources.getLogoUrl().isEmpty()) {
            // Picasso scales the remote logo to fit within 500x500 pixels using centerInside. If
            // loading fails, the logo bundled with the app is shown.
            Picasso.with(getActivity())
                    .load(resources.getLogoUrl())
                    .error(R.drawable.logo)
                    .resize(500, 500)
                    .centerInside()
                    .into(header);
        } else {
            Picasso.with(getActivity())
                    .load(R.drawable.logo)
                    .resize(500, 500)
                    .centerInside()
                    .into(header);
        }

        // Get the complete button
        UAButton agreed = (UAButton) rootView.findViewById(R.id.hdf_btn_complete);
        // Set the activation button to visible
        agreed.setVisibility(View.VISIBLE);
        // Apply the label from the language model
        agreed.setText(getLanguageString(UALanguage.UALang.home_deal_voucher_agree));
        // Set the onClickListener
        agreed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty client code takes priority, and the personal fields are not checked
                // at all. Because the watcher disables those fields while a code is present, they
                // are normally empty in this case.
                if (clientCode.length() != 0) {
                    bundle.putString(POST_MODE, CLIENT_CODE_MODE);
                    bundle.putString(UserModel.UserDetail.CLIENT_CODE.key(), clientCode);
                    getFragmentManager().popBackStack();
                } else if (userDetailsAreValid()) {
                    // Reached only after userDetailsAreValid passed. On failure it has already
                    // shown an error dialog, and the fragment stays open.
                    bundle.putString(POST_MODE, FORM_FIELDS);
                    bundle.putString(UserModel.UserDetail.FIRST_NAME.key(), firstName);
                    bundle.putString(UserModel.UserDetail.LAST_NAME.key(), lastName);
                    bundle.putString(UserModel.UserDetail.EMAIL.key(), email);
                    getFragmentManager().popBackStack();
                }
            }
        });

        // Get the cancel button
        UAButton cancel = (UAButton) rootView.findViewById(R.id.hdf_btn_cancel);
        // Set the cancel button to visible
        cancel.setVisibility(View.VISIBLE);
        // Set the label from the language model
        cancel.setText(getLanguageString(UALanguage.UALang.home_deal_voucher_cancel));
        // Set the onClickListener
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null name and POP_BACK_STACK_INCLUSIVE, each call asks to pop every back
                // stack entry. Nothing is written to the bundle, so cancel leaves no POST_MODE
                // result.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        // Get the text from the edits
        firstName = nameEdit.getText().toString();
        lastName = surnameEdit.getText().toString();
        email = emailEdit.getText().toString();
        clientCode = clientCodeEdit.getText().toString();

        // The list order sets the Enter key order: first name, last name, email, client code.
        final ArrayList<EditText> editViews = new ArrayList<>();
        editViews.add(nameEdit);
        editViews.add(surnameEdit);
        editViews.add(emailEdit);
        editViews.add(clientCodeEdit);
        for (int i=0; i<editViews.size(); i++) {
            // index points at the next field. Example: Enter in email (i=2) focuses index 3, the
            // client code. Enter in the client code gives index 4, which is not below the size of
            // 4, so it returns false and the key keeps its default handling.
            final int index = i+1;
            editViews.get(i).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        if (index >= editViews.size()) return false;
                        else editViews.get(index).requestFocus();
                        return true;
                    }
                    return false;
                }
            });
            // Each field gets its own watcher, but any change re-reads all four fields and
            // re-applies the enabled states.
            editViews.get(i).addTextChangedListener(new EditTextEnabler());
        }
        // The fields filled from the user model above set the state as typing would.
        new EditTextEnabler().afterTextChanged(nameEdit.getText());

        // Focus starts on the first name field, the first entry of the Enter order.
        nameEdit.requestFocus();
    }

    /**
     * Sends user_uid and deal_uid to the deal-buy endpoint. The handler below handles the result
     * on the thread that created it.
     */
    private void buyDeal(final String deal_uid, final String name) {
        // arg1 picks the outcome: 1 carries the response JSONObject, 0 carries an
        // ApiRequest.ApiError, and any other value gets the generic server error. It returns true
        // only when "success" is true. A false "success" falls through to return false with no
        // message.
        Handler dealHandle = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // getBoolean throws if "success" is missing or not a boolean; that case is
                        // only logged.
                        if (obj.getBoolean("success")) {
                            notifySuccess();
                            updateVouchers();
                            return true;
                        }
                    } catch (JSONException jsone) {
                        UALogger.logException(TAG, jsone);
                    }
                } else if (msg.arg1 == 0) {
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    // If the error key equals JSONObject.NULL, the generic server error text is
                    // shown. Otherwise the key itself is looked up as a language string.
                    UAMessage.displayGeneralAlert(getActivity(),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_title),
                            error.getKey().equals(JSONObject.NULL) ?
                                    getLanguageString(UALanguage.UALang.general_alert_errorserver_text) :
                                    getLanguageString(error.getKey()),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok),
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    return false;
                                }
                            }));
                } else {
                    UAMessage.displayGeneralAlert(getActivity(),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_title),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_text),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok),
                            null);
                }
                return false;
            }
        });

        // Make the json object
        JSONObject dealJson = new JSONObject();
        // If building the body fails, the exception is logged and the request is still sent with
        // whatever was put.
        try {
            dealJson.put(USER_UID, user.getUserUid());
            dealJson.put(DEAL_UID, deal_uid);
        } catch (JSONException je) {
            UALogger.logException(TAG, je);
        }

        ApiRequest.makeRequestForResponse(true,
                getString(R.string.base_api_url) + getString(R.string.deal_buy_url),
                getActivity(), dealJson, "basic", dealHandle);
    }

    private void notifySuccess() {
        // The dialog cannot be cancelled and closes only through its OK button. updateVouchers
        // runs right after it is shown, without waiting for that button.
        new AlertDialog.Builder(getActivity())
            .setTitle(getLanguageString(
                    UALanguage.UALang.home_deal_alert_register_success_title))
            .setMessage(getLanguageString(
                    UALanguage.UALang.home_deal_alert_register_success_text))
            .setPositiveButton(getLanguageString(
                            UALanguage.UALang.home_deal_alert_register_success_button_ok),
                            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .setIcon(android.R.drawable.ic_dialog_info)
            .show();
    }

    //Checks if the data in the edit-texts are valid
    private boolean userDetailsAreValid() {
        // Checks run in a fixed order: first name, last name, then email. Only the first failure
        // shows a dialog. Its OK button, through AlertDismisser, moves focus back to the failing
        // field.
        if (firstName.length() == 0) {
            String okButtText = getActivity().getString(R.string.ok);
            AlertDialogHelper dialog = new AlertDialogHelper();
            String errorMessage = getActivity().getString(R.string.email_missing_name_error);
            dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(nameEdit), null, null, null, null);
            dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
            return false;
        } else if (lastName.length() == 0) {
            String okButtText = getActivity().getString(R.string.ok);
            AlertDialogHelper dialog = new AlertDialogHelper();
            String errorMessage = getActivity().getString(R.string.email_missing_surname_error);
            dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(surnameEdit), null, null, null, null);
            dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
            return false;
        } else {
            Pattern validEmailReg = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = validEmailReg.matcher(emailEdit.getText());
            // Fails when the email field snapshot is empty or the current text in the email view
            // does not match the pattern.
            if (!(email.length()!= 0 && matcher.find())) {
                String okButtText = getActivity().getString(R.string.ok);
                AlertDialogHelper dialog = new AlertDialogHelper();
                String errorMessage = getActivity().getString(R.string.email_invalid_email_error);
                dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(emailEdit), null, null, null, null);
                dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the primary content with a new home fragment through the Unit base class.
     */
    private void navigateBack(boolean allowBack){
        Fragment frag = new UAFragHome();
        navigateWithNewPrimary(frag, null);
    }

    /**
     * Fetches the user's vouchers with a request URL that ends in the user uid. On success it
     * stores them and navigates home.
     */
    private void updateVouchers() {
        final UserModel usrModel = UserModel.getInstance(getActivity());
        final UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(getActivity());

        Handler updateContent = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only arg1 == 1 is handled. A missing "vouchers" object is logged, and the screen
                // does not navigate.
                if (msg.arg1 == 1) {
                    try {
                        uvnd.setVouchers(((JSONObject)msg.obj).getJSONObject("vouchers"));
                        navigateBack(false);
                        return true;
                    } catch (JSONException j) {
                        UALogger.logException(TAG, j);
                    }
                }
                return false;
            }
        });
        ApiWithoutPostRequest.makeRequestForResponse(getString(R.string.base_api_url) + getString(R.string.get_vouchers_url) +
                usrModel.getUserUid(), getActivity(), "basic", updateContent);
    }

    /**
     * Used as the OK action of a validation dialog, so the user goes straight back to the field
     * that failed.
     */
    private class AlertDismisser implements DialogInterface.OnClickListener {
        EditText editText;
        public AlertDismisser(EditText editText){
            this.editText = editText;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            editText.requestFocus();
        }
    }

    /**
     * Makes the client code and the personal details exclusive. Typing "A" into the first name
     * disables the client code field. Clearing all three personal fields enables it again. Any
     * client code text disables all three personal fields. Both groups are enabled only while all
     * four fields are empty.
     */
    private class EditTextEnabler implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // All four values are re-read on every change, because the watcher does not know which
            // field changed.
            clientCode = clientCodeEdit.getText().toString();
            lastName = surnameEdit.getText().toString();
            firstName = nameEdit.getText().toString();
            email = emailEdit.getText().toString();

            if (firstName.length() > 0 || lastName.length() > 0 || email.length() > 0){
                clientCodeEdit.setEnabled(false);
            } else {
                clientCodeEdit.setEnabled(true);
            }

            if (clientCode.length() > 0){
                nameEdit.setEnabled(false);
                surnameEdit.setEnabled(false);
                emailEdit.setEnabled(false);
            } else {
                nameEdit.setEnabled(true);
                surnameEdit.setEnabled(true);
                emailEdit.setEnabled(true);
            }
        }
    }
}
