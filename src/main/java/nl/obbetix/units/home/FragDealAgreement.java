/*
 * Shows a deal's name, description, price and terms, and buys the deal for the user through a
 * chain of API requests. The arguments carry the deal under "dealItem". If they also hold a
 * "postMode" key, the screen first registers the user, either by migrating with a client code or
 * from form fields, and then buys the deal. Otherwise the agree button checks a stored user and
 * device uid, or, when either uid is missing, sends the user to a clientcard unit or to
 * FragDealUserForm. Each request ends in a Handler callback that starts the next step: buy, toast,
 * voucher refresh, then home. The userUid field and the arguments bundle are shared across these
 * steps.
 */
package nl.obbetix.units.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiRequest.ApiError;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.UnitModelManager;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserModel.UserDetail;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.model.deals.ModelDealItem;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.Template;

import org.json.JSONException;
import org.json.JSONObject;

public class FragDealAgreement extends Unit{
	
	private static final String TAG = FragDealAgreement.class.getName();

	/**
	 * Bundle key recording whether the user passed validation before being sent on to
	 * FragDealUserForm: true after a successful validation, false when the click finds no
	 * clientcard unit.
	 */
	protected static final String AUTHENTICATED_TAG = "athenticated";
	
	public static final String USER_DATA_TAG = "usr_json_data";
	
	/**
	 * JSON key for the deal's uid in the buy request built by postDealToApi.
	 */
	private static final String DEAL_UID_TAG = "deal_uid";
	
	/**
	 * Covers the screen while a request runs. authenticateUser shows it and hides it again on
	 * failure. When no postMode is given, it is hidden at creation.
	 */
	private View sendingOverlay;
	
	/**
	 * Bundle flag set when the click hands off to the clientcard unit, and read by
	 * checkClientcardRegistration.
	 */
	public static final String FROM_HOME_TO_CLIENT = "homeToClient";
	
	private UAButton agreed;
	
	private ModelDealItem deal;
	private UserModel user;
	
	private UnitModelManager units;
	
	/**
	 * JSON key in the buy request; postDealToApi always sends false for it.
	 */
	private static final String USE_CREDITS_TAG = "use_credits";
	
	/**
	 * The fragment arguments. Later steps reuse and change this object, so keys put here travel on
	 * to FragDealUserForm.
	 */
	private Bundle bundle;
	
	/**
	 * userUid is filled by the agree click or by the migrate or register response, and
	 * postDealToApi reads it, so one of those must run before the buy request.
	 */
	private String userUid, deviceUid;
	
