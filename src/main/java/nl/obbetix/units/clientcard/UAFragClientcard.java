/*
 * Shows a client card sign-up form that collects first name, last name, email and a photo, or
 * skips straight to the registered unit when the stored user is already activated. onCreateView
 * inflates the layout and iniClientUnit wires each view from the unit model, prefilling the fields
 * from the singleton UserModel. The photo button opens a dialog that launches either the camera or
 * the gallery, and onActivityResult turns the returned Uri into a local file path kept in the
 * photo field. The preview button validates all four inputs, writes them into UserModel and
 * navigates through checkClientcardRegistration, which the retrieve button also uses without
 * validating anything. View references live in static fields that the setup methods assign before
 * any listener can read them.
 */
package nl.obbetix.units.clientcard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UAIconButton;
import nl.obbetix.helpers.ServerLog;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragClientcard extends Unit {

    /**
     * Used as the log tag when a camera capture cannot be started.
     */
    private static final String TAG = UAFragClientcard.class.getName();

    /**
     * The two request codes must differ, because onActivityResult uses them to tell a camera
     * result from a gallery result.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_GALLERY = 2;

    public static final String CLIENT_CARD = "Clientcard";

    public static final String FIRST_NAME = "fname";
    public static final String LAST_NAME = "lname";
    public static final String EMAIL = "email";
    public static final String CODE = "code";

    /**
     * Source of the activated flag and the prefill values; setCredentials fetches the same
     * singleton again into a local variable.
     */
    private UserModel usrModel;

    // Model containing the client card unit data
    private UAModelClientcard clientCardModel;

    // Colors to the inputtexts' stroke
    private ClientcardColourScheme ccs;

    private static ImageView headerLogo;
    private static LinearLayout logoWrapper;

    private static UAButton previewButton;
    private static UAButton haveClientCardButton;

    private static UAIconButton photoButton;
    private static EditText fNameET, lNameET,emailET;

    /**
     * One drawable instance is set as the background of all three input fields, so it must exist
     * before their setters run.
     */
    private GradientDrawable edittextDrawable;

    /**
     * Local file path of the chosen image; null means no image yet, which validCredentials
     * refuses. It is set from the stored user image, the camera, the gallery or a file Uri.
     */
    private String photo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before iniClientUnit, since every setup method looks up its
        // views in it.
        rootView = inflater.inflate(R.layout.client_card_unit, container, false);

        iniClientUnit();

        return rootView;
    }

    private void iniClientUnit() {
        // Assumes the unit model for this unit is a UAModelClientcard; any other type fails the
        // cast.
        clientCardModel = (UAModelClientcard)getUnitModel();

        usrModel = UserModel.getInstance(getActivity());

        // Activated users never reach the form, so none of the views or listeners are set up in
        // that branch.
        if (usrModel.getActivated()) {
            //User is known as registered already, so we go directly to the registered unit.
            goToRegistered();
        }
        else {

            setUnitTitle(clientCardModel.getName());

            setBackgroundColour(Color.WHITE);

            // The colour scheme is read before setEditTextDrawable, which needs its separator
            // colour for the stroke.
            ccs = clientCardModel.getColourScheme();

            setViewTitle();
            setPhotoButton();

            // Must run before the three field setters; otherwise they would be given a null
            // background.
            setEditTextDrawable();

            setFirstNameEditText();
            setLastNameEditText();

            setEmailEditText();


            // A stored image is reused only when it is non-empty and not a web URL. For example, a
            // local path such as /storage/pics/me.jpg becomes the photo and marks the button,
            // while an http address leaves photo null, so the user must pick again.
            if (usrModel.getUserImage() != null && !usrModel.getUserImage().isEmpty()) {
                boolean webURL = Patterns.WEB_URL.matcher(usrModel.getUserImage()).matches();
                if (!webURL) {
                    photo = usrModel.getUserImage();
                    // Works here because setPhotoButton has already assigned photoButton.
                    setImageSelected();
                }
            }

            setPreviewButton();
            setHaveClientcardButton();

            setViewHeader();

        }
    }

    private void setViewHeader() {
        headerLogo = (ImageView)rootView.findViewById(R.id.cc_header_image);
        // The logo is scaled to fit inside 800 by 800 with centerInside, so its aspect ratio is
        // kept.
        Picasso.with(getActivity())
                .load(rModel.getLogoUrl())
                .resize(800,800)
                .centerInside()
                .into(headerLogo);

        logoWrapper = (LinearLayout)rootView.findViewById(R.id.cc_header_wrapper);
        logoWrapper.setBackgroundColor(csModel.getLogoBGColour());
    }

    private void setHaveClientcardButton() {
        haveClientCardButton = (UAButton)rootView.findViewById(R.id.cc_btn_haveClientCard);
        haveClientCardButton.setText(getLanguageString(UALanguage.UALang.clientcard_button_retrieve));
        haveClientCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retrieve path neither validates nor saves the form fields before navigating
                // to the activation unit.
                checkClientcardRegistration(new UAFragClientcardActivation());
            }
        });
    }

    private void setPreviewButton() {
        previewButton = (UAButton)rootView.findViewById(R.id.cc_btn_preview);
        previewButton.setText(getLanguageString(UALanguage.UALang.clientcard_button_preview));
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure validCredentials has already shown the matching toast, so nothing
                // else happens here.
                if (validCredentials()) {
                    setCredentials();

                    checkClientcardRegistration(new UAFragClientcardPreview());

                }
            }
        });
    }

    private void setEditTextDrawable() {
        //Styling of the input fields' background.
        if (ccs == null) {
            ccs = clientCardModel.getColourScheme();
        }

        if (edittextDrawable == null) {
            // Created only once; the stroke is 3 pixels wide in the scheme's separator colour.
            edittextDrawable = (GradientDrawable)getActivity().getResources().getDrawable(R.drawable.rounded_grey_box);
            edittextDrawable.setStroke(3, ccs.getSeparatorColour());
        }
    }

    private void setEmailEditText() {
        emailET =  (EditText)rootView.findViewById(R.id.cc_email);
        emailET.setHint(getLanguageString(UALanguage.UALang.clientcard_label_email));
        emailET.setBackground(edittextDrawable);
        // Prefill happens only for a non-empty stored value, so the hint stays visible otherwise.
        if (usrModel.getEmail() != null && !usrModel.getEmail().isEmpty()) {
            emailET.setText(usrModel.getEmail());
        }


    }

    private void setFirstNameEditText() {
        fNameET =  (EditText)rootView.findViewById(R.id.cc_voornaam);
        fNameET.setHint(getLanguageString(UALanguage.UALang.clientcard_label_name));
        fNameET.setBackground(edittextDrawable);
        if (usrModel.getFirstname() != null && !usrModel.getFirstname().isEmpty()) {
            fNameET.setText(usrModel.getFirstname());
        }

    }

    private void setLastNameEditText() {
        lNameET =  (EditText)rootView.findViewById(R.id.cc_achternaam);
        lNameET.setHint(getLanguageString(UALanguage.UALang.clientcard_label_surname));
        lNameET.setBackground(edittextDrawable);
        if (usrModel.getLastname() != null && !usrModel.getLastname().isEmpty()) {
            lNameET.setText(usrModel.getLastname());
        }
    }


    private void setViewTitle() {
        TextView title =  (TextView)rootView.findViewById(R.id.cc_tv_text);
        title.setText(getLanguageString(UALanguage.UALang.clientcard_label_create_title));
    }

    private void setPhotoButton() {
        photoButton = (UAIconButton)rootView.findViewById(R.id.cc_btn_photo_upload);
        // The camera glyph from the ft_camera string resource is passed as the icon, together with
        // the localized label.
        photoButton.setButton(getActivity().getResources().getString(R.string.ft_camera), getLanguageString(UALanguage.UALang.clientcard_photo_button_choose_or_take), "left");
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageAdderHandler();
            }
        });
    }

    /**
     * Navigates to the given unit. When the arguments contain "homeToClient", they are passed on
     * (only if that flag is true); otherwise the unit is opened without arguments.
     */
    public void checkClientcardRegistration(Fragment nextUnit) {
        // Requires that arguments were set on this fragment, since the bundle is read without a
        // null check.
        Bundle bundle = getArguments();
        if (bundle.containsKey("homeToClient")) {
            boolean homeToClient = bundle.getBoolean("homeToClient");
            // When homeToClient is true, the same argument bundle, including its dealItem, is
            // forwarded to the next unit; when it is false or absent, the next unit gets no
            // arguments.
            if (homeToClient) {
                bundle.putBoolean("homeToClient", true);
                bundle.putParcelable("dealItem", bundle.getParcelable("dealItem"));

                navigateTo(nextUnit, bundle, true);
            } else {
                navigateTo(nextUnit, null, true);
            }
        } else {
            navigateTo(nextUnit, null, true);
        }

    }

    /**
     * Method that saves user's given credentials
     */
    private void setCredentials() {
         /* Save all values in the model */
        UserModel usrModel = UserModel.getInstance(getActivity());

        // Values are trimmed, and an empty result leaves the stored value unchanged, so a field
        // holding only spaces does not erase an existing name.
        String firstname = getFirstName().toString().trim();
        if (!firstname.isEmpty()) {
            usrModel.setFirstname(firstname);
        }

        String lastname = getLastName().toString().trim();
        if (!lastname.isEmpty()) {
            usrModel.setLastname(lastname);
        }

        String email = getEmail().toString().trim();
        if (!email.isEmpty()) {
            usrModel.setEmail(email);
        }

        // A null photo keeps whatever image UserModel already held.
        if (photo != null) {
            usrModel.setUserImage(photo);
        }
    }

    /**
     * Handler that creates a dialog, with form choices
     * When user chooses "take picture" the onboard camera is opened up.
     * */
    private void imageAdderHandler() {
        String pickerTitle = getLanguageString(UALanguage.UALang.clientcard_photo_button_choose_or_take);
        String takePicture = getLanguageString(UALanguage.UALang.clientcard_photo_button_take);
        String selectPicture = getLanguageString(UALanguage.UALang.clientcard_photo_button_choose);

        // The option order fixes the dialog positions: index 0 is take picture and index 1 is
        // select picture.
        final String[] photoOptions = {takePicture, selectPicture};

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(pickerTitle);

        builder.setItems(photoOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // pos follows the order of photoOptions: 0 is take picture, 1 is select picture.
                if (pos == 0) {
                    try {
                        Intent takePictureIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // This extra asks the capturing app for the front-facing camera.
                        takePictureIntent.putExtra(
                                "android.intent.extras.CAMERA_FACING",
                                Camera.CameraInfo.CAMERA_FACING_FRONT);
                        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
                    } catch (ActivityNotFoundException anfe) {
                        Toast toast = Toast
                                .makeText(
                                        getActivity(),
                                        getLanguageString(UALanguage.UALang.clientcard_qr_alert_nocamera_text),
                                        Toast.LENGTH_LONG);
                        toast.show();

                        UALogger.logException(TAG, anfe);

                        ServerLog.send(getActivity(),
                                "UAFragClientcard",
                                "imageAdderHandler()",
                                "User could not capture image for client card because their device does not support capturing. Exception: " + anfe.getMessage(),
                                "warning");
                    }
                }
                if (pos == 1) {
                    // Opens a picker over the images in external media storage; the result returns
                    // with REQUEST_CODE_GALLERY.
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(i, REQUEST_CODE_GALLERY);

                }
            }
        }).show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a single toast. For example,
     * an empty first name together with a bad email shows only the first-name message. Only when
     * all fields and a photo are present is the email tested.
     */
    private boolean validCredentials() {
        boolean validCredentials = false;

        String firstname = getFirstName().toString().trim();
        String lastname = getLastName().toString().trim();
        String email = getEmail().toString().trim();

        if (firstname.isEmpty()) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_name_text), Toast.LENGTH_SHORT).show();
        } else if (lastname.isEmpty()) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_surname_text), Toast.LENGTH_SHORT).show();
        } else if (email.isEmpty()) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_email_text), Toast.LENGTH_SHORT).show();
        } else if (photo == null) {
            Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_inputmissing_image_text), Toast.LENGTH_SHORT).show();
        } else {
            Pattern EMAIL_ADDRESS_PATTERN = Patterns.EMAIL_ADDRESS;
            Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(email);
            final boolean emailCheck = matcher.find();
            if (emailCheck) {
                validCredentials = true;

            } else {
                Toast.makeText(getActivity(), getLanguageString(UALanguage.UALang.clientcard_alert_email_invalid), Toast.LENGTH_SHORT).show();
            }
        }

        return validCredentials;
    }

    /**
     * Exposes the inherited setUnitTitle under the name setTitle.
     */
    protected void setTitle(String title) {
        setUnitTitle(title);
    }

    /**
     * These getters return the live field contents, and callers convert them with toString before
     * trimming.
     */
    private CharSequence getFirstName() {
        return fNameET.getText();
    }

    private CharSequence getLastName() {
        return lNameET.getText();
    }

    private CharSequence getEmail() {
        return emailET.getText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /* Resolve the file path of the taken or picked image. Picked images that point to a web URL
         * are rejected with an alert.
         */

        if (requestCode == REQUEST_CODE_CAMERA) {

            // The camera result is resolved through the Uri in the returned intent, and its file
            // path is read from the DATA column. A camera that returns no Uri leaves photo unset.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Asks the content provider for the DATA column, which holds the image's file
                // path.
                Cursor cursor = getActivity().getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                // A provider that returns no cursor falls back to the Uri itself, which only a
                // file Uri can satisfy.
                if (cursor == null) {
                    takeFileUri(selectedImage);
                    return;
                }
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // The photo is set from the path in the first row, and the button then shows the
                // selected state.
                photo = cursor.getString(columnIndex);

                setImageSelected();
                cursor.close();
            }
        } else {
            if (requestCode == REQUEST_CODE_GALLERY) {
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled pick or a missing intent leaves photo as it was.
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getActivity().getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);
                        if (cursor == null) {
                            takeFileUri(selectedImage);
                            return;
                        }
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // A missing DATA column gives index -1, which yields a null path; the next
                        // step refuses it.
                        String path = columnIndex < 0 ? null : cursor.getString(columnIndex);

                        // A picked image with no file path (e.g. a cloud photo) or whose path
                        // matches a web URL is refused with a dialog. It is not stored in photo.
                        boolean webURL = path == null || Patterns.WEB_URL.matcher(path).matches();
                        if (webURL) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(
                                    getLanguageString(UALanguage.UALang.clientcard_alert_only_loc_img_title))
                                    .setMessage(
                                            getLanguageString(UALanguage.UALang.clientcard_alert_only_loc_img_text))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            getLanguageString(UALanguage.UALang.clientcard_alert_only_loc_img_btn),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    dialog.dismiss();
                                                }
                                            });


                            AlertDialog alert = builder.create();

                            alert.show();
                        } else {
                            // Only a real local path is accepted as the photo.
                            photo = path;
                            setImageSelected();
                        }
                        // The cursor is closed whether the image was accepted or refused.
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * A file: Uri has no provider behind it to query, so its own path is the photo. Any other Uri
     * without a cursor leaves photo unset.
     */
    private void takeFileUri(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            photo = uri.getPath();
            setImageSelected();
        }
    }

    private void setImageSelected() {
        // Changes the button icon to the ft_correct glyph and its label to the change-photo text,
        // but only once the button has been looked up.
        if (photoButton != null) {
            photoButton.setLeftIcon(getActivity().getResources().getString(R.string.ft_correct));
            photoButton.setText(getLanguageString(UALanguage.UALang.clientcard_photo_button_change));
        }
    }

    private void goToRegistered() {
        Fragment f = new UAFragClientcardRegistered();

        Bundle bundle = new Bundle();
        // The client card model is passed under the key "registerd", so the registered unit must
        // read it back with that exact key.
        bundle.putParcelable("registerd", clientCardModel);

        // Opens the registered unit through navigateWithNewPrimary rather than navigateTo, which
        // the form's buttons use.
        navigateWithNewPrimary(f, bundle);
    }

}
