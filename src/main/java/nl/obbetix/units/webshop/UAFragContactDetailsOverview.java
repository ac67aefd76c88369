/*
 * Shows the order overview screen before payment and submits the order to the webshop API when the
 * user confirms. onCreateView parses the order JSON passed in the arguments, reads the contact,
 * delivery and payment details from it, builds one row per item with its options, and works out
 * the delivery fee, payment fee and total. deliveryObj, paymentObj and itemsArray are references
 * into topLevelObj, so the edits made to them at confirm time become part of the request body. The
 * response handler opens the success screen or the payment webview. On a stock error it marks the
 * cart and pops two back-stack entries.
 */
package nl.obbetix.units.webshop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.obbetix.custom.UAButton;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Unit, which supplies rootView, csModel, getLanguageString and the navigation helpers
 * used throughout.
 */
public class UAFragContactDetailsOverview extends Unit {

    private static final String TAG = "FragShippingDetailsForm.class";

    //Load in the variables used by the form.
    private String firstname, lastname, email, telephone, street, postalcode, city, country;
    private String orderPriceTotal;
    private String orderLabel;
    private String remarks;
    private UAAddress shippingAddress;
    private String discountCoupon;
    /**
     * itemsArray, paymentObj and deliveryObj are obtained from topLevelObj with org.json getters,
     * so they are the same objects held inside it, not copies.
     */
    private JSONArray itemsArray;
    private JSONObject paymentObj;
    private JSONObject deliveryObj;
    private JSONObject topLevelObj;
    private JSONObject tempUser;

    private UserModel user;
    /**
     * Delivery fee with two decimals and a dot separator, such as "2.50". setOrderList sets it,
     * and setVerificationView and setAdditionalCost read it.
     */
    private String deliveryFeeFinal;
    private UAModelShopData shopModel;

    private UAModelWebshop webshopModel;

    /**
     * Keys into the order JSON read from the arguments and sent as the request body.
     */
    private static final String PAYMENT_TAG = "payment";
    private static final String DELIVERY_TAG = "delivery";
    private static final String REMARKS_TAG = "comments";
    private static final String METHOD_TAG = "method";
    private static final String DISCOUNT_COUPON_TAG = "coupon";
    private static final String URL_REDIRECT_TAG = "redirect_url";

    /**
     * Keys read from the order response, plus item keys used when building rows and converting
     * options.
     */
    private static final String UID_TAG = "uid";
    private static final String ORDER_TAG = "order";
    private static final String ITEMS_TAG = "items";
    private static final String OPTIONS_TAG = "options";
    private static final String OPTION_TAG = "option";
    private static final String USER_TAG = "user";
    private static final String VARIATION_TAG = "variation";
    private static final String SHIPPINGADDRESS_TAG = "shipping_address";
    private static final String URL_PAYMENT_TAG = "payment_url";
    private static final String ADDITIONAL_COSTS_TAG = "additionalcosts";
    private static final String DELIVERY_FEE_TAG = "delivery_fee";
    private static final String METHOD_FEE_TAG = "method_fee";
    /**
     * Holds a timestamp in seconds, or -1 for delivery as soon as possible.
     */
    private static final String DELIVERY_TIME_TAG = "time";

    private UAModelShoppingCart cart;
    /**
     * Stays -1 unless getInfo finds a real delivery time. The confirm click uses it to detect a
     * delivery time that has already passed.
     */
    private Long deliveryTimestamp = -1L;

    /**
     * Argument key for a guest user's details as a JSON string.
     */
    protected static final String TEMP_USER = "temp_user";

    private Bundle bundle;
    private String paymentUid;
    /**
     * payUrl, redirUrl and paymentUid are filled from the order response and passed on to the
     * payment webview.
     */
    private String payUrl;
    private String redirUrl;