	private UserModel usrModel;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState){
		rootView = inflater.inflate(R.layout.deal_agreement, container, false);
		user = UserModel.getInstance(getActivity());
		sendingOverlay = rootView.findViewById(R.id.deal_sending_overlay);
		UAModel ua = UAModel.getInstance(getActivity());
		units = ua.getUnitModelManager();
		deviceUid = ua.getDeviceUid();
		bundle = getArguments();
		// Without arguments no deal is set and none of the views are filled in, so the rest of
		// setup depends on the bundle.
		if(bundle != null){
			deal = bundle.getParcelable("dealItem");
			// A postMode argument means the user details were already collected, so the
			// registration request starts right away instead of waiting for a click.
			if(bundle.containsKey("postMode")){
				setAgreementButton(false);
				if(bundle.getString("postMode").equals("clientCodeMode")){
					String clientCode = bundle.getString(UserDetail.CLIENT_CODE.key());
					postWithClientCode(clientCode);
				}else{
					String firstname = bundle.getString(UserDetail.FIRST_NAME.key());
					String lastname = bundle.getString(UserDetail.LAST_NAME.key());
					String email = bundle.getString(UserDetail.EMAIL.key());
					postWithFormFields(firstname, lastname, email);
				}
			}else{
				sendingOverlay.setVisibility(View.INVISIBLE);
			}
			setAgreementButton(true);
			initViews();
			setAgreementPopup();
			checkClientcardRegistration();
		}
		return rootView;
	}

	/**
	 * Fills the header, the deal name, the description and the price. Needs deal to be set, which
	 * only happens when arguments are present.
	 */
	private void initViews() {
		RelativeLayout bgRoot = (RelativeLayout) rootView.findViewById(R.id.deal_agreement_root);
		bgRoot.setBackgroundColor(Color.WHITE);
		
		TextView title = (TextView)rootView.findViewById(R.id.deal_agreement_head);
		title.setText(getLanguageString(UALang.home_deal_voucher_title));
		
		TextView dealName = (TextView)rootView.findViewById(R.id.deal_agreement_title);
		dealName.setText(deal.getName());
		
		TextView desc = (TextView)rootView.findViewById(R.id.deal_agreement_description_text);
		desc.setText(deal.getDescription());
		
		TextView cost = (TextView) rootView.findViewById(R.id.deal_agreement_cost);
		cost.setText(getResources().getString(R.string.currency) + formatMoney(deal.getPrice()));
		
	}
	
	/**
	 * Always gives two decimals with DecimalFormat's default half-even rounding, for example 3
	 * becomes "3.00" and 0.125 becomes "0.12".
	 */
	private String formatMoney(double money){
		DecimalFormat formatter = new DecimalFormat("0.00");
		return formatter.format(money);
	}
	
	
	private void setAgreementButton(boolean enabled) {
		this.agreed = (UAButton) rootView.findViewById(R.id.deal_agree_button);
		this.agreed.setEnabled(enabled);
		this.agreed.setText(getLanguageString(UALang.home_deal_voucher_agree));
		this.agreed.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				// Both uids are read again on every click, so a uid stored after the view was
				// created is still picked up.
				deviceUid = UAModel.getInstance(getActivity()).getDeviceUid();
				userUid = user.getUserUid();
				if(deviceUid != null && userUid != null){
					authenticateUser(userUid, deviceUid, bundle);
				}else{
                    // Index 0 is treated as "no clientcard unit present"
                    int clientCardUnit = 0;
                    // The last unit of type "clientcard" in the ordered list wins. For units
                    // [home, news, clientcard], clientCardUnit ends as 2 and the navigation
                    // selects tab 2.
                    for(int i = 0; i < units.getOrderedUnitsArray().size(); i++){
                        UnitItem temp = (UnitItem) units.getOrderedUnitsArray().get(i);
                        if(temp.getType().equals("clientcard")){
                            clientCardUnit = i;
                        }
                    }
                    if(clientCardUnit == 0){
                        // The shared arguments bundle is forwarded, so the deal and any other keys
                        // reach the user form with the authenticated flag set to false.
                        bundle.putBoolean(AUTHENTICATED_TAG, false);
                        navigateTo(new FragDealUserForm(), bundle, true);
                    }else{
                        // A fresh bundle is used here, so only the flag and the deal reach the
                        // clientcard unit.
                        Bundle clientBundle = new Bundle();
                        clientBundle.putBoolean(FROM_HOME_TO_CLIENT, true);
                        clientBundle.putParcelable("dealItem", deal);
                        ((Template) getActivity()).getUaNavigation().setSelected(clientCardUnit, clientBundle);
					}
				}
			}
		});
	}
	
	private void setAgreementPopup(){
		final Context context = getActivity();
		TextView tnc = (TextView) rootView.findViewById(R.id.deal_agreement_terms);
		SpannableString content = new SpannableString(getLanguageString(UALang.home_deal_voucher_terms));
		// Underlines the whole terms label, from index 0 to its length, so it looks clickable.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tnc.setText(content);
		tnc.setOnClickListener(new OnClickListener(){
			@Override
			@SuppressLint("InflateParams")
			public void onClick(View v){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popup = inflater.inflate(R.layout.deal_terms_popup, null);
				TextView popupButt = (TextView) popup.findViewById(R.id.deal_terms_ok_button);
				popupButt.setText(getLanguageString(UALang.home_deal_alert_register_success_button_ok));
				WindowManager wm = getActivity().getWindowManager();
				Display display = wm.getDefaultDisplay();
				int bpHeight = display.getHeight();
				int bpWidth = display.getWidth();
				
				@SuppressWarnings("deprecation")
				final PopupWindow popupWindow = new PopupWindow(popup, (int)(bpWidth * 0.7), (int)(bpHeight * 0.7), true);
				popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
				
				Button okButt = (Button) popup.findViewById(R.id.deal_terms_ok_button);
				okButt.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
					
				});
				TextView dealTerms = (TextView) popup.findViewById(R.id.deal_terms);
				// The disclaimer is read from the deal on each click, after the popup is already
				// showing.
				dealTerms.setText(deal.getDisclaimer());
			}
			
		});
	}

	/**
	 * The userUid parameter hides the field of the same name. The click stores the same value in
	 * the field first, so the postDealToApi call made on success sends that uid.
	 */
	private void authenticateUser(String userUid, String deviceUid, final Bundle bundle) {
		sendingOverlay.setVisibility(View.VISIBLE);
		// The button is disabled while the validation request runs so a second tap cannot start
		// another one.
		agreed.setEnabled(false);
		Handler userDetailHandler = new Handler(new Callback(){

			@Override
			public boolean handleMessage(Message message) {
				// arg1 of 1 marks a successful response from ApiRequest. Any other value sends the
				// user to the form with a new bundle that holds only the deal.
				if(message.arg1 == 1){
					bundle.putBoolean(AUTHENTICATED_TAG, true);
					postDealToApi();
				}else{
					sendingOverlay.setVisibility(View.INVISIBLE);
					Bundle dealBundle = new Bundle();
					dealBundle.putParcelable("dealItem", deal);
					navigateTo(new FragDealUserForm(), dealBundle, true);
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}});
		JSONObject userObj = new JSONObject();
		try {
			userObj.put(UserDetail.USER_UID.key(), userUid);
			userObj.put("device_uid", deviceUid);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		ApiRequest.makeRequestForResponse(false, getString(R.string.base_api_url) + getString(R.string.validate_user_url), 
				getActivity(), userObj, "basic", userDetailHandler);
	}
	
	
	private void postWithClientCode(final String clientCode){
		Handler clientCodeHandler = new Handler(new Callback(){
			private JSONObject userObject;
			@Override
			public boolean handleMessage(Message message) {
				boolean onto_buy = true;
				if(message.arg1 == 1){
					// The migrate response wraps the user in a "user" object. Its uid, email and
					// names replace the local user data after override() and mark the user
					// activated before the deal is bought.
					JSONObject obj = (JSONObject)message.obj;
					try {
						userObject = obj.getJSONObject("user");
						userUid = userObject.getString(UserModel.UserDetail.USER_UID.key());
						user.override();
						user.setUserUid(userUid);
						user.setEmail(userObject.getString(UserDetail.EMAIL.key()));
						user.setFirstname(userObject.getString(UserDetail.FIRST_NAME.key()));
						user.setLastname(userObject.getString(UserDetail.LAST_NAME.key()));
						user.setActivated(true);
						postDealToApi();
						return onto_buy;
					} catch (JSONException e) {
						// On a parse error only a log entry is written. No buy request and no
						// navigation follow, and the callback returns false.
						UALogger.logException(TAG, e);
					}
				}else{
					Toast confirmToast = Toast.makeText(getActivity(), getActivity().getString(R.string.email_fail_toast), Toast.LENGTH_LONG);
					confirmToast.setGravity(Gravity.CENTER, 0, 0);
					confirmToast.show();
					// Failure shows the generic failure toast and pops this screen off the back
					// stack.
					getFragmentManager().popBackStack();
				}
				return false;
			}});
		JSONObject userObj = new JSONObject();
		try {
			userObj.put(UserDetail.CLIENT_CODE.key(), clientCode);
			userObj.put("device_uid", deviceUid);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.migrate_user_url), 
				getActivity(), userObj, "basic", clientCodeHandler);
	}
	
	private void postWithFormFields(final String firstName, final String lastName, final String email){
		Handler formFieldsHandler = new Handler(new Callback(){
			@Override
			public boolean handleMessage(Message message) {
				if(message.arg1 == 1){
					// Unlike the migrate response, the register response is the user object
					// itself, and only its uid is read. The names and email come from the form
					// arguments.
					JSONObject userObject = (JSONObject)message.obj;
					try {
						userUid = userObject.getString(UserModel.UserDetail.USER_UID.key());
						user.override();
						user.setUserUid(userUid);
						user.setFirstname(firstName);
						user.setLastname(lastName);
						user.setEmail(email);
						postDealToApi();
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}
				}else{
					ApiError error = (ApiError)message.obj;
					Toast toast;
					// Only the exact message "email already registered" sends the user back to the
					// form with the current arguments. Any other error shows the generic failure
					// toast and pops the back stack.
					if(error.getErrorMessage().equals("email already registered")){
						toast = Toast.makeText(getActivity(), getLanguageString(UALang.demo_alert_signup_existing_email_text_label), Toast.LENGTH_LONG);
						navigateTo(new FragDealUserForm(), bundle, true);
					}else{
						toast = Toast.makeText(getActivity(), getActivity().getString(R.string.email_fail_toast), Toast.LENGTH_LONG);
						getFragmentManager().popBackStack();
					}
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				return false;
			}});
			JSONObject userObj = new JSONObject();
			try {
				userObj.put("device_uid", deviceUid);
				userObj.put(UserModel.UserDetail.FIRST_NAME.key(), firstName);
				userObj.put(UserModel.UserDetail.LAST_NAME.key(), lastName);
				userObj.put(UserModel.UserDetail.EMAIL.key(), email);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
			ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.register_user_url), 
					getActivity(), userObj, "basic", formFieldsHandler);
		}
	
	protected void postDealToApi(){
		Handler dealHandler = new Handler(new Callback(){
			Bundle emptyBundle = new Bundle();
			@Override
			public boolean handleMessage(Message message) {
				if(message.arg1 == 1){
					// This branch only runs when arg1 is 1, so it always passes true.
					goBackHomeWithResult(message.arg1 == 1 ?  true : false);
				}else{
					ApiError errResponse = (ApiError)message.obj;
					// The server's error message is shown as it is before going home.
					Toast toast = Toast.makeText(getActivity(), errResponse.getErrorMessage(), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					navigateTo(new UAFragHome(), emptyBundle, false);
				}
				return false;
			}});
		JSONObject userObj = new JSONObject();
		try {
			// Sends the userUid field, which the click, migrate or register step must have set.
			userObj.put(UserDetail.USER_UID.key(), userUid);
			userObj.put(DEAL_UID_TAG, deal.getUid());
			userObj.put(USE_CREDITS_TAG, false);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.deal_buy_url), 
				getActivity(), userObj, "basic", dealHandler);
	}
	
	public void checkClientcardRegistration(){
		// It only forwards to the user form, once: the flag is cleared, so coming back here (after
		// the purchase, or with Back) does not forward again.
		if(bundle.containsKey(FragDealAgreement.FROM_HOME_TO_CLIENT) && bundle.getBoolean(FROM_HOME_TO_CLIENT) == true){
			// The flag is stored back into the same arguments object, so it stays false when this
			// fragment is created again from them.
			bundle.putBoolean(FROM_HOME_TO_CLIENT, false);
			bundle.putParcelable("dealItem", bundle.getParcelable("dealItem"));
			navigateTo(new FragDealUserForm(), bundle, true);
		}
	}
	
	private void goBackHomeWithResult(boolean success){
		String toastString;
		if(success){
			toastString = getActivity().getString(R.string.email_success_toast);
			// The deal is marked as purchased locally only on success. The voucher refresh runs in
			// both cases.
			deal.purchase();
		}else{
			toastString = getActivity().getString(R.string.email_fail_toast);
		}
		Toast confirmToast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG);
		confirmToast.setGravity(Gravity.CENTER, 0, 0);
		confirmToast.show();
		updateVouchers();
	}
	
	private void updateVouchers(){
		usrModel = UserModel.getInstance(getActivity());
		final UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(getActivity());
		Handler updateContent = new Handler(new Callback(){

			@Override
			public boolean handleMessage(Message message) {
				boolean success = false;
				// Every branch ends in goBackHome, so the voucher refresh never keeps the user on
				// this screen. Only a parsed "vouchers" object is stored, and only then does the
				// callback return true.
				if(message.arg1 == 1){
					JSONObject response = (JSONObject)message.obj;
					try {
						uvnd.setVouchers(response.getJSONObject("vouchers"));
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
						goBackHome();
						return false;
					}
					goBackHome();
					success = true;
				}else{
					goBackHome();
				}
				return success;
			}});
		// The user uid is appended straight to the vouchers URL, and the request is made without a
		// body.
		ApiWithoutPostRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.get_vouchers_url) + usrModel.getUserUid(), 
				getActivity(), "basic", updateContent);
		
	}

    private void goBackHome(){
        // Home is opened through navigateWithNewPrimary with no arguments.
        navigateWithNewPrimary(new UAFragHome(), null);
    }
	
}
