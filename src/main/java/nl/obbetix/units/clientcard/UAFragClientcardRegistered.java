/*
 * Shows a registered user's client card and lets the user add credits by scanning a QR code.
 * onCreateView inflates the layout and calls iniClientRegisteredUnit, which may forward to the
 * voucher unit or hand off to the first navigation entry. Otherwise it builds the card from the
 * client card colour scheme and the UserModel in a fixed order, because later steps read fields
 * set by earlier ones. A scan result comes back through onActivityResult into addCredits, whose
 * request handler updates the user's stored credits, shows an alert and redraws the three-digit
 * credit counter.
 */
package nl.obbetix.units.clientcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.sourceforge.zbar.Symbol;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.Impact;
import nl.obbetix.custom.ShapeMaker;
import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.Template;
import nl.obbetix.volvoniham.UAImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unit subclass whose view and model fields are filled during iniClientRegisteredUnit and then
 * read by later setup steps and by the credit handlers.
 */
public class UAFragClientcardRegistered extends Unit {
    private static final String TAG = UAFragClientcardRegistered.class.getName();
    public static final String REGISTERED = "registerd";
    /**
     * Argument key: when its value is true the unit forwards once to the voucher unit, and the
     * flag is reset to false in the same bundle so a later rebuild does not forward again.
     */
    public static final String REFRESH_LIST_FLAG = "refresh_list_required";

    private UAModelClientcard clientCardModel;
    private ImageView photo, barcode;
    private TextView name, email, clientcode;
    private Impact credits;
    private UserModel usrModel;
    private View cardView;
    /**
     * Assigned in applyColourSchemeAndUnitImages; the separator, card body and barcode setup all
     * read it, so they must run after that method.
     */
    private ClientcardColourScheme ccs;
    /**
     * Keys of the add-credits request body and of the success response.
     */
    private static final String USER_UID = "user_uid";
    private static final String CREDITCODE_UID = "creditcode_uid";
    private static final String CREDITS_ADDED = "credits_added";

