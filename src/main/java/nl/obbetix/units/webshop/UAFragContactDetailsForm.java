/*
 * Drives the contact and delivery step of a webshop checkout: it builds the form, fills it in,
 * checks it, and hands an order to the overview screen. Fields are prefilled from a JSON argument
 * when one is passed, and otherwise from the user model and the cart's shipping address. A user
 * who is not activated can also migrate with a client code. When the Next button is pressed, the
 * personal check runs, then the shipping check. The entries are then compared with the user model,
 * which may lead to a dialog that saves the details locally, registers the user, or both, before
 * createOrderJson packs the order into a Bundle. Shared state ties the methods together: spinner
 * positions map to dateArray and jsonPaymentOptions with fixed offsets, and editViews sets the
 * order in which the Enter key moves between fields.
 */
package nl.obbetix.units.webshop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiRequest.ApiError;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserModel.UserDetail;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAFragContactDetailsForm extends Unit {

	/**
	 * Argument key whose value is a JSON string. Its "user" object supplies name, email and phone,
	 * and its "delivery" object supplies the address fields.
	 */
	protected static final String TEMP_USER = "temp_user";
	private static final String TAG = "FragShippingDetailsForm.class";

	private static final String USER_TAG = "user";
	private static final String NAME_TAG = "name";
	private static final String METHOD_TAG = "method";
	private static final String PRICE_TAG = "price";
	private static final String ITEMS_TAG = "items";
	private static final String DELIVERY_TIME_TAG = "time";
	private static final String REMARKS_TAG = "comments";
	private static final String PAYMENT_TAG = "payment";
	/**
	 * Bundle key under which createOrderJson stores the serialized order for
	 * UAFragContactDetailsOverview to read.
	 */
	public static final String ORDER_INFO_TAG = "links";
	private static final String DELIVERY_TAG = "delivery";
	private static final String DISCOUNT_COUPON_TAG = "coupon";
	private static final String SUCCESS_TAG = "success";
	private static final String OPTIONS_TAG = "options";
	private static final String VARIATION_NAMES_TAG = "variation_names";
	private static final String OPTION_TAG = "option";

	private UserModel user;
	private UAModelShoppingCart cart;
	private UAModelShopData shopModel;
	/**
	 * Future delivery timestamps in seconds, in spinner order: spinner position p (p >= 2) maps to
	 * index p - 2. It is null if reading the delivery times failed.
	 */
	private ArrayList<Long> dateArray;

	private String nameLabel;
	private String surnameLabel;
	private String emailLabel;
	private String telephoneLabel;
	private String discountCouponLabel;
	private String remarksLabel;
	
	private String streetLabel;
	private String housenumberLabel;
	private String postcodeLabel;
	private String cityLabel;
	private String countryLabel;

	private EditText nameEdit;
	private EditText surnameEdit;
	private EditText emailEdit;
	private EditText telephoneEdit;
	
	private EditText shippingHousenumber;
    private EditText shippingStreet; 
    private EditText shippingPostcode;
    private EditText shippingCity;
    private EditText shippingCountry;

	private EditText remarksEdit;
	private EditText discountCouponEdit;
	private UASpinnerSelector deliveryTimeSpinner;
	private UASpinnerSelector paymentOptionsSpinner; 
	private JSONArray jsonDeliveryTimes;
	/**
	 * Raw payment option names; spinner position p (p >= 1) maps to index p - 1, because position
	 * 0 holds the prompt.
	 */
	private JSONArray jsonPaymentOptions;

	private UAModelWebshop webshopModel;
	/**
	 * Required fields in the order they were set up; handleRequestFocus uses this order to move
	 * focus on Enter.
	 */
	private ArrayList<EditText> editViews;
	/**
	 * Stays null unless TEMP_USER held parseable JSON; when it is set, it takes precedence over
	 * the user model and the shipping address for every prefilled field.
	 */
	private JSONObject tempUser;
	/**
	 * Only assigned when the client code section is shown, which happens for users who are not
	 * activated.
	 */
	private EditText clientcodeEdit;
	private UAAddress shippingAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The call order matters: labels are loaded before the fields use them as hints, and every
	 * required field is added to editViews before handleRequestFocus attaches its key listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.webshop_shipping_details_form, container, false);

		user = UserModel.getInstance(getActivity());

		super.setUnitTitle(getLanguageString(UALang.catalog_order_contactdetails_contact_info_title));
		super.setElementFG(rootView.findViewById(R.id.webshop_form_scroll));
		super.setBackgroundColour(csModel.getContentBGColourNoAlpha());

		// The webshop uid keys both per-shop singletons, so shop data and cart always belong to
		// the same shop.
		webshopModel = (UAModelWebshop) getUnitModel();
		shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
		cart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
		
		shippingAddress = cart.getShippingAddress();
		// Logs the cart's shipping address as JSON; this needs getShippingAddress to return an
		// address object.
		UALogger.log(TAG, "TEST: " + shippingAddress.toJsonObject().toString());

		editViews = new ArrayList<>();

		// If parsing fails, tempUser stays null and the fields fall back to the user model and the
		// cart address.
		if (getArguments().containsKey(TEMP_USER)) {
			String tempUserStr = getArguments().getString(TEMP_USER);
			try {
				tempUser = new JSONObject(tempUserStr);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}

		setLabels();

		if (user.getActivated()) {
			hideClientcodeLayout();
		} else if (!user.getActivated()) {
			setClientcodeLayout();
		}

		// Fills the delivery spinner and keeps the timestamps it lists, so getDeliveryTime can map
		// a position back to a time.
		dateArray = setDeliveryTime();

		setOrderButton();
		// These calls decide the Enter-key order: name, surname, email, telephone, street, house
		// number, postcode, city, country.
		setNameEdit();
		setSurnameEdit();
		setEmailEdit();
		setTelephoneEdit();

		setShippingStreetEdit();
		setShippingHousenumberEdit();
		setShippingPostcodeEdit();
		setShippingCityEdit();
		setShippingCountryEdit();

		setFormHeaders();
		setPaymentOptions();
		// Remarks and coupon are optional and are not added to editViews, so Enter in the country
		// field does not move on to them.
		setNonRequiredEdits();

		handleRequestFocus();

		return rootView;
	}

	private void setFormHeaders() {
		TextView clientcodeHeader = (TextView) rootView.findViewById(R.id.webshop_clientcode_header);
		clientcodeHeader.setText(getLanguageString(UALang.catalog_order_confirmation_existing_customer_label));

		TextView shipping = (TextView) rootView.findViewById(R.id.webshop_shipping_header);
		shipping.setText(getLanguageString(UALang.catalog_order_contactdetails_contact_title));
		
		TextView personalHead = (TextView) rootView.findViewById(R.id.webshop_personal_header);
		personalHead.setText(getLanguageString(UALang.catalog_order_contactdetails_contact_info_title));

		
		TextView deliveryDetails = (TextView) rootView.findViewById(R.id.webshop_delivery_header);
		deliveryDetails.setText(getLanguageString(UALang.catalog_order_contactdetails_order_title));
	}

	private void setOrderButton() {
		UAButton agreed = (UAButton) rootView.findViewById(R.id.webshop_form_order_button);
		agreed.setTextColor(getResources().getColor(R.color.white));
		agreed.setText(getLanguageString(UALang.catalog_order_button_next));
		agreed.setVisibility(View.VISIBLE);
		agreed.setOnClickListener(new View.OnClickListener() {

			// Personal fields are checked first; shippingInfoIsComplete runs only if they pass.
			// Each check shows a dialog for the first gap it finds, so only one problem is
			// reported per press.
			@Override
			public void onClick(View arg0) {
				if (personalInfoIsComplete()) {
					if (shippingInfoIsComplete())
						compareUserModel();
				}
			}
		});

	}

	/**
	 * Shows the client code entry; submitting it posts the code with the device uid and, on
	 * success, stores the returned user.
	 */
	private void setClientcodeLayout() {
		LinearLayout layoutClientcode = (LinearLayout) rootView.findViewById(R.id.webshop_clientcode_wrapper);
		layoutClientcode.setVisibility(View.VISIBLE);
		clientcodeEdit = (EditText) rootView.findViewById(R.id.webshop_clientcode_edit);
		clientcodeEdit.setHint(getLanguageString(UALang.catalog_order_contactdetails_label_clientcode));

		UAButton clientcodeButton = (UAButton) rootView.findViewById(R.id.webshop_clientcode_button);
		clientcodeButton.setText(getLanguageString(UALang.catalog_order_contactdetails_button_submit));
		clientcodeButton.setTextColor(getResources().getColor(R.color.white));
		clientcodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// An empty code only shows a toast, and no request is made.
				if (clientcodeEdit.getText().toString().isEmpty()) {
					Toast.makeText(getActivity(), getLanguageString(UALang.clientcard_alert_inputmissing_text), Toast.LENGTH_SHORT).show();
				} else {
					// create a handler to deal with code
					Handler activatorHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// arg1 is the outcome: 1 carries a JSONObject response, 0 means the
							// code was rejected, and any other value means a server error. A
							// response with arg1 1 but a false success flag falls through to
							// return false without any alert.
							if (msg.arg1 == 1) {
								JSONObject obj = (JSONObject) msg.obj;
								try {
									if (obj.getBoolean(SUCCESS_TAG)) {
										if (setUser(obj)) {
											// Opens a new instance of this form; because the user
											// is now activated, it hides the client code section
											// and prefills from the stored details.
											navigateTo(new UAFragContactDetailsForm(), null, false);
										} else {
											Toast.makeText(getActivity(), getLanguageString(UALang.clientcard_qr_alert_fail_title), Toast.LENGTH_SHORT)
													.show();
											UALogger.log(TAG, "User client-card information retrieved, but could not be stored. setUser(obj) returned false");
										}
										return true;
									}
								} catch (JSONException e) {
									UALogger.logException(TAG, e);
								}
							} else if (msg.arg1 == 0) {
								UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALang.catalog_order_clientcode_invalid_title), getLanguageString(UALang.catalog_order_clientcode_invalid_text),
										getLanguageString(UALang.catalog_order_clientcode_invalid_button_ok), null);

							} else {
								UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title), getLanguageString(UALang.general_alert_errorserver_text),
										getLanguageString(UALang.general_alert_errorserver_button_ok), null);
							}
							return false;
						}
					});
					// create JSON for request and make the request
					JSONObject userJson = new JSONObject();
					// If building the body throws, the error is logged and the request is still
					// sent with whatever was already put.
					try {
						userJson.put("clientcode", clientcodeEdit.getText().toString());
						userJson.put("device_uid", UAModel.getInstance(getActivity()).getDeviceUid());
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}
					// The response comes back through activatorHandler; the request URL is the
					// base API URL joined with the migrate path.
					ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.migrate_user_url), getActivity(), userJson, "basic", activatorHandler);
				}
			}
		});
	}

	/**
	 * Collapses the client code section with GONE, so it takes no space in the layout.
	 */
	private void hideClientcodeLayout() {
		LinearLayout layoutClientcode = (LinearLayout) rootView.findViewById(R.id.webshop_clientcode_wrapper);
		layoutClientcode.setVisibility(View.GONE);
	}

	/* set activated user object in the app */
	private boolean setUser(Object obj) {
		// Returns true only after every field is stored and the user is marked activated. It
		// returns false if there is no "user" object or a value cannot be converted; setters that
		// already ran keep their new values.
		try {
			JSONObject userJson = ((JSONObject) obj).getJSONObject(USER_TAG);
			// A field the answer lacks is stored empty.
			user.setClientcode(userJson.opt(UserDetail.CLIENT_CODE.key()) == null ? "" : userJson.getString(UserDetail.CLIENT_CODE.key()));
			user.setFirstname(userJson.opt(UserDetail.FIRST_NAME.key()) == null ? "" : userJson.getString(UserDetail.FIRST_NAME.key()));
			user.setLastname(userJson.opt(UserDetail.LAST_NAME.key()) == null ? "" : userJson.getString(UserDetail.LAST_NAME.key()));
			user.setPreposition(userJson.opt(UserDetail.PREPOSITION.key()) == null ? "" : userJson.getString(UserDetail.PREPOSITION.key()));
			user.setEmail(userJson.opt(UserDetail.EMAIL.key()) == null ? "" : userJson.getString(UserDetail.EMAIL.key()));
			user.setTelephone(userJson.opt(UserDetail.PHONE.key()) == null ? "" : userJson.getString(UserDetail.PHONE.key()));
			user.setStreet(userJson.opt(UserDetail.STREET.key()) == null ? "" : userJson.getString(UserDetail.STREET.key()));
			user.setPostalcode(userJson.opt(UserDetail.POSTALCODE.key()) == null ? "" : userJson.getString(UserDetail.POSTALCODE.key()));
			user.setCity(userJson.opt(UserDetail.CITY.key()) == null ? "" : userJson.getString(UserDetail.CITY.key()));
			user.setCountry(userJson.opt(UserDetail.COUNTRY.key()) == null ? "" : userJson.getString(UserDetail.COUNTRY.key()));
			user.setUserUid(userJson.opt(UserDetail.USER_UID.key()) == null ? "" : userJson.getString(UserDetail.USER_UID.key()));
			// Credits use -1 rather than empty when the key is absent.
			user.setCredits(userJson.opt(UserDetail.CREDITS.key()) == null ? -1 : userJson.getInt(UserDetail.CREDITS.key()));
			user.setUserThumb(userJson.opt(UserDetail.USER_THUMB.key()) == null ? "" : userJson.getString(UserDetail.USER_THUMB.key()));
			user.setUserImage(userJson.opt(UserDetail.USER_IMAGE.key()) == null ? "" : userJson.getString(UserDetail.USER_IMAGE.key()));
			user.setBarcode(userJson.opt(UserDetail.BARCODE.key()) == null ? "" : userJson.getString(UserDetail.BARCODE.key()));
			user.setActivated(true);

			return true;
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return false;
	}

	/**
	 * The Bundle always goes to the overview, even if building the order JSON failed and left it
	 * without ORDER_INFO_TAG.
	 */
	private void prepareOrderData() {
		Bundle b = createOrderJson();
		navigateTo(new UAFragContactDetailsOverview(), b, true);

	}

	/**
	 * The street is built as "street housenumber" before comparing; for example, "Main" and "12"
	 * give "Main 12", which must equal the stored street. If all eight values match, the order
	 * goes ahead with no dialog. Otherwise a user who is not activated is offered a save that also
	 * registers them, while an activated user is offered to update only the phone and address. In
	 * both dialogs, "no" still proceeds to the order.
	 */
	private void compareUserModel() {
		final String firstname = nameEdit.getText().toString();
		final String lastname = surnameEdit.getText().toString();
		final String telephone = telephoneEdit.getText().toString();
		final String email = emailEdit.getText().toString();
		final String street = shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString();
		final String postcode = shippingPostcode.getText().toString();
		final String city = shippingCity.getText().toString();
		final String country = shippingCountry.getText().toString();

		if (firstname.equals(user.getFirstname()) && lastname.equals(user.getLastname())
				&& email.equals(user.getEmail()) && telephone.equals(user.getPhone())
				&& street.equals(user.getStreet()) && postcode.equals(user.getPostalcode())
				&& city.equals(user.getCity()) && country.equals(user.getCountry()))
			prepareOrderData();
		else if (!user.getActivated()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getLanguageString(UALang.catalog_order_checkout_update_user_alert_title))
					.setMessage(getLanguageString(UALang.catalog_order_checkout_update_user_alert_text))
					.setPositiveButton(getLanguageString(UALang.catalog_order_checkout_update_user_alert_button_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saves the entries locally before the register call; registerUser
							// then moves on to the order only if registration succeeds.
							user.setTelephone(telephone);
							user.setFirstname(firstname);
							user.setLastname(lastname);
							user.setEmail(email);
							user.setStreet(shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString());
							user.setPostalcode(shippingPostcode.getText().toString());
							user.setCity(shippingCity.getText().toString());
							user.setCountry(shippingCountry.getText().toString());

							registerUser(firstname, lastname, email);
						}
					}).setNegativeButton(getLanguageString(UALang.catalog_order_checkout_update_user_alert_button_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prepareOrderData();

						}

					}).show();
		} else if (user.getActivated()) {
			new AlertDialog.Builder(getActivity())
					.setTitle(getLanguageString(UALang.catalog_order_overview_setaddress_alert_title))
					.setMessage(getLanguageString(UALang.catalog_order_overview_setaddress_alert_text))
					.setPositiveButton(getLanguageString(UALang.catalog_order_overview_setaddress_alert_set), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Name and email are left as they are for an activated user; only
							// phone and address are overwritten.
							user.setTelephone(telephone);
							user.setStreet(shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString());
							user.setPostalcode(shippingPostcode.getText().toString());
							user.setCity(shippingCity.getText().toString());
							user.setCountry(shippingCountry.getText().toString());
							prepareOrderData();
						}
					}).setNegativeButton(getLanguageString(UALang.catalog_order_overview_setaddress_alert_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prepareOrderData();

						}

					}).show();
		}
	}

	/**
	 * Produces {items, user, delivery, payment} as one JSON string. Prices switch a decimal comma
	 * to a dot, so "12,50" becomes "12.50". If a JSON exception occurs, the Bundle is returned
	 * without the order key.
	 */
	private Bundle createOrderJson() {
		String remarks = remarksEdit.getText().toString();
		String discountCoupon = discountCouponEdit.getText().toString();

		Bundle b = new Bundle();
		try {
			JSONArray itemsArray = new JSONArray();
			ArrayList<UAModelItem> items = cart.getItems();

			for (UAModelItem item : items) {
				JSONObject itemObj = new JSONObject();
				// Only the uid of the single selected variation is sent; the readable names come
				// from the loop below.
				String varUid = item.getVariationManager().getSelectedVariation().getUid();

				itemObj.put("product", item.getUid());
				itemObj.put(NAME_TAG, item.getName());
				itemObj.put(PRICE_TAG, item.getBasePrice().replace(",", "."));
				itemObj.put("variation", varUid);
				String variationText = "";

				// Values within one variation are joined by ", ", while consecutive variations are
				// appended with no separator. For example, values "Red" and "L", then "Cotton",
				// give "Red, LCotton".
				for (int j = 0; j < item.getVariationManager().getSelectedVariations().size(); j++) {
					ManagerItemVariation.Variation variation = item.getVariationManager().getSelectedVariations().get(j);
					for (int k = 0; k < variation.getLabels().size(); k++) {
						variationText += variation.getValueForLabel(variation.getLabels().get(k));
						if (k < variation.getLabels().size() - 1)
							variationText += ", ";
					}
				}

				itemObj.put(VARIATION_NAMES_TAG, variationText);

				JSONArray optArray = new JSONArray();

				// Each selected option becomes {option, name, price}, with the price adjustment
				// converted to a decimal dot.
				for (ManagerItemOptions.Option option : item.getOptionManager().getSelectedOptions()) {
					JSONObject optObject = new JSONObject();
					optObject.put(OPTION_TAG, option.getUid());
					optObject.put(NAME_TAG, option.getValue());
					optObject.put(PRICE_TAG, option.getPriceAdjust().replace(",", "."));
					optArray.put(optObject);
				}
				itemObj.put(OPTIONS_TAG, optArray);
				itemsArray.put(itemObj);

			}
			JSONObject deliveryObj = new JSONObject();
			// Sends -1 for ASAP or the chosen timestamp in seconds; the prompt value -2 is blocked
			// earlier by shippingInfoIsComplete.
			deliveryObj.put(DELIVERY_TIME_TAG, getDeliveryTime());
			deliveryObj.put(UserDetail.FIRST_NAME.key(), nameEdit.getText().toString());
			// The preposition is always sent empty, because the form has no field for it.
			deliveryObj.put(UserDetail.PREPOSITION.key(), "");
			deliveryObj.put(UserDetail.LAST_NAME.key(), surnameEdit.getText().toString());
			deliveryObj.put(UserDetail.EMAIL.key(), emailEdit.getText().toString());
			deliveryObj.put(UserDetail.PHONE.key(), telephoneEdit.getText().toString());
			
			// The address key carries street and house number joined by a space, matching the
			// street value stored in the user model.
			deliveryObj.put(UserDetail.ADDRESS.key(), shippingStreet.getText().toString() + " " + shippingHousenumber.getText().toString());
			deliveryObj.put(UserDetail.POSTALCODE.key(), shippingPostcode.getText().toString());
			deliveryObj.put(UserDetail.CITY.key(), shippingCity.getText().toString());
			deliveryObj.put(UserDetail.COUNTRY.key(), shippingCountry.getText().toString());
			deliveryObj.put(REMARKS_TAG, remarks);

			JSONObject paymentObj = new JSONObject();
			paymentObj.put(METHOD_TAG, getPaymentOption());
			// The amount is the cart total with its comma turned into a dot; the payment fee is
			// not added here.
			paymentObj.put("amount", cart.getPrice().replace(",", "."));
			paymentObj.put(DISCOUNT_COUPON_TAG, discountCoupon);

			JSONObject topLevelObj = new JSONObject();

			topLevelObj.put(ITEMS_TAG, itemsArray);
			// The user uid comes from the model; setUser or registerUser fill it in once the user
			// is activated.
			topLevelObj.put("user", user.getUserUid());
			topLevelObj.put(DELIVERY_TAG, deliveryObj);
			topLevelObj.put(PAYMENT_TAG, paymentObj);

			b.putString(ORDER_INFO_TAG, topLevelObj.toString());

		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		return b;
	}

	/**
	 * Posts the device uid, names and email to the register endpoint. On success, the returned
	 * client code, uid and barcode are stored and the order goes ahead; on failure, a toast is
	 * shown and the user stays on the form.
	 */
	private void registerUser(String firstName, String lastName, String email) {
		Handler formFieldsHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					final JSONObject userObject = (JSONObject) msg.obj;
					try {
						// The user is marked activated before the fields are read, so a response
						// missing a key still leaves the user activated, and the order still
						// proceeds after the exception is logged.
						user.setActivated(true);
						user.setClientcode(userObject.getString(UserDetail.CLIENT_CODE.key()));
						user.setUserUid(userObject.getString(UserDetail.USER_UID.key()));
						user.setBarcode(userObject.getString(UserDetail.BARCODE.key()));

					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}

					prepareOrderData();

				} else {

					// On failure, msg.obj is expected to be an ApiError. The exact message "email
					// already registered" gets its own localized text; any other error shows the
					// generic email failure text.
					ApiError error = ((ApiError) msg.obj);
					Toast toast;
					if (error.getErrorMessage().equals("email already registered"))
						toast = Toast.makeText(getActivity(), getLanguageString(UALang.demo_alert_signup_existing_email_text_label), Toast.LENGTH_LONG);
					else
						toast = Toast.makeText(getActivity(), getActivity().getString(R.string.email_fail_toast), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}
				return false;
			}
		});
		JSONObject userObj = new JSONObject();
		try {
			userObj.put("device_uid", UAModel.getInstance(getActivity()).getDeviceUid());
			userObj.put(UserDetail.FIRST_NAME.key(), firstName);
			userObj.put(UserDetail.LAST_NAME.key(), lastName);
			userObj.put(UserDetail.EMAIL.key(), email);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		// Uses the same basic request helper as the client code flow, with the response delivered
		// to formFieldsHandler.
		ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.register_user_url), getActivity(), userObj, "basic", formFieldsHandler);

	}

	/**
	 * Prefill precedence is the tempUser "user" object first, then the user model. A missing key
	 * is logged and the field is left empty.
	 */
	private void setNameEdit() {
		nameEdit = (EditText) rootView.findViewById(R.id.webshop_edit_name);
		nameEdit.setHint(nameLabel);
		if (tempUser != null) {
			try {
				JSONObject obj = tempUser.getJSONObject(USER_TAG);
				nameEdit.setText(obj.getString(UserDetail.FIRST_NAME.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (user.getFirstname() != null)
				nameEdit.setText(user.getFirstname());
		}
			
		editViews.add(nameEdit);
	}

	private void setSurnameEdit() {
		surnameEdit = (EditText) rootView.findViewById(R.id.webshop_edit_surname);
		surnameEdit.setHint(surnameLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(USER_TAG);
				surnameEdit.setText(obj.getString(UserDetail.LAST_NAME.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (user.getLastname() != null)
				surnameEdit.setText(user.getLastname());
		}
		editViews.add(surnameEdit);
	}

	private void setEmailEdit() {
		emailEdit = (EditText) rootView.findViewById(R.id.webshop_edit_email);
		emailEdit.setHint(emailLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(USER_TAG);
				emailEdit.setText(obj.getString(UserDetail.EMAIL.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (user.getEmail() != null)
				emailEdit.setText(user.getEmail());
		}
		editViews.add(emailEdit);
	}

	private void setTelephoneEdit() {
		telephoneEdit = (EditText) rootView.findViewById(R.id.webshop_edit_telephone);
		telephoneEdit.setHint(telephoneLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(USER_TAG);
				if (user.getPhone() != null)
					telephoneEdit.setText(obj.getString(UserDetail.PHONE.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (user.getPhone() != null)
				telephoneEdit.setText(user.getPhone());
		}
		editViews.add(telephoneEdit);
	}

	/**
	 * Address fields read from the tempUser "delivery" object; otherwise they use the cart's
	 * shipping address. Prefilled text is set to black.
	 */
	private void setShippingStreetEdit() {
		shippingStreet = (EditText) rootView.findViewById(R.id.webshop_shipping_street);
		shippingStreet.setHint(streetLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingStreet.setText(obj.getString(UserDetail.STREET.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (shippingAddress.getStreet() != null) {
				shippingStreet.setText(shippingAddress.getStreet());
				shippingStreet.setTextColor(Color.BLACK);
			}
		}
		editViews.add(shippingStreet);
	}

	private void setShippingHousenumberEdit() {
		shippingHousenumber = (EditText) rootView.findViewById(R.id.webshop_shipping_housenumber);
		shippingHousenumber.setHint(housenumberLabel);

		if (tempUser != null) {
			try {
				JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				// The house number has its own key in the delivery object, separate from the
				// street.
				shippingHousenumber.setText(obj.getString(UserDetail.HOUSENUMBER.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

		} else {
			if (shippingAddress.getHousenumber() != null) {
				shippingHousenumber.setText(shippingAddress.getHousenumber());
				shippingHousenumber.setTextColor(Color.BLACK);
			}
		}
		editViews.add(shippingHousenumber);
	}

	private void setShippingPostcodeEdit() {
		shippingPostcode = (EditText) rootView.findViewById(R.id.webshop_shipping_postcode);
		shippingPostcode.setHint(postcodeLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingPostcode.setText(obj.getString(UserDetail.POSTALCODE.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (shippingAddress.getPostalCode() != null) {
				shippingPostcode.setText(shippingAddress.getPostalCode());
				shippingPostcode.setTextColor(Color.BLACK);
			}
		}
		editViews.add(shippingPostcode);
	}

	private void setShippingCityEdit() {
		shippingCity = (EditText) rootView.findViewById(R.id.webshop_shipping_city);
		shippingCity.setHint(cityLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingCity.setText(obj.getString(UserDetail.CITY.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			if (shippingAddress.getCity() != null) {
				shippingCity.setText(shippingAddress.getCity());
				shippingCity.setTextColor(Color.BLACK);
			}
		}
		editViews.add(shippingCity);
	}

	private void setShippingCountryEdit() {
		shippingCountry = (EditText) rootView.findViewById(R.id.webshop_shipping_country);
		shippingCountry.setHint(countryLabel);
		if (tempUser != null) {

			try {
				JSONObject obj = tempUser.getJSONObject(DELIVERY_TAG);
				shippingCountry.setText(obj.getString(UserDetail.COUNTRY.key()));
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		} else {
			// The country field shows the address's country name.
			if (shippingAddress.getCountryName() != null) {
				shippingCountry.setText(shippingAddress.getCountryName());
				shippingCountry.setTextColor(Color.BLACK);
			}
		}
		editViews.add(shippingCountry);
	}

	/**
	 * Used as the OK listener of validation dialogs, so closing the alert puts the cursor back in
	 * the field it was about.
	 */
	private class AlertDismisser implements DialogInterface.OnClickListener {
		EditText editText;

		public AlertDismisser(EditText editText) {
			this.editText = editText;

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			editText.requestFocus();
		}
	}

	/**
	 * Each listener captures the index of the next field. When Enter is pressed, focus moves
	 * there; in the last field the index equals the list size, so false is returned and the key
	 * gets its default handling. With nine fields, country sits at i = 8, and 9 is not less than
	 * 9.
	 */
	private void handleRequestFocus() {
		for (int i = 0; i < editViews.size(); i++) {
			final int index = i + 1;
			editViews.get(i).setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
					// Only the key-down event is handled, so one press of Enter moves focus once
					// and not twice.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (index < editViews.size()) {
							editViews.get(index).requestFocus();
							return true;
						}
						return false;
					}
					return false;
				}
			});
		}
	}

	/**
	 * The spinner lists a prompt at position 0, ASAP at 1, then every delivery time still in the
	 * future. Past times are left out of both the spinner and the returned list, which keeps the
	 * two aligned. For example, with a past t1 and a future t2, the spinner is [prompt, ASAP, t2],
	 * the list is [t2], and position 2 maps to index 0.
	 */
	private ArrayList<Long> setDeliveryTime() {
		deliveryTimeSpinner = (UASpinnerSelector) rootView.findViewById(R.id.webshop_form_delivery_time);
		ArrayList<Long> finalDateArray = new ArrayList<Long>();

		jsonDeliveryTimes = shopModel.getAllDeliveryTimes();

		deliveryTimeSpinner.addFields(getLanguageString(UALang.catalog_order_contactdetails_label_deliverytime));
		deliveryTimeSpinner.addFields(getLanguageString(UALang.catalog_order_contactdetails_label_deliverytime_asap));
		for (int i = 0; i < jsonDeliveryTimes.length(); i++) {
			try {
				Long timeStamp = Long.parseLong(jsonDeliveryTimes.getString(i));
				// Timestamps are in seconds, so they are multiplied by 1000 for Date.
				Date date = new Date(timeStamp * 1000);
				Date currentDate = new Date(System.currentTimeMillis());
				if (date.after(currentDate)) {
					finalDateArray.add(timeStamp);
					// Uses the default locale and time zone, with a tab between time and day.
					String simpleDate = new SimpleDateFormat("HH:mm \t dd-MMM").format(date);
					deliveryTimeSpinner.addFields(simpleDate);
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
				// Returns at once on a JSON read failure, so the spinner keeps the entries added
				// so far, without the text colour or selection being set.
				finalDateArray = null;
				return finalDateArray;
			}

		}

		deliveryTimeSpinner.setTextColor(csModel.getButtDefaultFG());
		// Preselects the prompt, so the user has to pick a time before validation passes.
		deliveryTimeSpinner.setSelected(0);

		return finalDateArray;
	}

	/**
	 * Position 0 is the prompt, and each later entry is an option name plus its fee. The fee's dot
	 * becomes a comma, so "Cash" with fee "0.35" reads "Cash ( + <currency> 0,35)". An option
	 * without a fee shows nothing after the currency.
	 */
	private void setPaymentOptions() {
		paymentOptionsSpinner = (UASpinnerSelector) rootView.findViewById(R.id.webshop_form_payment_options);
		jsonPaymentOptions = shopModel.getPaymentOptions();
		JSONObject jsonPaymentFees = shopModel.getPaymentFees();

		paymentOptionsSpinner.addFields(getLanguageString(UALang.catalog_order_contactdetails_label_paymentmethod));
		for (int i = 0; i < jsonPaymentOptions.length(); i++) {
			try {
				String paymentFee = "";
				String paymentOption = jsonPaymentOptions.getString(i);
				if (jsonPaymentFees.has(paymentOption))
					paymentFee = jsonPaymentFees.getString(paymentOption);
				paymentOptionsSpinner.addFields(paymentOption + " ( + " + getString(R.string.currency) + " " + paymentFee.replace(".", ",") + ")");
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

		}
		paymentOptionsSpinner.setTextColor(csModel.getButtDefaultFG());
		paymentOptionsSpinner.setSelected(0);
	}

	private void setNonRequiredEdits() {
		remarksEdit = (EditText) rootView.findViewById(R.id.webshop_delivery_remarks);
		remarksEdit.setHint(remarksLabel);
		discountCouponEdit = (EditText) rootView.findViewById(R.id.webshop_delivery_discount_coupon);
		discountCouponEdit.setHint(discountCouponLabel);
	}

	/**
	 * Maps the spinner position to a value: 0 gives -2 (not chosen), 1 gives -1 (ASAP), and p >= 2
	 * gives dateArray[p - 2]. A negative position leaves the default of -1.
	 */
	private Long getDeliveryTime() {
		int position = deliveryTimeSpinner.getSelectedItemPosition();
		Long date = -1L;
		if (position == 0)
			date = -2L;
		else if (position == 1)
			date = -1L;
		else if (position > 1)
			date = dateArray.get(position - 2);

		return date;
	}

	/**
	 * Position 0 returns the prompt text itself, which shippingInfoIsComplete compares against; p
	 * > 0 returns option p - 1, and a negative position returns "". A JSON failure returns null.
	 */
	private String getPaymentOption() {
		int position = paymentOptionsSpinner.getSelectedItemPosition();
		String paymentOption = "";
		if (position == 0)
			paymentOption = getLanguageString(UALang.catalog_order_contactdetails_label_paymentmethod);
		else if (position > 0) {
			try {
				paymentOption = jsonPaymentOptions.getString(position - 1);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
				paymentOption = null;
			}
		}
		return paymentOption;
	}

	/**
	 * Checks, in order, city, postcode, street, house number, country, delivery time and payment
	 * method. The first gap opens one dialog and returns false. Only an empty field fails, so text
	 * made of spaces passes.
	 */
	private boolean shippingInfoIsComplete() {

		if (shippingCity.getText() == null || shippingCity.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_city_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_city_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingCity), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		if (shippingPostcode.getText() == null || shippingPostcode.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_zipcode_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_zipcode_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingPostcode), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		if (shippingStreet.getText() == null || shippingStreet.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_street_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_surname_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingStreet), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		if (shippingHousenumber.getText() == null || shippingHousenumber.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_housenumber_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_country_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingHousenumber), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		if (shippingCountry.getText() == null || shippingCountry.getText().length() == 0) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_country_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_country_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingCountry), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		// A value of -2 means the prompt entry is still selected.
		if (getDeliveryTime() == -2L) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_deliverytime_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_deliverytime_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingHousenumber), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		// Matching the prompt text means no real payment option was picked.
		if (getPaymentOption().equals(getLanguageString(UALang.catalog_order_contactdetails_label_paymentmethod))) {
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_paymentmethod_missing_text);
			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_paymentmethod_missing_button_ok);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(shippingHousenumber), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		return true;
	}

	/**
	 * Only name, surname and email are required; the telephone is never checked.
	 */
	private boolean personalInfoIsComplete() {
		/* check if required fields are filled in */
		String name = nameEdit.getText().toString();
		if (name == null || name.length() == 0) {

			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_name_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_name_missing_text);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(nameEdit), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}

		String surname = surnameEdit.getText().toString();
		if (surname == null || surname.length() == 0) {

			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_surname_missing_button_ok);

			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_surname_missing_text);

			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(surnameEdit), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");

			return false;
		}

		String email = emailEdit.getText().toString();

		Pattern validEmailReg = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = validEmailReg.matcher(emailEdit.getText());

		if (email == null || email.length() == 0 || !matcher.find()) {

			String okButtText = getLanguageString(UALang.catalog_order_contactdetails_alert_email_missing_button_ok);
			AlertDialogHelper dialog = new AlertDialogHelper();
			String errorMessage = getLanguageString(UALang.catalog_order_contactdetails_alert_email_missing_text);
			dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(emailEdit), null, null, null, null);
			dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
		}
		return true;
	}

	/**
	 * Loads the localized hint texts; it has to run before any set*Edit method reads them.
	 */
	private void setLabels() {
		nameLabel = getLanguageString(UALang.catalog_order_contactdetails_label_name);
		surnameLabel = getLanguageString(UALang.catalog_order_contactdetails_label_surname);
		emailLabel = getLanguageString(UALang.catalog_order_contactdetails_label_email);
		telephoneLabel = getLanguageString(UALang.catalog_order_contactdetails_label_phone);

		streetLabel = getLanguageString(UALang.catalog_order_contactdetails_label_street);
		postcodeLabel = getLanguageString(UALang.catalog_order_contactdetails_label_zipcode);
		housenumberLabel = getLanguageString(UALang.catalog_order_contactdetails_label_housenumber);
		cityLabel = getLanguageString(UALang.catalog_order_contactdetails_label_city);
		countryLabel = getLanguageString(UALang.catalog_order_contactdetails_label_country);

		remarksLabel = getLanguageString(UALang.catalog_order_contactdetails_label_remarks);
		discountCouponLabel = getLanguageString(UALang.catalog_order_contactdetails_label_discount);
	}
}
