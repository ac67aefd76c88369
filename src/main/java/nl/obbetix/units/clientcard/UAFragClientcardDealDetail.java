/*
 * Shows one client-card entry (a purchasable deal, a bought deal voucher or a loyalty voucher) and
 * lets the user buy, use or remove it through the backend. onCreateView inflates the layout, and
 * iniDealDetail reads the Parcelable stored under CONTENT and picks an ini method by its runtime
 * type; each ini method reveals and fills only the views that kind needs. The action button and
 * the bin icon open confirm dialogs whose positive answer calls purchaseDeal, useVoucher or
 * deleteVoucher. A successful response starts a chain: updateVouchers reloads vouchers, then
 * updateDeals reloads deals, then navigateBack replaces this screen and asks the next one to
 * refresh. usrModel and ccModel are shared by all these steps and are first set in iniDealDetail.
 */
package nl.obbetix.units.clientcard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.Impact;
import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen unit; every setter below looks its views up in rootView, so they are only valid
 * after onCreateView has inflated the layout.
 */
public class UAFragClientcardDealDetail extends Unit {
    private static final String TAG = UAFragClientcardDealDetail.class.getName();
    /**
     * Current user's model, used for the credit balance and user uid; it is re-fetched in
     * updateVouchers and updateDeals before their requests.
     */
    private UserModel usrModel;