    /**
     * Request code passed to the scanner and matched in onActivityResult.
     */
    private static final int ZBAR_SCANNER_REQUEST = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the view
        rootView = inflater.inflate(R.layout.cc_registered, container, false);
        // Card sub-tree; most view lookups search inside it rather than the whole root view.
        cardView = rootView.findViewById(R.id.ccr_card);
            iniClientRegisteredUnit();
        return rootView;
    }

    private void iniClientRegisteredUnit() {
        // Arguments may be absent here, so the refresh check tests for null before reading the
        // flag.
        Bundle bundle = getArguments();

        // Check if voucher / courses refresh is required
        if (bundle != null && bundle.containsKey(REFRESH_LIST_FLAG)) {
            // Check if data refresh is required
            if (bundle.getBoolean(REFRESH_LIST_FLAG)) {
                // Reset unit refresh flag
                bundle.putBoolean(REFRESH_LIST_FLAG, false);
                // Create new unit
                navigateTo(new UAFragClientcardVoucher(), null, true);
            }
        }

        // Get unit model
        clientCardModel = (UAModelClientcard) getUnitModel();

        // Gets userModel
        usrModel = UserModel.getInstance(getActivity());

        // When checkClientcardRegistration hands off to navigation, none of the card views are set
        // up. Otherwise the order below matters: ccs is set by applyColourSchemeAndUnitImages, and
        // name, email and clientcode are assigned in setCardBody before setUserCredentails writes
        // to them.
        if (!checkClientcardRegistration()) {
            // Sets title
            setUnitTitle(clientCardModel.getName());

            // Set white background
            setBackgroundColour(Color.WHITE);

            // Setups the header of the unit
            setViewHeader();

            // Applies color scheme of the clientcard model
            applyColourSchemeAndUnitImages();

            // Setups the card header
            setCardHeader();

            // Setups the card header separator
            setCardSeparator();

            // Setups the card body
            setCardBody();

            // Setup card button
            setVoucherButton();

            // Setups the credit.
            setCredits();

            // Setups the qrcode reader
            setQrButton();

            // Setups the user info
            setUserCredentails();
        }


    }

    private void setViewHeader() {
        TextView headerText = (TextView) rootView.findViewById(R.id.ccr_header_text);
        headerText.setText(getLanguageString(UALanguage.UALang.clientcard_label_yourcard));
    }

    /**
     * Header background in the logo background colour from csModel with a transparent stroke; the
     * radius array sets its first four values to 15 and its last four to 0.
     */
    private void setCardHeader() {
        // Get reference to the container
        RelativeLayout cardHeader = (RelativeLayout) cardView.findViewById(R.id.card_header);

        // Get shape and apply background
        cardHeader.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(),
                new float[]{ 15, 15, 15, 15, 0, 0, 0, 0}, Color.TRANSPARENT, null, csModel.getLogoBGColour()));

        // Get reference to imageview
        ImageView cardHeaderLogo = (ImageView) cardView.findViewById(R.id.card_logo);

        // centerInside after resize scales the logo to fit within 800 by 800 with its aspect ratio
        // kept, so the whole logo stays visible.
        Picasso.with(getActivity()).load(rModel.getLogoUrl()).resize(800, 800).centerInside().into(cardHeaderLogo);

    }

    // Setups the card separator
    private void setCardSeparator() {
        RelativeLayout cardSeparator = (RelativeLayout) cardView.findViewById(R.id.card_separator);
        cardSeparator.setBackgroundColor(ccs.getSeparatorColour());
    }

    // Setups the card body
    private void setCardBody() {
        // Sets user's picture
        setUserPicture();

        // Kept as a field so setUserCredentails can fill in the full name later.
        name = (TextView) rootView.findViewById(R.id.card_name);
        name.setTextColor(ccs.getCardFGColour());

        // Set te correct card name tag
        TextView nameTag = (TextView) cardView.findViewById(R.id.card_name_tag);
        nameTag.setTextColor(ccs.getCardFGColour());
        nameTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_name) + ": ");

        email = (TextView) cardView.findViewById(R.id.card_email);
        email.setTextColor(ccs.getCardFGColour());

        TextView emailTag = (TextView) cardView.findViewById(R.id.card_email_tag);
        emailTag.setTextColor(ccs.getCardFGColour());
        emailTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_email) + ": ");

        clientcode = (TextView) cardView.findViewById(R.id.card_code);
        clientcode.setTextColor(ccs.getCardFGColour());

        TextView clientcodeTag = (TextView) cardView.findViewById(R.id.card_code_tag);
        clientcodeTag.setTextColor(ccs.getCardFGColour());
        clientcodeTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_code) + ": ");

        // Both calls depend on cardView and on ccs or csModel already being set.
        setExpandButton();
        setBarcodeLayout();
    }

    private void setVoucherButton(){
        UAButton voucher = (UAButton) rootView.findViewById(R.id.ccr_btn_vouchers);
        voucher.setText(getLanguageString(UALanguage.UALang.clientcard_button_vouchers));
        voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same target as the refresh-flag forward in iniClientRegisteredUnit, here on user
                // request.
                navigateTo(new UAFragClientcardVoucher(), null, true);
            }
        });
    }

    // Sets the user picture.
    private void setUserPicture(){
        // hasPhoto is cleared only in the placeholder branch; source tracks the string actually
        // shown so the click handler opens that same image.
        boolean hasPhoto = true;
        String source = usrModel.getUserImage();

        photo = (RoundedImageView) cardView.findViewById(R.id.card_user_pic);
        // if there is user image load that
        if (usrModel.getUserImage() != null && !usrModel.getUserImage().equals("null") && !usrModel.getUserImage().isEmpty()){
            // Check if it's a real Url
            if (Patterns.WEB_URL.matcher(usrModel.getUserImage()).matches()) {
                Picasso.with(getActivity()).load(usrModel.getUserImage())
                        .error(R.drawable.image_error)
                        .placeholder(R.drawable.image_placeholder).into(photo);
            } else {
                photo.setImageBitmap(BitmapHelper.getDecodedBitmap(usrModel.getUserImage()));
            }

        } // If the user image is not available check if the user thumbnail is available
        else if (usrModel.getUserThumb() != null && !usrModel.getUserThumb().equals("null") && !usrModel.getUserThumb().isEmpty() && Patterns.WEB_URL.matcher(usrModel.getUserThumb()).matches() ) {
            Picasso.with(getActivity()).load(usrModel.getUserThumb())
                    .error(R.drawable.image_error)
                    .placeholder(R.drawable.image_placeholder).into(photo);
            source = usrModel.getUserThumb();
        } else {
            // With neither image usable, the placeholder is shown and no click listener is
            // attached.
            Picasso.with(getActivity()).load(R.drawable.image_placeholder).into(photo);
            hasPhoto = false;
        }

        // Set listener on user image if available
        if (hasPhoto) {
            // Final copy so the anonymous listener can capture the chosen source.
            final String photoSource = source;
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UAImage.class);

                    // A one-item list stored under "image_item_list" in the bundle sent as the
                    // "image_bundle" extra to UAImage.
                    ArrayList<ImageFlipItem> imagesObjects = new ArrayList<>();
                    // The viewer is given the photo that is displayed: the image, else the thumbnail.
                    imagesObjects.add(new ImageFlipItem("Your photo", photoSource));
                    // Creates a new bundle
                    Bundle bundle = new Bundle();
                    // Put bundle in intent
                    intent.putExtra("image_bundle", bundle);
                    // Adds the list to the bundle
                    bundle.putParcelableArrayList("image_item_list", imagesObjects);

                    // Puts extra
                    intent.putExtra("image_item_list",
                            new ArrayList<ImageFlipItem>().add(new ImageFlipItem("Your photo", usrModel.getUserImage())));
                    startActivity(intent);
                }
            });
        }
    }

    // Setup the button and action for expand
    private void setExpandButton() {
        RelativeLayout expand = (RelativeLayout) cardView.findViewById(R.id.card_expandLayout);
        // All eight radii are 100, giving a fully rounded pill in the default button background
        // colour.
        expand.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{100, 100, 100, 100, 100, 100, 100, 100}, Color.TRANSPARENT, null, csModel.getButtDefaultBG()));
        // The pill and the icon inside it both open UAFragClientcardRotated, so a tap on either
        // navigates.
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new UAFragClientcardRotated();
                navigateTo(fragment, null, true);
            }
        });

        Fontastic expandBtn = (Fontastic) cardView.findViewById(R.id.card_expandBtn);
        expandBtn.setTextColor(csModel.getButtDefaultFG());
        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new UAFragClientcardRotated();
                navigateTo(fragment, null, true);
            }
        });
    }

    private void setBarcodeLayout() {
        RelativeLayout barcodeWrapper = (RelativeLayout) cardView.findViewById(R.id.card_barcode_wrapper);
        GradientDrawable barcodeWrapperDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.barcode_wrapper);
        // Two-pixel border in the separator colour around the barcode area.
        barcodeWrapperDrawable.setStroke(2, ccs.getSeparatorColour());
        barcodeWrapper.setBackgroundDrawable(barcodeWrapperDrawable);
    }

    // Applies the colors to the correct elements in the layout and setups images for the unit
    private void applyColourSchemeAndUnitImages() {
        // Gets colour scheme
        ccs = clientCardModel.getColourScheme();

        // Stroke width 2 matches the two-pixel borders used on the card and the barcode wrapper.
        GradientDrawable gd = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded_grey_box);
        gd.setStroke(2, ccs.getSeparatorColour());

        // Sets the border and background for the card
        GradientDrawable gdC = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card);
        // mutate gives this drawable its own state, so the stroke set next does not change other
        // drawables loaded from the same resource.
        gdC.mutate();
        gdC.setStroke(2, ccs.getSeparatorColour());
        cardView.setBackgroundDrawable(gdC);
        // Padding of 2 equals the stroke width, keeping child views inside the border.
        cardView.setPadding(2,2,2,2);


        // Bg image holders
        RoundedImageView cardBGImage = ((RoundedImageView) cardView.findViewById(R.id.card_image));
        LinearLayout cardColourOverlay = ((LinearLayout) cardView.findViewById(R.id.card_overlay));

        // Border for the overlay for bg image
        GradientDrawable gdO = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card);
        gdO.mutate();
        // The overlay uses the same card shape with no border, since the outer card already draws
        // one.
        gdO.setStroke(0 ,0);

        // See if server has bg image
        if (rModel.getBGUrl().isEmpty()) {

            // Color the overlay in the bg image colour set of the card
            gdO.setColor(ccs.getCardBGColour());
            // With an empty background URL the image view is removed from layout and the overlay
            // alone shows the card background colour.
            cardBGImage.setVisibility(View.GONE);
        } else {
            // Color the overlay in the content background colour
            gdO.setColor(csModel.getContentBGColour());

            // With a background image the overlay takes the content background colour from csModel
            // instead.
            Picasso.with(getActivity()).load(rModel.getBGUrl())
                    .into(cardBGImage);
        }

        // Applied after either branch has chosen the overlay colour.
        cardColourOverlay.setBackgroundDrawable(gdO);
    }

    // Method from setup a fontastic button and set the logic
    private void setQrButton() {
        Fontastic qr = (Fontastic) rootView.findViewById(R.id.ccr_qr);

        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent qrI = new Intent(getActivity(), ZBarScannerActivity.class);
                // Limits the scanner to QR codes.
                qrI.putExtra(ZBarScannerActivity.SCAN_MODES, new int[]{Symbol.QRCODE});
                // The scan result returns through onActivityResult under ZBAR_SCANNER_REQUEST.
                startActivityForResult(qrI, ZBAR_SCANNER_REQUEST);
            }
        });
    }

    // Method for setup credits in the view.
    private void setCredits() {
        TextView creditsTag = (TextView) rootView.findViewById(R.id.ccr_credits_tag);
        creditsTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_credits));

        credits = (Impact) rootView.findViewById(R.id.ccr_credits);

        // Pads to three digits: 0 or less shows "000", 7 shows "007", 42 shows "042", and 150 or
        // more is shown as is.
        if (usrModel.getCredits() <= 0)
            credits.setText("000");
        else if (usrModel.getCredits() < 10)
            credits.setText("00" + usrModel.getCredits());
        else if (usrModel.getCredits() < 100)
            credits.setText("0" + usrModel.getCredits());
        else
            credits.setText("" + usrModel.getCredits());
    }

    private void setUserCredentails() {
        name.setText(usrModel.getFirstname() + " " + usrModel.getLastname());
        name.setText(usrModel.getFirstname() + " " + usrModel.getLastname());
        email.setText(usrModel.getEmail());
        clientcode.setText(usrModel.getClientcode());

        barcode = (ImageView) cardView.findViewById(R.id.card_barcode);
        // The barcode drawable is shown both while loading and on error, so the card always shows
        // a barcode image.
        Picasso.with(getActivity()).load(usrModel.getBarcode())
                .placeholder(R.drawable.barcode)
                .error(R.drawable.barcode)
                .into(barcode);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled scans and other request codes are ignored; data is read only on RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == ZBAR_SCANNER_REQUEST) {
            addCredits(data.getStringExtra(ZBarScannerActivity.SCAN_RESULT));
        }
    }

    // Online communication for the credits
    private void addCredits(String qrResult) {

        // Creates credit handler
        Handler creditsHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 selects the outcome: 1 carries the JSON response, 0 carries an
                // ApiRequest.ApiError, and any other value shows the generic server error alert.
                if (msg.arg1 == 1) {
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // Only success true updates credits; success false falls through to return
                        // false with no alert, and a missing key throws a JSONException that is
                        // logged.
                        if (obj.getBoolean("success")) {
                            // Update credits with added
                            updateCredits(obj.getInt(CREDITS_ADDED));
                            return true;
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                } else if (msg.arg1 == 0) {
                    ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
                    String text;
                    // A null or "null" error key falls back to the generic server error text; any
                    // other key is looked up as a language string.
                    if (error.getKey() == null || error.getKey().equals("null")) {
                        text = getLanguageString(UALanguage.UALang.general_alert_errorserver_text);
                    } else {
                        text = getLanguageString(error.getKey());
                    }

                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title),
                            text,
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // Dismissal callback with no follow-up action.
                                    return false;
                                }
                            }));
                } else {
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALanguage.UALang.general_alert_errorserver_title),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_text),
                            getLanguageString(UALanguage.UALang.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    return false;
                                }
                            }));
                }
                return false;
            }
        });

        // Request body pairs the user's uid with the scanned QR text as the credit code.
        JSONObject creditsJson = new JSONObject();
        try {
            creditsJson.put(USER_UID, usrModel.getUserUid());
            creditsJson.put(CREDITCODE_UID, qrResult);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        // URL is the base API URL string resource followed by the add-credits path resource; the
        // response is delivered to creditsHandler.
        ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.clientcard_add_credits), getActivity(), creditsJson, "basic", creditsHandler);
    }

    // Updates number of credits
    private void updateCredits(int credits) {
        // A stored value of -1 is treated as zero before adding: with -1 stored and 5 added the
        // result is 5, while 3 stored plus 5 gives 8.
        if (usrModel.getCredits() == -1) {
            usrModel.setCredits(usrModel.getCredits() + credits + 1);
        } else {
            usrModel.setCredits(usrModel.getCredits() + credits);
        }
        // The alert is shown and the counter redrawn only after the model holds the new total.
        showCreditsSuccess(credits);
        updateCreditsView();
    }

    private void showCreditsSuccess(int credits) {
        UAMessage.displayGeneralAlert(getActivity(),
                getLanguageString(UALanguage.UALang.clientcard_qr_alert_credits_added_title),
                getLanguageString(UALanguage.UALang.clientcard_qr_alert_credits_added_text),
                getLanguageString(UALanguage.UALang.clientcard_qr_alert_credits_added_button_ok), new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return false;
                    }
                }));
    }

    // Updates the credit number in the view.
    private void updateCreditsView(){
        // credits is normally set in setCredits; when it is null, a view is looked up under the
        // ccv_credits_count id instead.
        if (credits == null) {
            credits = (Impact) rootView.findViewById(R.id.ccv_credits_count);
        }
        credits.setText("" + usrModel.getCredits());

        // Same three-digit padding as setCredits, applied to the updated total.
        if (usrModel.getCredits() <= 0)
            credits.setText("000");
        else if (usrModel.getCredits() < 10)
            credits.setText("00" + usrModel.getCredits());
        else if (usrModel.getCredits() < 100)
            credits.setText("0" + usrModel.getCredits());
        else
            credits.setText("" + usrModel.getCredits());
    }

    // Switches navigation to the first unit when opened from home; returns true if it did
    public boolean checkClientcardRegistration() {
        // true means navigation was handed off and the card should not be built.
        boolean result = true;

        Bundle bundle = getArguments();
            // Arguments must be set here, since they are read without a null check. When
            // homeToClient is true, the same bundle, dealItem included, is passed to the
            // navigation's setSelected(0, ...); a missing or false flag leaves result false.
            if (bundle.containsKey("homeToClient") && bundle.getBoolean("homeToClient")) {
                bundle.putBoolean("homeToClient", true);
                bundle.putParcelable("dealItem", bundle.getParcelable("dealItem"));
                ((Template) getActivity()).getUaNavigation().setSelected(0, bundle);
            } else {
                result = false;
            }
        return result;
    }
}
