/*
 * Holds a contact unit's JSON through UnitItem and reads its fields on demand. The contact,
 * newsletter and uid getters walk getJsonData(), the first two through its content object, while
 * the share checks ask the app-wide UAModel's feature flags. Each reader that can fail catches the
 * exception, logs it and returns a fallback: null for the contact list, an empty string for the
 * newsletter text and the uid, and false for the comment flag. The share checks return false when
 * the feature model or its share options are null. Callers check for these fallbacks instead of
 * catching exceptions.
 */
package nl.obbetix.units.contact;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.FeaturesModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelContact extends UnitItem {

    private static final String TAG = UAModelContact.class.getName();
    private static final String CONTENT = "content";
    private static final String CONTACTS = "contacts";
    private static final String NEWSLETTER = "newsletter";
    private static final String NEWSLETTER_TEXT_TAG = "text";
    private static final String NEWSLETTER_COM_ALLOWED = "comment";
    private static final String CONTACT_UID = "uid";

    /*
     * Model for contacts extends the UnitItem to store/provide page specific
     * attributes.
     */

    /**
     * Constructor of the contact model
     */
    @SuppressLint("DefaultLocale")
    public UAModelContact(Context context, String jsonString) {
        super(context, jsonString);
    }

    /**
     * Return the list of contact items
     */
    public List<ModelContactItem> getContacts() {

        try {
            // A missing content object or contacts array throws and is logged, so the method
            // returns null, just as it does for an empty array.
            JSONArray contacts = getJsonData().getJSONObject(CONTENT).getJSONArray(CONTACTS);
            if (contacts != null && contacts.length() > 0) {
                int cs = contacts.length();
                List<ModelContactItem> list = new ArrayList<ModelContactItem>();
                // Contact item list
                for (int i = 0; i < cs; i++) {
                    // An entry that is not a JSON object throws here, and the partly built list is
                    // dropped in favor of null.
                    JSONObject contactJsonObj = contacts.getJSONObject(i);
                    list.add(new ModelContactItem(contactJsonObj));
                }
                return list;
            }
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return null;
    }

    /**
     * Retrieves the text for the sign up newsletter
     */
    public String getNewsletterText() {

        String text = "";
        try {
            text = getJsonData().getJSONObject(CONTENT)
                    .getJSONObject(NEWSLETTER).getString(NEWSLETTER_TEXT_TAG);

            // A JSON null or the literal text "null" is turned into an empty string, so the
            // newsletter footer shows no text instead of the word.
            if(text == null || text == "null" || text.equals(null) || text.equals("null")) {
                text = "";
            }

        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return text;
    }

    /**
     * @return comment of the newsletter is allowed
     */
    public boolean getNewsletterCommentAllowed() {

        boolean comAllowed = false;
        try {
            // A missing newsletter object or comment key, or a value that is not a boolean, leaves
            // the default false, which hides the comment field and the location button.
            comAllowed = getJsonData().getJSONObject(CONTENT).getJSONObject(NEWSLETTER)
                    .getBoolean(NEWSLETTER_COM_ALLOWED);

        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return comAllowed;
    }

    /**
     * Whether or not application can be shared by e-mail
     */
    public boolean canShareByEmail() {

        UAModel uaModel = UAModel.getInstance(getContext());
        FeaturesModel featuresModel = uaModel.getFeaturesModel();
        // Share options come from the app-wide features model, not from this unit's JSON; without
        // them sharing is reported as off.
        if (featuresModel != null) {
            FeaturesModel.ShareOptions options = featuresModel.getShareOptions();
            if (options != null) {
                return options.canShareEmail();
            }
        }
        return false;
    }

    /**
     * Whether or not application can be shared by twitter
     */
    public boolean canShareByTwitter() {

        UAModel uaModel = UAModel.getInstance(getContext());
        FeaturesModel featuresModel = uaModel.getFeaturesModel();
        if (featuresModel != null) {
            FeaturesModel.ShareOptions options = featuresModel.getShareOptions();
            if (options != null) {
                return options.canShareTwitter();
            }
        }
        return false;
    }

    /**
     * Whether or not application can be shared by facebook
     */
    public boolean canShareByFacebook() {
        UAModel uaModel = UAModel.getInstance(getContext());
        FeaturesModel featuresModel = uaModel.getFeaturesModel();
        if (featuresModel != null) {
            FeaturesModel.ShareOptions options = featuresModel.getShareOptions();
            if (options != null) {
                return options.canShareFacebook();
            }
        }
        return false;
    }

    /**
     * @return the uid of this unit, or an empty string if it is missing
     */
    public String getUnitUid() {

        String contactUid = "";

        try {
            // The uid is read from the top level of the unit JSON, not from the content object. If
            // it is missing, the empty default is returned and sent to the server as is.
            contactUid = getJsonData().getString(CONTACT_UID);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return contactUid;
    }
}