    /**
     * Arguments of this fragment; the item to show is expected under the CONTENT key.
     */
    private Bundle bundle;
    /**
     * Key under which callers must put the Parcelable DealItem, DealVoucherItem or
     * LoyaltyVoucherItem before showing this screen.
     */
    public static final String CONTENT = "voucher_content";
    /**
     * Colours for background, text and credits badge, taken from ccModel in iniDealDetail.
     */
    private ClientcardColourScheme cc_csModel;
    /**
     * Client-card unit model; its uid selects which deals list updateDeals reloads.
     */
    private UAModelClientcard ccModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflation must come before iniDealDetail, since every setter calls rootView.findViewById
        // and would get nothing without it.
        rootView = inflater.inflate(R.layout.cc_deal_item, container, false);
        bundle = getArguments();
        iniDealDetail();
        return rootView;
    }

    private void iniDealDetail() {
        // Cast assumes this unit was configured with a UAModelClientcard; any other model type
        // throws ClassCastException here.
        ccModel = (UAModelClientcard) getUnitModel();
        cc_csModel = ccModel.getColourScheme();
        usrModel = UserModel.getInstance(getActivity());
        // A credit balance of -1 is shown as 0 in the bottom bar, so a balance of 12 shows "12"
        // and -1 shows "0".
        setBottomBarCredits((usrModel.getCredits() == -1)? 0 : usrModel.getCredits());
        RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.ccdv_layout);
        rootLayout.setBackgroundColor(cc_csModel.getDetailBGColour());
        // The three type checks are separate ifs; a Parcelable of none of these types leaves only
        // the background and bottom bar filled in.
        if(bundle.getParcelable(CONTENT) instanceof DealItem){
            iniDealItem((DealItem) bundle.getParcelable(CONTENT));
        }
        if(bundle.getParcelable(CONTENT) instanceof DealVoucherItem){
            iniDealVoucherItem((DealVoucherItem) bundle.getParcelable(CONTENT));
        }
        if(bundle.getParcelable(CONTENT) instanceof LoyaltyVoucherItem){
            iniLoyaltyVoucherItem((LoyaltyVoucherItem) bundle.getParcelable(CONTENT));
        }
    }

    /**
     * A bought deal voucher shows image, price, barcode and the bin, and its button reads as
     * "use".
     */
    private void iniDealVoucherItem(DealVoucherItem item){
        setImage(item.getImageSource());
        setPrice(item.getPrice());
        setTitle(item.getName());
        setDescription(item.getDescription());
        setButton(getLanguageString(UALanguage.UALang.clientcard_voucher_button_use), item);
        setBarcode(item.getBarcode());
        setBin(item);
    }
    /**
     * A loyalty voucher shows a credits badge instead of image and price, plus barcode and bin.
     */
    private void iniLoyaltyVoucherItem(LoyaltyVoucherItem item){
        setBadge(item.getCredits());
        setTitle(item.getName());
        setDescription(item.getDescription());
        setButton(getLanguageString(UALanguage.UALang.clientcard_voucher_button_use), item);
        setBarcode(item.getBarcode());
        setBin(item);
    }
    /**
     * A deal still to buy gets a "purchase" button and an expiry line but no barcode or bin, so it
     * cannot be deleted from here.
     */
    private void iniDealItem(DealItem item){
        setBadge(item.getCredits());
        setTitle(item.getName());
        setDescription(item.getDescription());
        setButton(getLanguageString(UALanguage.UALang.clientcard_voucher_button_purchase), item);
        setExpiration(item.getEnd());
    }

    //-----------     Formatting    ----------\\
    private void setPrice(double price){
        TextView priceTV = (TextView) rootView.findViewById(R.id.ccdv_price);
        priceTV.setVisibility(View.VISIBLE);
        // A negative price hides the view; the text is still formatted from 0.00 so the view never
        // holds a negative amount.
        if(price < 0){
            price = 0.00;
            priceTV.setVisibility(View.GONE);
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // The pattern "0.00" always gives two decimals, so 4.5 shows as the currency string
        // followed by "4.50".
        priceTV.setText(getResources().getString(R.string.currency) + df.format(price));
        priceTV.setTextColor(cc_csModel.getDetailFGColour());
    }
    /**
     * Shows the delete icon; a confirmed removal calls deleteVoucher, which picks its endpoint by
     * the item's type.
     */
    private void setBin(Object item) {
        Fontastic bin = (Fontastic) rootView.findViewById(R.id.ccdv_bin);
        bin.setVisibility(View.VISIBLE);
        bin.setTextColor(csModel.getButtDefaultBG());
        bin.setClickable(true);
        // The parameter is copied to a final local because the anonymous listener below can only
        // capture final variables.
        final Object myItem = item;
        bin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so it closes only through one of its two buttons;
                // only the positive one deletes.
                new AlertDialog.Builder(getActivity()).setMessage(getLanguageString(UALanguage.UALang.clientcard_voucher_alert_remove_text)).setCancelable(false).setPositiveButton(
                        getLanguageString(UALanguage.UALang.clientcard_voucher_alert_remove_button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                deleteVoucher(myItem);
                            }
                        }).setNegativeButton(getLanguageString(UALanguage.UALang.clientcard_voucher_alert_remove_button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
            }
        });
    }
    private void setImage(String image){
        ImageView imageV = (ImageView) rootView.findViewById(R.id.ccdv_image);
        imageV.setVisibility(View.VISIBLE);
        // Picasso shows the placeholder while loading and the error drawable on failure, and
        // rounds the image corners with radius 25.
        Picasso.with(getActivity()).load(image).transform(new PicassoTransform.RoundedCornersTransformation(getActivity(), 25f)).error(R.drawable.image_error).placeholder(R.drawable.image_placeholder).into(imageV);
    }
    private void setBarcode(String barcode){
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.ccdv_barcodeWrapper);
        layout.setVisibility(View.VISIBLE);
        ImageView barcodeIV = (ImageView) rootView.findViewById(R.id.ccdv_barcode);
        // The barcode is loaded as an image from the given location with no placeholder or error
        // drawable.
        Picasso.with(getActivity()).load(barcode).into(barcodeIV);
    }
    private void setBadge(int credits){
        RelativeLayout badge = (RelativeLayout) rootView.findViewById(R.id.ccdv_creditsBadge);
        badge.setVisibility(View.VISIBLE);

        // mutate() gives this drawable its own state, so the stroke and colour set below do not
        // change other views using the same resource.
        GradientDrawable badgeDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card);
        badgeDrawable.mutate();
        badgeDrawable.setStroke(0, 0);
        badgeDrawable.setColor(cc_csModel.getCreditsBGColour());
        badge.setBackgroundDrawable(badgeDrawable);

        Impact badgeCredits = (Impact) rootView.findViewById(R.id.ccdv_credits);
        // The credit count is zero-padded to three digits by formulateCredits.
        badgeCredits.setText(formulateCredits(credits));
        badgeCredits.setTextColor(cc_csModel.getCreditsFGColour());

        TextView badgeCreditsTag = (TextView) rootView.findViewById(R.id.ccdv_creditsTag);
        badgeCreditsTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_credits));
        badgeCreditsTag.setTextColor(cc_csModel.getCreditsFGColour());
    }
    private void setTitle(String title){
        TextView titleTV = (TextView) rootView.findViewById(R.id.ccdv_title);
        titleTV.setText(title);
        titleTV.setTextColor(cc_csModel.getDetailFGColour());
    }
    private void setDescription(String description){
        TextView descriptionTV = (TextView) rootView.findViewById(R.id.ccdv_description);
        descriptionTV.setText(description);
        descriptionTV.setTextColor(cc_csModel.getDetailFGColour());
    }
    /**
     * The button's label and its click behaviour both depend on whether item is a DealItem.
     */
    private void setButton(String text, Object item){
        UAButton button = (UAButton) rootView.findViewById(R.id.ccdv_btn);
        if(item instanceof DealItem){
            button.setText(getLanguageString(UALanguage.UALang.clientcard_voucher_button_purchase));
        }else{
            button.setText(getLanguageString(UALanguage.UALang.clientcard_voucher_button_use));
        }
        // The text argument is applied last, so it is the label that finally shows.
        button.setText(text);

        // Final copy lets the anonymous click listener capture the item.
        final Object myItem = item;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(myItem instanceof DealItem){
                    // Buying needs a balance at least equal to the deal cost; with 30 credits a
                    // 50-credit deal falls to the no-credits alert, while a 30-credit deal is
                    // allowed.
                    if(usrModel.getCredits() >= ((DealItem) myItem).getCredits()){
                        String name = ((DealItem) myItem).getName();
                        String credits = ((DealItem) myItem).getCredits() + "";
                        UALanguage lang = UAModel.getInstance(getActivity()).getLanguage();
                        // The placeholders receive the deal name first and its credit cost second,
                        // in that order.
                        String text = lang.getStringWithPlaceholder(UALanguage.UALang.clientcard_voucher_alert_buy_text, new String[]{name, credits});
                        new AlertDialog.Builder(getActivity()).setTitle(getLanguageString(UALanguage.UALang.clientcard_voucher_alert_buy_title)).setMessage(text).setCancelable(true).setPositiveButton(
                                getLanguageString(UALanguage.UALang.clientcard_voucher_alert_buy_button_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        purchaseDeal((DealItem) myItem);
                                    }
                                }).setNegativeButton(getLanguageString(UALanguage.UALang.clientcard_voucher_alert_buy_button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).create().show();
                    }else{
                        // The handler passed to the alert returns false and takes no further
                        // action after the alert is dismissed.
                        UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.clientcard_qr_alert_fail_title), getLanguageString(UALanguage.UALang.clientcard_voucher_alert_nocredits), getLanguageString(UALanguage.UALang.clientcard_voucher_alert_nocredits_button_ok), new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                return false;
                            }
                        }));
                    }
                }else{
                    // Every non-deal item (either voucher type) is confirmed here and then passed
                    // to useVoucher.
                    new AlertDialog.Builder(getActivity()).setMessage(getLanguageString(UALanguage.UALang.clientcard_voucher_alert_use_text)).setCancelable(false).setPositiveButton(
                            getLanguageString(UALanguage.UALang.clientcard_voucher_alert_use_button_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    useVoucher(myItem);
                                }
                            }).setNegativeButton(getLanguageString(UALanguage.UALang.clientcard_voucher_alert_use_button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false).create().show();
                }
            }
        });
    }
    private void setBottomBarCredits(int credits){
        Impact mCredits = (Impact) rootView.findViewById(R.id.ccdv_credits_count);
        mCredits.setText(credits + "");
        TextView credits_tag = (TextView) rootView.findViewById(R.id.ccdv_credits_tag);
        // Spaces become line breaks so a multi-word label stacks, e.g. "Your credits" shows on two
        // lines.
        String credits_tag_alt = getLanguageString(UALanguage.UALang.clientcard_voucher_credits_label).replace(" ", "\n");
        credits_tag.setText(credits_tag_alt);
    }
    /**
     * Left-pads to three digits: 5 gives "005", 42 gives "042", and 150 or more is left unchanged.
     */
    private String formulateCredits(int credits){
        String creditsString;
        if(credits < 10){
            creditsString = "00" + credits;
        } else if(credits >= 10 && credits < 100){
            creditsString = "0" + credits;
        }else{
            creditsString = credits + "";
        }
        return creditsString;
    }
    private void setExpiration(long expiration) {
        TextView expirationTag = (TextView) rootView.findViewById(R.id.ccdv_expTag);
        TextView expirationText = (TextView) rootView.findViewById(R.id.ccdv_exp);
        // -1 marks a deal with no end date; both the label and the date are then hidden.
        if(expiration == -1){
            expirationTag.setVisibility(View.GONE);
            expirationText.setVisibility(View.GONE);
        }else{
            expirationTag.setText(getLanguageString(UALanguage.UALang.clientcard_expire_label));
            expirationTag.setVisibility(View.VISIBLE);
            expirationText.setText(getDate(expiration));
            expirationText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Treats the timestamp as seconds, so 90000 becomes 90000000 ms before it is formatted
     * day-month-year in the device locale and time zone.
     */
    private String getDate(long timestamp) {
        Date date = new Date(timestamp * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()); // the format of your date
        sdf.setTimeZone(TimeZone.getDefault()); // give a timezone reference for formatting
        return sdf.format(date);
    }

    //-----------     API Utilities    ----------\\
    private void deleteVoucher(Object item) {
        StringBuilder url = new StringBuilder();
        if(item instanceof LoyaltyVoucherItem){
            String voucher_uid = ((LoyaltyVoucherItem) item).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.clientcard_delete_voucher));
            url.append(voucher_uid);
        }
        if(item instanceof DealVoucherItem){
            String voucher_uid = ((DealVoucherItem) item).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.home_delete_voucher));
            url.append(voucher_uid);
        }
        // Handle the response
        Handler deleteVoucherHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 is 1 for a response body, 0 for an ApiError, and anything else is treated
                // as a server failure.
                if(msg.arg1 == 1){
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // A reply whose success is false falls through to return false without any
                        // alert or refresh.
                        if(obj.getBoolean("success")){
                            updateVouchers();
                            return true;
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }else if(msg.arg1 == 0){
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    // An error key equal to JSONObject.NULL falls back to the generic server text;
                    // any other key is looked up as a language string.
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title), (error.getKey().equals(JSONObject.NULL)? getLanguageString(UALanguage.UALang.general_alert_errorserver_text) : getLanguageString(error.getKey())), getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }else{
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title), getLanguageString(UALanguage.UALang.general_alert_errorserver_text), getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }
                return false;
            }
        });
        // On success the handler calls updateVouchers, which leads on to updateDeals and then back
        // to the list.
        ApiWithoutPostRequest.makeRequestForResponse(url.toString(), getActivity(), "basic", deleteVoucherHandler);
    }
    /**
     * Same URL building and response handling as deleteVoucher, but with the "use" endpoints for
     * each voucher type.
     */
    private void useVoucher(Object item){
        StringBuilder url = new StringBuilder();
        if(item instanceof LoyaltyVoucherItem){
            String voucher_uid = ((LoyaltyVoucherItem) item).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.clientcard_use_voucher));
            url.append(voucher_uid);
        }
        if(item instanceof DealVoucherItem){
            String voucher_uid = ((DealVoucherItem) item).getUid();
            url.append(getString(R.string.base_api_url));
            url.append(getString(R.string.home_use_voucher));
            url.append(voucher_uid);
        }
        // Handle the response
        Handler useVoucherHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.arg1 == 1){
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if(obj.getBoolean("success")){
                            updateVouchers();
                            return true;
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }else if(msg.arg1 == 0){
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    // Here a key equal to JSONObject.NULL or to the text "null" both fall back to
                    // the generic server message.
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title), (error.getKey().equals(JSONObject.NULL) || error.getKey().equals("null")? getLanguageString(UALanguage.UALang.general_alert_errorserver_text) : getLanguageString(error.getKey())), getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }else{
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title), getLanguageString(UALanguage.UALang.general_alert_errorserver_text), getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }
                return false;
            }
        });
        ApiWithoutPostRequest.makeRequestForResponse(url.toString(), getActivity(), "basic", useVoucherHandler);
    }
    /**
     * Posts the user uid and deal uid to the buy-deal endpoint; item is final so the response
     * handler can use its cost.
     */
    private void purchaseDeal(final DealItem item){
        // Handle the response
        Handler purchaseHandle = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.arg1 == 1){
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        if(obj.getBoolean("success")){
                            updateVouchers();
                            // The local balance is lowered by the deal cost only after a success
                            // reply, e.g. 80 credits minus a 50-credit deal leaves 30.
                            // updateVouchers runs asynchronously, so this deduction happens before
                            // its reply arrives.
                            usrModel.setCredits(usrModel.getCredits() - item.getCredits());
                            return true;
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }else if(msg.arg1 == 0){
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title), (error.getKey().equals(JSONObject.NULL) || error.getKey().equals("null")? getLanguageString(UALanguage.UALang.general_alert_errorserver_text) : getLanguageString(error.getKey())), getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }else{
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title), getLanguageString(UALanguage.UALang.general_alert_errorserver_text), getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    }));
                }
                return false;
            }
        });

        // Make json
        JSONObject purchaseJson = new JSONObject();
        // If building the JSON throws, the exception is logged and the request is still sent with
        // whatever fields were added.
        try {
            purchaseJson.put("user_uid", usrModel.getUserUid());
            purchaseJson.put("deal_uid", item.getUid());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        // The first argument true and the JSON body mark this call as a post, unlike the voucher
        // calls, which send no body.
        ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.clientcard_buy_deal), getActivity(), purchaseJson, "basic", purchaseHandle);
    }

    //-----------     Page utilities    ----------\\
    private void navigateBack(boolean allowBack){
        Fragment frag = new UAFragClientcardRegistered();
        Bundle bundle = new Bundle();
        bundle.putBoolean("refresh_list_required", true);
        frag.setArguments(bundle);
        navigateWithNewPrimary(frag, bundle);
    }
    /**
     * First step of the refresh chain; it reloads the user's vouchers into the shared
     * UserVouchersAndDeals and then calls updateDeals.
     */
    private void updateVouchers(){
        usrModel = UserModel.getInstance(getActivity());
        final UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(getActivity());
        Handler updateContent = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean success = false;
                if (msg.arg1 == 1) {
                    try {
                        // A reply without a "vouchers" object throws here, is logged, and stops
                        // the chain before deals are reloaded or the screen changes.
                        uvnd.setVouchers(((JSONObject) msg.obj).getJSONObject("vouchers"));
                        updateDeals();
                        success = true;
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }
                return success;
            }
        });
        // The vouchers URL ends with the user uid, so usrModel must hold a user before this is
        // called.
        ApiWithoutPostRequest.makeRequestForResponse(getString(R.string.base_api_url) + getString(R.string.get_vouchers_url) + usrModel.getUserUid(), getActivity(), "basic", updateContent);
    }
    /**
     * Second step of the chain; it reloads the deals for this client card and only then navigates
     * back.
     */
    private void updateDeals(){
        usrModel = UserModel.getInstance(getActivity());
        final UserVouchersAndDeals uvnd = UserVouchersAndDeals.getInstance(getActivity());
        Handler updateContent = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean success = false;
                if (msg.arg1 == 1) {
                    try {
                        uvnd.setDeals(((JSONObject) msg.obj).getJSONArray("deals"));
                        // Navigation happens only after the deals array is stored, so the next
                        // screen reads both updated lists.
                        navigateBack(false);
                        success = true;
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }
                return success;
            }
        });

        JSONObject json = new JSONObject();
        try {
            json.put(UserModel.UserDetail.USER_UID.key(), usrModel.getUserUid());
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        // The deals URL ends with this card's uid from ccModel, and the user uid goes in the JSON
        // body.
        ApiRequest.makeRequestForResponse(getString(R.string.base_api_url) + getString(R.string.get_deals_url) + ccModel.getUid(), getActivity(), json, "basic", updateContent);
    }
}
