/*
 * Builds the preview of a client card that the user can still activate. It fills the card with the
 * user's name, email, photo and the unit's colour scheme, logo and background, then sends the
 * user's details to the register endpoint when Activate is tapped. A successful reply is stored in
 * the shared user model, and the unit then moves to the registered card fragment with the unit
 * model attached. Users who are already activated are sent to that fragment as soon as the view is
 * built.
 */
package nl.obbetix.units.clientcard;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.ShapeMaker;
import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiRequest.ApiError;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.logging.UALogger;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserModel.UserDetail;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragClientcardPreview extends Unit {

    private static final String TAG = UAFragClientcardPreview.class.getName();
    private static final String IMAGE = "image";
    public static final String PREVIEW = "Preview";

    private UserModel usrModel;
    private UAModel uaModel;

    private UAModelClientcard clientCardModel;

    // styling
    private ClientcardColourScheme ccs;

    // views
    private View cardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in rootView, which the setup code reads for views outside
        // the card itself, such as the header text and the Activate button.
        rootView = inflater.inflate(R.layout.cc_preview, container, false);

        // cardView has to be assigned before iniClientPreviewUnit runs, because
        // prepareClientCardColourScheme and every card lookup go through it.
        cardView = rootView.findViewById(R.id.ccp_card);

        iniClientPreviewUnit();

        return rootView;
    }

    private void iniClientPreviewUnit() {
        uaModel = UAModel.getInstance(getActivity());
        usrModel = UserModel.getInstance(getActivity());
        // When the user is already activated, the registered fragment is requested, but the method
        // does not return, so the rest of this preview is still built.
        if(usrModel.getActivated()) {
            Fragment f = new UAFragClientcardRegistered();
            navigateWithNewPrimary(f, null);
        }

        setUnitTitle(PREVIEW);

        setBackgroundColour(Color.WHITE);

        // This must run before any ccs getter below, because it is where ccs is assigned from the
        // unit model.
        prepareClientCardColourScheme();

        // styling of the card
        RelativeLayout cardHeader = (RelativeLayout) cardView.findViewById(R.id.card_header);
        cardHeader.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{15, 15, 15, 15, 0, 0, 0, 0}, 0, null, csModel.getLogoBGColour()));
        RelativeLayout cardSeparator = (RelativeLayout) cardView.findViewById(R.id.card_separator);
        cardSeparator.setBackgroundColor(ccs.getSeparatorColour());

        TextView cardPreviewHeader = (TextView) rootView.findViewById(R.id.ccp_header_text);
        cardPreviewHeader.setText(getLanguageString(UALang.clientcard_label_preview));

        ImageView cardHeaderLogo = (ImageView) cardView.findViewById(R.id.card_logo);
        // centerInside with resize(800, 800) scales the logo to fit inside an 800 by 800 box and
        // keeps its aspect ratio, so a wide logo is never cropped.
        Picasso.with(getActivity())
                .load(rModel.getLogoUrl())
                .resize(800, 800)
                .centerInside()
                .into(cardHeaderLogo);

        // set the user image
        setUserPicture();

        // name of the user
        TextView name = (TextView) cardView.findViewById(R.id.card_name);
        name.setTextColor(ccs.getCardFGColour());
        name.setText(usrModel.getFirstname() + " " + usrModel.getLastname());
        TextView nameTag = (TextView) cardView.findViewById(R.id.card_name_tag);
        nameTag.setText(getLanguageString(UALang.clientcard_label_name) + ": ");
        nameTag.setTextColor(ccs.getCardFGColour());

        // email of the user
        TextView email = (TextView) cardView.findViewById(R.id.card_email);
        email.setTextColor(ccs.getCardFGColour());
        email.setText(usrModel.getEmail());
        TextView emailTag = (TextView) cardView.findViewById(R.id.card_email_tag);
        emailTag.setText(getLanguageString(UALang.clientcard_label_email) + ": ");
        emailTag.setTextColor(ccs.getCardFGColour());

        // clientcode of the user
        TextView clientcode = (TextView) cardView.findViewById(R.id.card_code);
        // Only the colour of the client code is set here, since the text comes from the server
        // after activation.
        clientcode.setTextColor(ccs.getCardFGColour());
        TextView clientcodeTag = (TextView) cardView.findViewById(R.id.card_code_tag);
        clientcodeTag.setText(getLanguageString(UALang.clientcard_label_code) + ": ");
        clientcodeTag.setTextColor(ccs.getCardFGColour());

        // expand the card button
        RelativeLayout expand = (RelativeLayout) cardView.findViewById(R.id.card_expandLayout);
        expand.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[]{100, 100, 100, 100, 100, 100, 100, 100}, 0, null, csModel.getButtDefaultBG()));
        // The expand layout and the icon button inside it each get their own listener, so tapping
        // either one opens the rotated card view.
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

        RelativeLayout barcodeWrapper = (RelativeLayout) cardView.findViewById(R.id.card_barcode_wrapper);
        GradientDrawable barcodeWrapperDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.barcode_wrapper);
        // The barcode frame gets the same 2-pixel separator colour as the card border.
        barcodeWrapperDrawable.setStroke(2, ccs.getSeparatorColour());
        barcodeWrapper.setBackgroundDrawable(barcodeWrapperDrawable);
        ImageView barcode = (ImageView) cardView.findViewById(R.id.card_barcode);
        Picasso.with(getActivity()).load(R.drawable.barcode).into(barcode);

        // activate button
        UAButton activate = (UAButton) rootView.findViewById(R.id.ccp_btn_activate);
        activate.setText(getLanguageString(UALang.clientcard_button_activate));
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateClientcard();
            }
        });
    }

    private void setUserPicture(){
        RoundedImageView userPic = (RoundedImageView) cardView.findViewById(R.id.card_user_pic);
        // The stored user image value is decoded into a bitmap here, and the same value is handed
        // to the image viewer on tap.
        userPic.setImageBitmap(BitmapHelper.getDecodedBitmap(usrModel.getUserImage()));
        userPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the UAImage activity with a one-item list that holds the user's photo
                // captioned "Your photo".
                Intent i = new Intent(getActivity(), UAImage.class);
                ArrayList<ImageFlipItem> imagesObjects = new ArrayList<>();
                imagesObjects.add(new ImageFlipItem("Your photo", usrModel.getUserImage()));
                Bundle bundle = new Bundle();
                i.putExtra("image_bundle", bundle);
                bundle.putParcelableArrayList("image_item_list", imagesObjects);
                i.putExtra("image_item_list", new ArrayList().add(new ImageFlipItem("", usrModel.getUserImage())));
                startActivity(i);
            }
        });
    }

    private void activateClientcard(){

        // The Handler is built with the current thread's Looper, so when this is called from a
        // click on the UI thread, its callback runs on the UI thread and may touch views. arg1
        // carries the outcome: 1 means a JSON reply, -1 means a general server error, and any
        // other value carries an ApiError in obj.
        Handler ccHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.arg1 == 1){
                    JSONObject obj = (JSONObject) msg.obj;
                    try {
                        // A reply whose success flag is false is ignored without any message.
                        // getString throws when a key is missing, which jumps to the catch.
                        // Because activation is set first, a missing later field leaves the user
                        // activated with only some details updated.
                        if(obj.getBoolean("success")){
                            usrModel.setActivated(true);
                            usrModel.setClientcode(obj.getString(UserDetail.CLIENT_CODE.key()));
                            usrModel.setUserUid(obj.getString(UserDetail.USER_UID.key()));
                            usrModel.setBarcode(obj.getString(UserDetail.BARCODE.key()));
                            usrModel.setUserImage(obj.getString(UserDetail.USER_IMAGE.key()));
                            usrModel.setUserThumb(obj.getString(UserDetail.USER_THUMB.key()));

                            // Runs only after all five values are saved, so the registered
                            // fragment reads the new client code, uid, barcode and images from the
                            // user model.
                            checkClientcardRegistration();            // because the user is registered, handle unit states
                        }
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }
                }else if( msg.arg1 == -1 ) {
                    // The dismiss handler returns false and does nothing, so closing the alert
                    // leaves the user on the preview, free to try again.
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            getLanguageString(UALang.general_alert_errorserver_text),
                            getLanguageString(UALang.general_alert_errorserver_button_ok),
                            new Handler(
                                new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        return false;
                                    }
                                }
                            )
                    );
                }else {
                    ApiError error = (ApiError) msg.obj;
                    // An error key that is null, or the literal text "null", falls back to the
                    // generic server error text. Any other key is looked up as a language string.
                    UAMessage.displayGeneralAlert(getActivity(), getLanguageString(UALang.general_alert_errorserver_title),
                            (error.getKey() == null || error.getKey().equals("null")) ? getLanguageString(UALang.general_alert_errorserver_text) : getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_errorserver_button_ok),
                            new Handler(
                                    new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            return false;
                                        }
                                    }
                            )
                    );
                }
                return false;
            }
        });

        try {
            // The user image value is read as a file path and sent inline as Base64 text under the
            // "image" key.
            String encodedImage = BitmapHelper.getBase64StringFromPath(usrModel.getUserImage());
            JSONObject json = new JSONObject();
            json.put("device_uid", uaModel.getDeviceUid());
            json.put(UserDetail.FIRST_NAME.key(), usrModel.getFirstname());
            json.put(UserDetail.LAST_NAME.key(), usrModel.getLastname());
            json.put(UserDetail.EMAIL.key(), usrModel.getEmail());
            json.put(IMAGE, encodedImage);
            // The full URL is the base API URL followed by the register path, both from string
            // resources. The reply comes back to ccHandler, not to this method.
            ApiRequest.makeRequestForResponse(true,  getString(R.string.base_api_url) + getString(R.string.register_user_url), getActivity(), json, "basic", ccHandler);

        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    private void prepareClientCardColourScheme(){
        // The unit model must be a UAModelClientcard, or this cast throws before any styling is
        // applied.
        clientCardModel = (UAModelClientcard) getUnitModel();
        ccs = clientCardModel.getColourScheme();

        // styling for the surroundings of the client card
        GradientDrawable roundGreyBox = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.rounded_grey_box);
        roundGreyBox.setStroke(2, ccs.getSeparatorColour());

        // styling for the client card
        GradientDrawable clientCardDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card);
        // mutate gives this card its own drawable state, so the stroke and colour changes below do
        // not spread to other views that use the client_card resource.
        clientCardDrawable.mutate();

        clientCardDrawable.setStroke(2, ccs.getSeparatorColour());           // set border of card
        cardView.setBackgroundDrawable(clientCardDrawable);
        // The 2-pixel padding matches the 2-pixel stroke, so the card's children sit inside the
        // border and do not paint over it.
        cardView.setPadding(2, 2, 2, 2);

        // show background of client card
        RoundedImageView cardBGImage = (RoundedImageView) cardView.findViewById(R.id.card_image);
        LinearLayout cardColourOverlay = (LinearLayout) cardView.findViewById(R.id.card_overlay);
        // A second, separately mutated client_card drawable is used for the colour overlay. Its
        // stroke is removed so that only the card background shows a border.
        GradientDrawable cardOverlayDrawable = (GradientDrawable) getActivity().getResources().getDrawable(R.drawable.client_card);
        cardOverlayDrawable.mutate();
        cardOverlayDrawable.setStroke(0, 0);

        // when there is no BG, show a calculated colour
        if (rModel.getBGUrl().isEmpty()) {
            cardOverlayDrawable.setColor(ccs.getCardBGColour());
            cardBGImage.setVisibility(View.GONE);
        } else {
            cardOverlayDrawable.setColor(csModel.getContentBGColour());
            Picasso.with(getActivity()).load(rModel.getBGUrl()).into(cardBGImage);
        }
        cardColourOverlay.setBackgroundDrawable(cardOverlayDrawable);
    }

    public void checkClientcardRegistration(){
        // getArguments must not be null here, because containsKey is called on it directly.
        Bundle bundle = getArguments();
        if(bundle.containsKey("homeToClient")){
            if(bundle.getBoolean("homeToClient")){
                bundle.putBoolean("homeToClient", true);
                bundle.putParcelable("dealItem", bundle.getParcelable("dealItem"));
            }
        }
        // The same arguments bundle, now holding the unit model under "registerd", is handed to
        // the registered fragment, which replaces this one as the primary fragment.
        bundle.putParcelable("registerd", clientCardModel);
        navigateWithNewPrimary(new UAFragClientcardRegistered(), bundle);
    }
}
