/*
 * Shows the user's client card full screen in landscape: name, email, client code, photo and
 * barcode, on a card styled from the unit's clientcard colour scheme. onCreateView switches the
 * activity to landscape fullscreen and then builds the card in a fixed order: colour scheme first,
 * then card, header and body views, then the user data. That order matters because each step reads
 * the scheme or the view fields set by earlier steps. Tapping the photo opens UAImage, and tapping
 * the shrink control pops the back stack. onDestroy undoes the orientation, action bar and
 * fullscreen changes.
 */
package nl.obbetix.units.clientcard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.ShapeMaker;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.ServerLog;
import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;

public class UAFragClientcardRotated extends Unit {

	public static final String ROTATED = "Rotated";

	private static final String TAG = "UAFragClientcardRotated.class";

	/**
	 * Cast from getUnitModel() in prepareClientCardColourScheme, and the only source of ccs.
	 */
	private UAModelClientcard clientCardModel;
	/**
	 * Read by every ini method; it is null until prepareClientCardColourScheme has run.
	 */
	private ClientcardColourScheme ccs;
	private UserModel usrModel;
	/**
	 * These five view fields are looked up in iniCardBody and filled in setUserInformation; any of
	 * them still null at that point is reported through ServerLog.
	 */
	private RoundedImageView photo;
	private TextView name;
	private TextView email;
	private TextView code;
	private ImageView barcode;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		rootView = inflater.inflate(R.layout.cc_rotated, container, false);
		// Generic App responsibilities
		hideActionBar();
		// Forces landscape while this unit is shown; onDestroy requests portrait again.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Before Jelly Bean fullscreen is set with a window flag; from Jelly Bean on the status
		// bar is hidden through the decor view's system UI visibility, which onDestroy resets.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			View decorView = getActivity().getWindow().getDecorView();// Hide the status bar.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
		// Runs after the layout is inflated, since every ini step looks its views up in rootView.
		iniClientRotatedUnit();
		return rootView;
	}

	/**
	 * Initializes all UI elements of the clientcard rotated unit
	 */
	private void iniClientRotatedUnit() {
		// Supplies the name, email, code, photo and barcode shown in setUserInformation and the
		// image opened by the photo click.
		usrModel = UserModel.getInstance(getActivity());
		setBackgroundColour(Color.WHITE);
		// Must precede the ini calls below, which all read ccs.
		prepareClientCardColourScheme();
		/**
		 * Initialize the card UI
		 */
		iniCard();
		iniCardHeader();
		iniCardBody();
		// Runs last because it fills the view fields that iniCardBody assigns.
		setUserInformation();
	}

	/**
	 * Initializes the card view in the clientcard ui
	 */
	private void iniCard() {
		// Card image
		RoundedImageView cardImage = (RoundedImageView) rootView.findViewById(R.id.ccrot_card_image);
		// Client card
		GradientDrawable clientCardDrawable = (GradientDrawable) getActivity().getResources().getDrawable(
				R.drawable.client_card);
		// mutate() gives this drawable its own state, so the stroke change doesn't alter other
		// drawables loaded from the client_card resource; the overlay below loads the same
		// resource and mutates it too, keeping its zero stroke apart from this 2-pixel one.
		clientCardDrawable.mutate();
		clientCardDrawable.setStroke(2, ccs.getSeparatorColour());
		RelativeLayout cardLayout = (RelativeLayout) rootView.findViewById(R.id.ccrot_client_card);
		cardLayout.setBackgroundDrawable(clientCardDrawable);
		// The 2-pixel padding matches the stroke width, so children don't cover the border.
		cardLayout.setPadding(2, 2, 2, 2);
		// Card separator
		RelativeLayout cardSeparator = (RelativeLayout) rootView.findViewById(R.id.ccrot_card_separator);
		cardSeparator.setBackgroundColor(ccs.getSeparatorColour());
		// Card overlay
		LinearLayout cardOverlay = (LinearLayout) rootView.findViewById(R.id.ccrot_card_overlay);
		GradientDrawable cardOverlayDrawable = (GradientDrawable) getActivity().getResources().getDrawable(
				R.drawable.client_card);
		cardOverlayDrawable.mutate();
		cardOverlayDrawable.setStroke(0, 0);
		// Without a background image URL, the overlay takes the card background colour and the
		// image view is removed from layout. With one, the image is loaded into cardImage and the
		// overlay uses the content background colour.
		if (rModel.getBGUrl().isEmpty()) {
			cardOverlayDrawable.setColor(ccs.getCardBGColour());
			cardImage.setVisibility(View.GONE);
		} else {
			cardOverlayDrawable.setColor(csModel.getContentBGColour());
			Picasso.with(getActivity()).load(rModel.getBGUrl()).into(cardImage);
		}
		cardOverlay.setBackgroundDrawable(cardOverlayDrawable);
	}

	/**
	 * Initializes the card header view in the clientcard ui
	 */
	private void iniCardHeader() {
		// Card header
		RelativeLayout cardHeader = (RelativeLayout) rootView.findViewById(R.id.ccrot_header);
		cardHeader.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[] { 15, 15, 15, 15, 0,
				0, 0, 0 }, 0, null, csModel.getLogoBGColour()));
		// Logo
		ImageView logo = (ImageView) rootView.findViewById(R.id.ccrot_logo);
		// resize(800, 800).centerInside() scales the logo to fit within 800 by 800 pixels while
		// keeping its aspect ratio.
		Picasso.with(getActivity()).load(rModel.getLogoUrl()).resize(800, 800).centerInside().into(logo);
	}

	/**
	 * Initializes the card body view in the clientcard ui
	 */
	private void iniCardBody() {
		// user pic
		photo = (RoundedImageView) rootView.findViewById(R.id.ccrot_user_pic);
		// Opens UAImage with a one-item list holding the user image under the label "Your photo".
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Intent to image viewer
				Intent intent = new Intent(getActivity(), UAImage.class);
				// Image for image viewer
				ArrayList<ImageFlipItem> imagesObjects = new ArrayList<ImageFlipItem>();
				imagesObjects.add(new ImageFlipItem("Your photo", usrModel.getUserImage()));
				Bundle bundle = new Bundle();
				intent.putExtra("image_bundle", bundle);
				bundle.putParcelableArrayList("image_item_list", imagesObjects);
				intent.putExtra("image_item_list", new ArrayList<ImageFlipItem>()
						.add(new ImageFlipItem("Your photo", usrModel.getUserImage())));
				startActivity(intent);
			}
		});
		// Name
		name = (TextView) rootView.findViewById(R.id.ccrot_name);
		name.setTextColor(ccs.getCardFGColour());
		TextView nameTag = (TextView) rootView.findViewById(R.id.ccrot_name_tag);
		// Each label comes from the language model with ": " appended, so a label "Name" reads
		// "Name: ".
		nameTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_name) + ": ");
		nameTag.setTextColor(ccs.getCardFGColour());
		// Email
		email = (TextView) rootView.findViewById(R.id.ccrot_email);
		email.setTextColor(ccs.getCardFGColour());
		TextView emailTag = (TextView) rootView.findViewById(R.id.ccrot_email_tag);
		emailTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_email) + ": ");
		emailTag.setTextColor(ccs.getCardFGColour());
		// Client code
		code = (TextView) rootView.findViewById(R.id.ccrot_code);
		code.setTextColor(ccs.getCardFGColour());
		TextView codeTag = (TextView) rootView.findViewById(R.id.ccrot_code_tag);
		codeTag.setText(getLanguageString(UALanguage.UALang.clientcard_label_code) + ": ");
		codeTag.setTextColor(ccs.getCardFGColour());
		// Barcode
		RelativeLayout barcodeWrapper = (RelativeLayout) rootView.findViewById(R.id.ccrot_barcode_wrapper);
		GradientDrawable barcodeWrapperDrawable = (GradientDrawable) getActivity().getResources().getDrawable(
				R.drawable.barcode_wrapper);
		// The wrapper border uses the same separator colour and 2-pixel width as the card border.
		barcodeWrapperDrawable.setStroke(2, ccs.getSeparatorColour());
		barcodeWrapper.setBackgroundDrawable(barcodeWrapperDrawable);
		barcode = (ImageView) rootView.findViewById(R.id.ccrot_barcode);
		// Shrink button
		RelativeLayout shrinkLayout = (RelativeLayout) rootView.findViewById(R.id.ccrot_shrinkLayout);
		// The round wrapper and the button inside it both pop the back stack, so a tap on either
		// leaves this unit.
		shrinkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		shrinkLayout.setBackgroundDrawable(ShapeMaker.getRectangleShape(getActivity(), new float[] { 100, 100, 100,
				100, 100, 100, 100, 100 }, 0, null, csModel.getButtDefaultBG()));
		Fontastic shrinkBtn = (Fontastic) rootView.findViewById(R.id.ccrot_shrinkBtn);
		shrinkBtn.setTextColor(csModel.getButtDefaultFG());
		shrinkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
	}

	/**
	 * Prepares a clientcard colour scheme for this UAFragClientcardRotated instance
	 */
	private void prepareClientCardColourScheme() {
		// getColourScheme returns null when the json has no valid colorscheme object.
		clientCardModel = (UAModelClientcard) getUnitModel();
		ccs = clientCardModel.getColourScheme();
	}

	/**
	 * Sets the user information in the UI views
	 */
	private void setUserInformation() {
		// A missing view sets nullFound instead of throwing, and the remaining fields are still
		// filled; one ServerLog entry is sent at the end, however many views were missing.
		boolean nullFound = false;
		if (name != null) {
			// First and last name joined by a single space.
			name.setText(usrModel.getFirstname() + " " + usrModel.getLastname());
		} else {
			nullFound = true;
		}
		if (email != null) {
			email.setText(usrModel.getEmail());
		} else {
			nullFound = true;
		}
		if (code != null) {
			code.setText(usrModel.getClientcode());
		} else {
			nullFound = true;
		}
		if (photo != null) {
			// A user image counts only when it is non-null, non-empty and not the literal text
			// "null". A web URL is loaded by Picasso; anything else is passed to BitmapHelper to
			// be decoded into a bitmap.
			if (usrModel.getUserImage() != null && !usrModel.getUserImage().equals("null")
					&& !usrModel.getUserImage().isEmpty()) {
				if (Patterns.WEB_URL.matcher(usrModel.getUserImage()).matches()) {
					Picasso.with(getActivity()).load(usrModel.getUserImage()).error(R.drawable.image_error)
							.placeholder(R.drawable.image_placeholder).into(photo);
				} else {
					photo.setImageBitmap(BitmapHelper.getDecodedBitmap(usrModel.getUserImage()));
				}
			} else if (usrModel.getUserThumb() != null && !usrModel.getUserThumb().equals("null")
					&& !usrModel.getUserThumb().isEmpty()
					&& Patterns.WEB_URL.matcher(usrModel.getUserThumb()).matches()) {
				// The thumbnail is used only when the image is unusable, and only if the thumbnail
				// is itself a web URL; otherwise the placeholder drawable is shown.
				Picasso.with(getActivity()).load(usrModel.getUserThumb()).error(R.drawable.image_error)
						.placeholder(R.drawable.image_placeholder).into(photo);
			} else {
				Picasso.with(getActivity()).load(R.drawable.image_placeholder).into(photo);
			}
		} else {
			nullFound = true;
		}
		if (barcode != null) {
			// The barcode drawable serves both as the placeholder while loading and as the
			// fallback when loading fails.
			Picasso.with(getActivity()).load(usrModel.getBarcode()).placeholder(R.drawable.barcode)
					.error(R.drawable.barcode).into(barcode);
		} else {
			nullFound = true;
		}
		
		if(nullFound) {
			ServerLog.send(
					 getActivity(),
					 TAG,
					 "setUserInformation",
					 "Null pointers encountered while trying to apply the users information to the client card.",
					 "error");
		}
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		// Reverses onCreateView: portrait orientation, action bar shown again, and fullscreen
		// cleared with the same API-level split; super.onDestroy runs last.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		showActionBar();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// FLAG_FORCE_NOT_FULLSCREEN is added after FLAG_FULLSCREEN is cleared, so the status
			// bar is shown.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		super.onDestroy();
	}

}