    //Create View
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        //Get the XML Layout
        rootView = inflater.inflate(R.layout.webshop_shipping_details_verification, container, false);
        // The webshop uid from the unit model keys both the shop data and the shopping cart
        // instances.
        webshopModel = (UAModelWebshop) getUnitModel();
        shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());

        // Runs before the view is filled. If it navigates away, the rest of this method still runs
        // and the view is returned.
        checkTransactionFlag();

        //Initiate the user model
        user = UserModel.getInstance(getActivity());

        //Sets the title to the text given
        setUnitTitle(getLanguageString(UALanguage.UALang.catalog_order_overview_title_label));

        //Set the correct background
        super.setElementFG(rootView.findViewById(R.id.webshop_form_scroll));

        // The content background colour comes from the inherited csModel.
        setBackgroundColour(csModel.getContentBGColourNoAlpha());

        //Initiate the shopping cart
        cart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
        shippingAddress = cart.getShippingAddress();

        //Check our guest user.
        if (getArguments().containsKey(TEMP_USER)) {
            // If the string does not parse, the exception is logged and tempUser stays null.
            String tempUserStr = getArguments().getString(TEMP_USER);
            try {
                tempUser = new JSONObject(tempUserStr);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        // The order matters. getJsonObject must run first so getInfo has deliveryObj and
        // paymentObj. getInfo sets paymentOption, which setOrderList needs for the fee lookup.
        // setOrderList sets deliveryFeeFinal, paymentFee and orderPriceTotal, which
        // setVerificationView displays, and the views must be bound by getVerificationView before
        // that.
        getJsonObject();
        getInfo();
        getVerificationView();
        setOrderList();
        setOrderButton();
        setVerificationView();

        //Set the header text.
        setFormHeaders();


        //Show the overview screen.
        return rootView;
    }

    /**
     * The flag becomes 1 after an order that needs no payment (see handlePaymentRequest). Coming
     * back to this screen afterwards then swaps in the webshop home as the new primary screen.
     */
    private void checkTransactionFlag()
    {
        //Checks if a transaction has been made? If so -> Go back to the Webshop homepage.
        if (shopModel != null && shopModel.getTransactionFlag() == 1) {
            navigateWithNewPrimary(new UAFragWebshop(), null);
        }
    }

    //AddHeaders to the correct TextViews
    private void setFormHeaders() {
        TextView header = (TextView) rootView.findViewById(R.id.webshop_overview_header);
        header.setText(getLanguageString(UALanguage.UALang.catalog_order_overview_title_label));

        TextView personal = (TextView) rootView.findViewById(R.id.webshop_verify_info_header);
        personal.setText(getLanguageString(UALanguage.UALang.catalog_order_label_information));
    }

    private void setOrderButton() {
        // The confirm button submits the order. It can be tapped more than once, so the steps it
        // runs are written to be repeatable.
        UAButton agreed = (UAButton) rootView.findViewById(R.id.webshop_form_order_button);
        agreed.setTextColor(getResources().getColor(R.color.white));
        agreed.setText(getLanguageString(UALanguage.UALang.catalog_order_confirm_alert_order_button_confirm));
        agreed.setVisibility(View.VISIBLE);
        agreed.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //If the chosen delivery time has already passed, deliver ASAP instead
                try {

                    // The delivery time is stored in seconds and converted to milliseconds for
                    // Date. For example, 90 becomes 90,000 ms.
                    if (deliveryTimestamp != -1) {
                        Date targetDate = new Date(deliveryTimestamp * 1000L);
                        Date currentDate = new Date(System.currentTimeMillis());

                        if (targetDate.before(currentDate)) {
                            // Changes the time inside deliveryObj, which is part of topLevelObj,
                            // so the request asks for delivery as soon as possible. The displayed
                            // delivery time text is not changed.
                            deliveryObj.put(DELIVERY_TIME_TAG, -1);
                        }
                    }

                    handlePaymentRequest();
                } catch (JSONException e) {
                    UALogger.logException(TAG, e);
                }
            }
        });
    }

    /**
     * Builds a Handler for the API reply, assembles the order URL, rewrites the items' options and
     * adds the fee object to the payment part, then posts topLevelObj. The Handler is created on
     * the thread that handles the click, so its callback runs there.
     */
    private void handlePaymentRequest() throws JSONException {
        //Create new handler
        Handler paymentHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg)
            {
                //If the order call was successful..
                if (msg.arg1 == 1) {

                    //Get the JsonObj from the message
                    JSONObject respObj = (JSONObject) msg.obj;

                    try {
                        // The three reads run in sequence, so the first missing key skips the
                        // rest, and the fields keep their earlier values.
                        redirUrl = respObj.getJSONObject(ORDER_TAG).getString(URL_REDIRECT_TAG);
                        payUrl = respObj.getJSONObject(ORDER_TAG).getString(URL_PAYMENT_TAG);
                        paymentUid = respObj.getJSONObject(ORDER_TAG).getString(UID_TAG);
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                    Bundle b = new Bundle();
                    // org.json returns the text "null" from getString for a JSON null. Both URLs
                    // being null means no payment step is needed.
                    if (redirUrl.equals("null") && payUrl.equals("null")) {
                        //No payment url -> Send user to success page.
                        b.putString("message", getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_success_title) + "\n" + getLanguageString(UALanguage.UALang.catalog_order_confirmation_payment_success_text));
                        // Marks the transaction done so checkTransactionFlag leaves this screen if
                        // it is shown again.
                        shopModel.setTransactionFlag(1);

                        navigateTo(new UAFragTransactionEnd(), b, true);
                    } else {
                        //Got a payment url -> Send user to the payment webview page.
                        b.putString("pay_url", payUrl);
                        // Hands all three response values to the payment webview under these keys.
                        b.putString("redirect_url", redirUrl);
                        b.putString("payment_uid", paymentUid);

                        //Open the payment webview
                        navigateTo(new UAFragPaymentWebview(), b, true);
                    }
                } else if (msg.arg1 == 0){//If the error message says that the products are out of stock.

                    //Get the error from the message
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    //Get the language key of the error
                    String outOfStockKey = error.getKey();
                    UAMessage.displayGeneralAlert(getActivity(),
                            getLanguageString(UALanguage.UALang.general_alert_title),
                            getLanguageString(outOfStockKey),
                            getLanguageString(UALanguage.UALang.catalog_order_no_stock_alert_button_yes),
                            null);

                    // The out-of-stock list is stored on the cart so later screens can use it.
                    JSONArray errorArray = error.getDataArray();
                    cart.setOutOfStocks(errorArray);

                    // Pops two back-stack entries, leaving this overview and the screen before it.
                    getFragmentManager().popBackStack();
                    getFragmentManager().popBackStack();
                }
                // Returning false lets the Handler also run its own handleMessage, per the Android
                // Handler.Callback contract.
                return false;
            }
        });

        //Make the correct payment url
        StringBuilder url = new StringBuilder();
        // The URL is the base API URL, the add-order path and the shop uid joined with no
        // separator added here.
        url.append(getString(R.string.base_api_url));
        url.append(getString(R.string.webshop_add_order));
        url.append(shopModel.getShopUid());

        //Convert the options to the format the API expects.
        convertOptions();

        //Set the additional cost object!
        setAdditionalCost();

        // Logs the URL and the full request body at verbose level.
        UALogger.log("TAG", url.toString(), Log.VERBOSE);
        UALogger.log("TAG", topLevelObj.toString(), Log.VERBOSE);
        //Make api request to webshop
        ApiRequest.makeRequestForResponse(true, url.toString(), getActivity(), topLevelObj, "basic", paymentHandler);
    }

    /**
     * Binds the TextViews that setVerificationView fills. It must run before that method.
     */
    private void getVerificationView() {
        nameVerify = (TextView) rootView.findViewById(R.id.webshop_verify_name);
        emailVerify = (TextView) rootView.findViewById(R.id.webshop_verify_email);
        telephoneVerify = (TextView) rootView.findViewById(R.id.webshop_verify_telephone);

        shippingStreetVerify = (TextView) rootView.findViewById(R.id.webshop_verify_street);
        shippingPostcodeVerify = (TextView) rootView.findViewById(R.id.webshop_verify_postcode);
        shippingCountryVerify = (TextView) rootView.findViewById(R.id.webshop_verify_country);

        deliveryTimeVerify = (TextView) rootView.findViewById(R.id.webshop_verify_deliverytime);
        paymentOptionVerify = (TextView) rootView.findViewById(R.id.webshop_verify_payment);

        orderHeader = (TextView) rootView.findViewById(R.id.webshop_verify_order);
        totalPrice = (TextView) rootView.findViewById(R.id.webshop_verify_orderlist_total_price);
        remarksVerify = (TextView) rootView.findViewById(R.id.webshop_verify_remarks);
        discountCouponVerify = (TextView) rootView.findViewById(R.id.webshop_verify_coupon);
        additionalCostsVerify = (TextView) rootView.findViewById(R.id.webshop_verify_additional_header);
        deliveryFeeVerify = (TextView) rootView.findViewById(R.id.webshop_verify_delivery_fee);
        paymentFeeVerify = (TextView) rootView.findViewById(R.id.webshop_verify_payment_fee);
        deliveryFeeAmountVerify = (TextView) rootView.findViewById(R.id.webshop_verify_delivery_fee_amount);
        paymentFeeAmountVerify = (TextView) rootView.findViewById(R.id.webshop_verify_payment_fee_amount);



        deliveryTimeVerifyValue = (TextView) rootView.findViewById(R.id.webshop_verify_deliverytime_value);
        paymentOptionVerifyValue = (TextView) rootView.findViewById(R.id.webshop_verify_payment_value);
        remarksVerifyValue = (TextView) rootView.findViewById(R.id.webshop_verify_remarks_value);
        discountCouponVerifyValue = (TextView) rootView.findViewById(R.id.webshop_verify_coupon_value);
    }

    private TextView nameVerify;
    private TextView emailVerify;
    private TextView telephoneVerify;

    private TextView shippingStreetVerify;
    private TextView shippingPostcodeVerify;
    private TextView shippingCountryVerify;

    private TextView deliveryTimeVerify;
    private TextView paymentOptionVerify;

    private TextView orderHeader;
    private TextView orderList;
    private TextView orderListPrice;
    private TextView totalPrice;
    private TextView remarksVerify;
    private TextView discountCouponVerify;
    private TextView additionalCostsVerify;
    private TextView deliveryFeeVerify;
    private TextView paymentFeeVerify;
    private TextView deliveryFeeAmountVerify;
    private TextView paymentFeeAmountVerify;

    private TextView deliveryTimeVerifyValue;
    private TextView paymentOptionVerifyValue;
    private TextView remarksVerifyValue;
    private TextView discountCouponVerifyValue;


    /**
     * Scratch strings reused by setOrderList for each item and option row.
     */
    private String orderPrice;
    private String order;
    //Edit the values to display.
    private void setVerificationView() {

        //Edit here the different values for the webshop_verify
        //Set the personal information.
        nameVerify.setText(firstname + " " + lastname);
        // The name, email, phone and address strings come from getInfo. A field it could not read
        // stays null, and the string concatenations show it as "null".
        emailVerify.setText(email);
        telephoneVerify.setText(telephone);

        shippingStreetVerify.setText(street);
        // Postal code and city share one line, separated by a space.
        shippingPostcodeVerify.setText(postalcode + " " + city);
        shippingCountryVerify.setText(country);

        orderLabel = getLanguageString(UALanguage.UALang.catalog_order_contactdetails_order_title);
        orderHeader.setText("\n" + orderLabel + ": ");
        // orderPriceTotal already holds the total label, currency and amount, built in
        // setOrderList.
        totalPrice.setText(orderPriceTotal);

        remarksVerify.setText(getLanguageString(UALanguage.UALang.catalog_order_contactdetails_label_remarks) + ": ");
        remarksVerifyValue.setText(remarks);
        discountCouponVerify.setText(getLanguageString(UALanguage.UALang.catalog_order_contactdetails_label_discount) + ": ");
        discountCouponVerifyValue.setText(discountCoupon);
        deliveryTimeVerify.setText(getLanguageString(UALanguage.UALang.catalog_order_overview_deliverytime_label) + ": ");
        // deliveryTime is either the "as soon as possible" text or the formatted time from
        // getInfo.
        deliveryTimeVerifyValue.setText(deliveryTime);
        paymentOptionVerify.setText(getLanguageString(UALanguage.UALang.catalog_order_overview_payment_label) + ": ");
        paymentOptionVerifyValue.setText(paymentOption);
        additionalCostsVerify.setText(getLanguageString(UALanguage.UALang.catalog_order_overview_additional_costs));
        // The tab and "+" indent the fees as additions under the additional-costs header.
        deliveryFeeVerify.setText("\t+" + getLanguageString(UALanguage.UALang.catalog_order_shop_delivery_fee));
        paymentFeeVerify.setText("\t+" + getLanguageString(UALanguage.UALang.catalog_order_overview_payment_costs));

        deliveryFeeVerify.setTextColor(getResources().getColor(R.color.dark_grey));
        deliveryFeeVerify.setTextSize(12);

        // Shows the fee with a comma as decimal separator. For example, "2.50" is shown as the
        // currency string followed by "2,50".
        deliveryFeeAmountVerify.setText(getString(R.string.currency) + deliveryFeeFinal.replace(".", ","));
        deliveryFeeAmountVerify.setTextColor(getResources().getColor(R.color.dark_grey));
        deliveryFeeAmountVerify.setTextSize(12);

        paymentFeeVerify.setTextColor(getResources().getColor(R.color.dark_grey));
        paymentFeeVerify.setTextSize(12);

        // paymentFee starts as "0.00", so a method with no fee entry shows "0,00".
        if (!paymentFee.isEmpty()) {
            paymentFeeAmountVerify.setText(getString(R.string.currency) + paymentFee.replace(".", ","));
        }
        paymentFeeAmountVerify.setTextColor(getResources().getColor(R.color.dark_grey));
        paymentFeeAmountVerify.setTextSize(12);
    }

    private String deliveryTime;
    private String paymentOption;

    /**
     * The "links" argument holds the whole order JSON. A missing argument defaults to "", which
     * org.json rejects with a JSONException; that is logged and the object fields stay null.
     */
    private void getJsonObject() {
        bundle = getArguments();
        try {
            topLevelObj = new JSONObject(bundle.getString("links", ""));
            // The child objects are kept by reference, so later put and remove calls on them
            // change topLevelObj.
            deliveryObj = topLevelObj.getJSONObject(DELIVERY_TAG);
            paymentObj = topLevelObj.getJSONObject(PAYMENT_TAG);
            itemsArray = topLevelObj.getJSONArray(ITEMS_TAG);
        } catch (JSONException e1) {
            UALogger.logException(TAG, e1);
        }
    }

    /**
     * Everything is read inside one try, so the first missing key stops all later reads, and their
     * fields keep their defaults.
     */
    private void getInfo() {
        try {
            firstname = deliveryObj.getString(UserModel.UserDetail.FIRST_NAME.key());
            lastname = deliveryObj.getString(UserModel.UserDetail.LAST_NAME.key());
            email = deliveryObj.getString(UserModel.UserDetail.EMAIL.key());
            telephone = deliveryObj.getString(UserModel.UserDetail.PHONE.key());
            street = deliveryObj.getString(UserModel.UserDetail.ADDRESS.key());
            postalcode = deliveryObj.getString(UserModel.UserDetail.POSTALCODE.key());
            city = deliveryObj.getString(UserModel.UserDetail.CITY.key());
            country = deliveryObj.getString(UserModel.UserDetail.COUNTRY.key());
            paymentOption = paymentObj.getString(METHOD_TAG);
            // An empty coupon is shown as "-". Only the display field changes; paymentObj keeps
            // the empty string for the request.
            if (paymentObj.getString(DISCOUNT_COUPON_TAG).equals("")) {
                discountCoupon = "-";
            } else {
                discountCoupon = paymentObj.getString(DISCOUNT_COUPON_TAG);
            }

            if (deliveryObj.getString(REMARKS_TAG).equals("")) {
                remarks = "-";
            } else {
                remarks = deliveryObj.getString(REMARKS_TAG);
            }

            // -1 means delivery as soon as possible and shows the localised label. Otherwise the
            // value is seconds since the epoch, formatted as hour:minute, a tab, then day and
            // short month name, using the default locale and time zone.
            if (deliveryObj.getInt(DELIVERY_TIME_TAG) == -1) {
                deliveryTime = getLanguageString(UALanguage.UALang.catalog_order_contactdetails_label_deliverytime_asap);
            } else {
                // Kept so the confirm click can check whether this time has passed.
                deliveryTimestamp = deliveryObj.getLong(DELIVERY_TIME_TAG);
                Date date = new Date(deliveryTimestamp * 1000L);
                deliveryTime = new SimpleDateFormat("HH:mm \t dd MMM").format(date);
            }


        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    // A payment method without an entry in the shop's fees costs nothing.
    private String paymentFee = "0.00";

    /**
     * Computes both fees and the order total, then inflates one row per item with nested option
     * rows into the order list wrapper.
     */
    private void setOrderList() {

        LinearLayout orderlist = (LinearLayout) rootView.findViewById(R.id.webshop_verify_orderlist_wrapper);
        order = "";
        orderPrice = "";
        orderPriceTotal = "";

        // The cart price may use a comma, which is normalised before parsing. For example, "12,50"
        // becomes 12.5.
        double cartAmount = Double.parseDouble(cart.getPrice().replace(",", "."));
        double deliveryFee = shopModel.calculateDeliveryFee(cartAmount);
        // DecimalFormat follows the default locale and may produce a comma, which is replaced with
        // a dot. For example, 2.5 gives "2,50" and then "2.50".
        deliveryFeeFinal = new DecimalFormat("0.00").format(deliveryFee).replace(",", ".");
        JSONObject paymentFees = shopModel.getPaymentFees();
        // Payment fees are keyed by payment method name. A method that is not listed keeps the
        // "0.00" default.
        if (paymentFees.has(paymentOption)) {
            try {
                String tempPaymentFee = paymentFees.getString(paymentOption);
                paymentFee = new DecimalFormat("0.00").format(Double.parseDouble(tempPaymentFee)).replace(",", ".");
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }
        try {
            // These locals shadow the fields but refer to the same objects inside topLevelObj.
            JSONArray itemsArray = topLevelObj.getJSONArray(ITEMS_TAG);
            JSONObject paymentObj = topLevelObj.getJSONObject(PAYMENT_TAG);
            // The total is the payment amount plus the payment fee plus the delivery fee. For
            // example, "20.00" + "0.50" + "2.50" gives 23.0, shown as 23.00 or 23,00 depending on
            // the default locale, because no separator replacement is done here.
            double orderTotalAmount = Double.parseDouble(paymentObj.getString("amount")) + Double.parseDouble(paymentFee.replace(",", ".")) + Double.parseDouble(deliveryFeeFinal.replace(",", "."));
            orderPriceTotal = getLanguageString(UALanguage.UALang.catalog_order_label_price_total) + " " + getResources().getString(R.string.currency) + new DecimalFormat("0.00").format(orderTotalAmount);
            for (int i = 0; i < itemsArray.length(); i++) {

                JSONObject item = itemsArray.getJSONObject(i);
                // Each item gets its own inflated row. The options wrapper is made visible only
                // when the item has options.
                RelativeLayout orderlistLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_shipping_overview_item, null);
                LinearLayout orderlistOptions = (LinearLayout) orderlistLayout.findViewById(R.id.webshop_verify_option_wrapper);
                TextView itemText = (TextView) orderlistLayout.findViewById(R.id.webshop_verify_orderlist_item);
                TextView itemVariation = (TextView) orderlistLayout.findViewById(R.id.webshop_verify_orderlist_variation);
                TextView itemPrice = (TextView) orderlistLayout.findViewById(R.id.webshop_verify_orderlist_price);

                order = item.getString("name");
                // Item prices are shown with a comma separator after the currency string.
                orderPrice = getResources().getString(R.string.currency) + item.getString("price").replace(".", ",");

                itemText.setText(order);
                itemPrice.setText(orderPrice);


                // The variation names are shown in small grey text and then removed from the item,
                // which lies inside topLevelObj, so they are not sent in the order body.
                if (item.getString("variation_names") != null) {
                    itemVariation.setVisibility(View.VISIBLE);
                    itemVariation.setText(item.getString("variation_names"));
                    itemVariation.setTextSize(12);
                    itemVariation.setTextColor(getResources().getColor(R.color.dark_grey));
                    item.remove("variation_names");
                }

                // At this point options are objects with name and price. convertOptions later
                // replaces them with their option values.
                JSONArray options = item.getJSONArray(OPTIONS_TAG);

                if (options.length() > 0) {
                    orderlistOptions.setVisibility(View.VISIBLE);
                }

                for (int j = 0; j < options.length(); j++) {
                    JSONObject option = options.getJSONObject(j);
                    RelativeLayout orderlistOptionsLayout = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_shipping_overview_item_option, null);
                    TextView optionText = (TextView) orderlistOptionsLayout.findViewById(R.id.webshop_verify_orderlist_option);
                    TextView optionPrice = (TextView) orderlistOptionsLayout.findViewById(R.id.webshop_verify_orderlist_option_price);
                    optionText.setTextSize(12);
                    optionPrice.setTextSize(12);
                    optionText.setTextColor(getResources().getColor(R.color.dark_grey));
                    optionPrice.setTextColor(getResources().getColor(R.color.dark_grey));
                    // The tab and "+" indent each option under its item.
                    order = "\t+ " + option.getString("name");
                    orderPrice = getResources().getString(R.string.currency) + option.getString("price").replace(".", ",");

                    optionText.setText(order);
                    optionPrice.setText(orderPrice);

                    orderlistOptions.addView(orderlistOptionsLayout);
                }

                // The item row is added after all its option rows have been attached to it.
                orderlist.addView(orderlistLayout);
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Stores both fees as strings under additionalcosts in the payment part. put replaces any
     * earlier value, so repeated confirm taps do not duplicate it.
     */
    private void setAdditionalCost() {
        try {
            JSONObject additionalCosts = new JSONObject();
            additionalCosts.put(METHOD_FEE_TAG, paymentFee);
            additionalCosts.put(DELIVERY_FEE_TAG, deliveryFeeFinal);

            paymentObj.put(ADDITIONAL_COSTS_TAG, additionalCosts);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    /**
     * Rewrites each item's options array into the form the API expects, an array of the values
     * stored under "option". For example, [{"option":"a","name":"x"}] becomes ["a"].
     */
    private void convertOptions() {
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject item = new JSONObject();
            JSONArray options = new JSONArray();
            JSONArray newOptions = new JSONArray();
            try {
                // If the item or its options cannot be read, the loop works on fresh empty objects
                // that are not in itemsArray, so that item is left unchanged.
                item = itemsArray.getJSONObject(i);
                options = item.getJSONArray(OPTIONS_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }

            for (int j = 0; j < options.length(); j++) {
                try {
                    // An option already converted by an earlier tap is kept as it is.
                    Object option = options.get(j);
                    // Object entries are replaced by their option string. Any other entry is
                    // copied across unchanged.
                    newOptions.put(option instanceof JSONObject ? ((JSONObject) option).getString(OPTION_TAG) : option);
                } catch (JSONException e) {
                    UALogger.logException(TAG, e);
                }
            }

            // item is the object stored in itemsArray, so swapping its options array changes the
            // request body.
            item.remove(OPTIONS_TAG);
            try {
                item.put(OPTIONS_TAG, newOptions);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }


        }
    }
}
