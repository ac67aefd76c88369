/*
 * Shows the detail page for one person. onCreateView inflates the layout, takes the ModelFaceItem
 * parcelled under the "item" argument and hands it to iniDetailFace, which fills one labelled row
 * per field. Each label text comes from getLanguageString with a UALang key. A row whose value is
 * null or the text "null" has its wrapper hidden instead. The full name, birthdate, phone with
 * extension and the address are each built from several fields, and when the item asks for a map,
 * a static map image is loaded that opens the UAMap activity when tapped.
 */
package nl.obbetix.units.face;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.sql.Date;
import java.sql.Timestamp;

import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.helpers.ServerLog;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAMap;

public class FragFaceUnitDetail extends Unit {
    /**
     * The person being shown. It is set only in onCreateView from the arguments and is read later
     * by the map click handler; it is null when the "item" key held nothing.
     */
    private ModelFaceItem myFace;

    /**
     * Used as the source tag when iniDetailFace reports a missing item through ServerLog.
     */
    private static final String TAG = "FaceUnitDetailFragment.class";


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle bundle) {
		// get the base layout of the unit from its layout file
        rootView = inflater.inflate(R.layout.face_unit_detail, container, false);

        // Without any arguments the fragment leaves itself by popping the back stack
        // synchronously, but rootView is still inflated and returned, unfilled.
        Bundle args = getArguments();
        if(args != null) {
            // getParcelable rebuilds the item through ModelFaceItem.CREATOR; a missing key yields
            // null, which iniDetailFace reports instead of filling views.
            this.myFace = args.getParcelable("item");
            this.iniDetailFace();
        } else {
            getFragmentManager().popBackStackImmediate();
        }
        return rootView;
    }

    /**
     * Fills every row from myFace. Text fields follow one pattern: the value is shown only when it
     * is non-null and not the literal "null", otherwise its wrapper LinearLayout goes GONE so no
     * bare label is left. On these String getters, instanceof String is simply a null test.
     */
    private void iniDetailFace() {
        LinearLayout faceRoot = (LinearLayout) this.rootView.findViewById(R.id.faceDetailRoot);
        faceRoot.setBackgroundColor(Color.WHITE);
        if(this.myFace != null) {

            // full name
            TextView faceName = (TextView) faceRoot.findViewById(R.id.faceName);

            // The whole name line depends on the first name: if it is absent the view is hidden
            // even when a preposition or last name exists. Otherwise each present part is appended
            // with a trailing space, so first "A", no preposition and last "C" give "A C ".
            if(myFace.getFirstname() instanceof String && !myFace.getFirstname().equals("null")) {

                // The text is cleared first because each following append reads the current text
                // back with getText.
                faceName.setText("");

                if (myFace.getFirstname() instanceof String && !myFace.getFirstname().equals("null"))
                    faceName.setText(faceName.getText() + myFace.getFirstname() + " ");

                if (myFace.getPreposition() instanceof String && !myFace.getPreposition().equals("null"))
                    faceName.setText(faceName.getText() + myFace.getPreposition() + " ");

                if (myFace.getLastname() instanceof String && !myFace.getLastname().equals("null"))
                    faceName.setText(faceName.getText() + myFace.getLastname() + " ");
            } else {
                faceName.setVisibility(View.GONE);
            }

            // face image, rounded
            ImageView faceImage = (ImageView) faceRoot.findViewById(R.id.faceImage);
            // There is no else branch, so without an image the ImageView keeps whatever the layout
            // gives it; Picasso loads the picture asynchronously and rounds it before display.
            if(myFace.getImage() instanceof String && !myFace.getImage().equals("null"))
                Picasso.with(getActivity()).load(myFace.getImage()).transform(new PicassoTransform.RoundBitmapTransformation()).into(faceImage);

            // gender
            if(myFace.getGender() instanceof String && !myFace.getGender().equals("null")) {
                TextView genderLabel = (TextView) faceRoot.findViewById(R.id.faceGender);
                genderLabel.setText(getLanguageString(UALang.catalog_face_label_gender));
                TextView faceGender = (TextView) faceRoot.findViewById(R.id.faceGenderRes);
                faceGender.setText(myFace.getGender());
            }
            else
            {
                LinearLayout faceGenderWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceGenderWrapper);
                faceGenderWrapper.setVisibility(View.GONE);
            }

            // building
            if(myFace.getBuilding() instanceof String && !myFace.getBuilding().equals("null")) {
                TextView buildLabel = (TextView) faceRoot.findViewById(R.id.faceBuilding);
                buildLabel.setText(getLanguageString(UALang.catalog_face_label_building));
                TextView faceBuilding = (TextView) faceRoot.findViewById(R.id.faceBuildingRes);
                faceBuilding.setText(myFace.getBuilding());
            }
            else
            {
                LinearLayout faceBuildingWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceBuildingWrapper);
                faceBuildingWrapper.setVisibility(View.GONE);
            }
            // department
            if(myFace.getDepartment() instanceof String && !myFace.getDepartment().equals("null")) {
                TextView deptLabel = (TextView) faceRoot.findViewById(R.id.faceDepartment);
                deptLabel.setText(getLanguageString(UALang.catalog_face_label_department));
                TextView faceDepartment = (TextView) faceRoot.findViewById(R.id.faceDepartmentRes);
                faceDepartment.setText(myFace.getDepartment());
            }
            else
            {
                LinearLayout faceDepartmentWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceDepartmentWrapper);
                faceDepartmentWrapper.setVisibility(View.GONE);
            }
            // function
            if(myFace.getFunction() instanceof String && !myFace.getFunction().equals("null")) {
                TextView functionLabel = (TextView) faceRoot.findViewById(R.id.faceFunction);
                functionLabel.setText(getLanguageString(UALang.catalog_face_label_function));
                TextView faceFunction = (TextView) faceRoot.findViewById(R.id.faceFunctionRes);
                faceFunction.setText(myFace.getFunction());
            }
            else
            {
                LinearLayout faceFunctionWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceFunctionWrapper);
                faceFunctionWrapper.setVisibility(View.GONE);
            }

            // birthdate --> parse to dd-mm-yyyy; a missing birthdate is stored as 0
            if(myFace.getBirthdate() != 0) {
                TextView birthdateLabel = (TextView) faceRoot.findViewById(R.id.faceBirthdate);
                birthdateLabel.setText(getLanguageString(UALang.catalog_face_label_birthday));

                TextView faceBirthdate = (TextView) faceRoot.findViewById(R.id.faceBirthdateRes);
                Date date = new Date(new Timestamp(myFace.getBirthdate() * 1000).getTime());
                // Day and month are zero-padded to two digits, getMonth is zero-based and getYear
                // counts from 1900. For example getDate 5 and getMonth 2 give "05-03-" followed by
                // the four-digit year.
                String day = (date.getDate() < 10) ? "0" + date.getDate() : date.getDate() + "";
                String month = (date.getMonth() + 1 < 10) ? "0" + (date.getMonth() + 1) : (date.getMonth() + 1) + "";
                String year = ((date.getYear() + 1900)) + "";
                faceBirthdate.setText(day + "-" + month + "-" + year);
            }
            else
            {
                LinearLayout faceBirthdateWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceBirthdateWrapper);
                faceBirthdateWrapper.setVisibility(View.GONE);
            }


            // email
            if(myFace.getEmail() instanceof String && !myFace.getEmail().equals("null")) {
                TextView emailLabel = (TextView) faceRoot.findViewById(R.id.faceEmail);
                emailLabel.setText(getLanguageString(UALang.catalog_face_label_email));
                TextView faceEmail = (TextView) faceRoot.findViewById(R.id.faceEmailRes);
                faceEmail.setText(myFace.getEmail());
                // Linkify works on the text already set, so it must run after setText; it makes
                // the address a tappable email link.
                Linkify.addLinks(faceEmail, Linkify.EMAIL_ADDRESSES);
            }
            else
            {
                LinearLayout faceEmailWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceEmailWrapper);
                faceEmailWrapper.setVisibility(View.GONE);
            }
            // phone + extension
            if(myFace.getPhone() instanceof String && !myFace.getPhone().equals("null")) {
                TextView phoneLabel = (TextView) faceRoot.findViewById(R.id.faceTelephone);
                phoneLabel.setText(getLanguageString(UALang.catalog_face_label_phonenumber));
                TextView faceTelephone = (TextView) faceRoot.findViewById(R.id.faceTelephoneRes);
                String phone = myFace.getPhone();

                // The extension goes into its own view as " (value)" beside the number, and its
                // wrapper is hidden when there is none. All of this runs only when a phone number
                // exists.
                if(myFace.getExtension() instanceof String && !myFace.getExtension().equals("null")) {
                    TextView extLabel = (TextView) faceRoot.findViewById(R.id.faceExtensionLabel);
                    extLabel.setText(getLanguageString(UALang.catalog_face_label_extension));
                    TextView extension = (TextView) faceRoot.findViewById(R.id.faceExtensionText);
                    extension.setText(" (" + myFace.getExtension() + ")");
                } else {
                    View extWrapper = this.rootView.findViewById(R.id.faceExtensionWrapper);
                    extWrapper.setVisibility(View.GONE);
                }

                faceTelephone.setText(phone);
                // Run after setText so the number already in the view becomes a tappable phone
                // link; the extension view is not linkified.
                Linkify.addLinks(faceTelephone, Linkify.PHONE_NUMBERS);
            }
            else
            {
                LinearLayout faceTelephoneWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceTelephoneWrapper);
                faceTelephoneWrapper.setVisibility(View.GONE);
            }

            // mobile
            if(myFace.getMobile() instanceof String && !myFace.getMobile().equals("null")) {
                TextView mobileLabel = (TextView) faceRoot.findViewById(R.id.faceMobile);
                mobileLabel.setText(getLanguageString(UALang.catalog_face_label_mobilephonenumber));
                TextView faceMobile = (TextView) faceRoot.findViewById(R.id.faceMobileRes);
                faceMobile.setText(myFace.getMobile());
                Linkify.addLinks(faceMobile, Linkify.PHONE_NUMBERS);
            }
            else
            {
                LinearLayout faceMobileWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceMobileWrapper);
                faceMobileWrapper.setVisibility(View.GONE);
            }

            // address + postalcode + city + country
            if(myFace.getAddress() instanceof String && !myFace.getAddress().equals("null")) {
                TextView addLabel = (TextView) faceRoot.findViewById(R.id.faceAddress);
                addLabel.setText(getLanguageString(UALang.catalog_face_label_address));
                TextView faceAddress = (TextView) faceRoot.findViewById(R.id.faceAddressRes);
                // City, postal code and country are shown only when the street address itself is
                // present; each is added to the address string in turn.
                String address = myFace.getAddress();

                if (myFace.getPostalcode() instanceof String && !myFace.getPostalcode().equals("null"))
                    address = address + "\n" + myFace.getPostalcode();

                if (myFace.getCity() instanceof String && !myFace.getCity().equals("null")) {
                    // The postal code and city share a line when both exist. Address "S", postal
                    // "P", city "C" and country "L" give "S\nP C\nL"; without the postal code this
                    // becomes "S\nC\nL".
                    if (myFace.getPostalcode() != null && !myFace.getPostalcode().equals("null"))
                        address = address + " " + myFace.getCity();
                    else
                        address = address + "\n" + myFace.getCity();
                }

                if (myFace.getCountry() instanceof String && !myFace.getCountry().equals("null"))
                    address = address + "\n" + myFace.getCountry();

                faceAddress.setText(address);
            }
            else
            {
                LinearLayout faceAddressWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceAddressWrapper);
                faceAddressWrapper.setVisibility(View.GONE);
            }


            // biography
            if(myFace.getBiography() instanceof String && !myFace.getBiography().equals("null")) {
                TextView bioLabel = (TextView) faceRoot.findViewById(R.id.faceBiography);
                bioLabel.setText(getLanguageString(UALang.catalog_face_label_bio));
                TextView faceBiography = (TextView) faceRoot.findViewById(R.id.faceBiographyRes);
                faceBiography.setText(myFace.getBiography());
            }
            else
            {
                LinearLayout faceBiographyWrapper = (LinearLayout) faceRoot.findViewById(R.id.faceBiographyWrapper);
                faceBiographyWrapper.setVisibility(View.GONE);
            }

            // google map
            if (this.myFace.requireMap()) {
                // The placeholders are filled with String.replace, which swaps every occurrence,
                // so __LAT__ and __LNG__ set both the map centre and the red marker. The image is
                // requested at 800x400 pixels and zoom 18 from the Google static maps service.
                String url = "https://maps.googleapis.com/maps/api/staticmap?sensor=false&zoom=18&format=png&center=__LAT__,__LNG__&size=__DX__x__DY__&markers=color:red%7C__LAT__,__LNG__";
                url = url.replace("__LAT__", this.myFace.getLatitude() + "");
                url = url.replace("__LNG__", this.myFace.getLongitude() + "");
                url = url.replace("__DX__", "800");
                url = url.replace("__DY__", "400");
                ImageView faceMap = (ImageView) faceRoot.findViewById(R.id.faceMap);
                Picasso.with(getActivity()).load(url).into(faceMap);

                // Tapping the map opens UAMap with the whole item parcelled under "faceItem" and
                // the int extra "face" set to 1.
                faceMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), UAMap.class);
                        intent.putExtra("faceItem", myFace);
                        intent.putExtra("face", 1);
                        startActivity(intent);
                    }
                });
            }
        } else {
            // Reached when the "item" argument held no item: the layout stays unfilled and the
            // case is reported to the server at "error" level.
            ServerLog.send(getActivity(), TAG, "iniDetailFace()",
                    "FaceItem is null when landing on face unit detail page. Possible cause: inconsistent position of List items containing FaceItems.", "error");
        }
    }
}
