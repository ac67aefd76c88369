/*
 * Holds one document from the documents JSON. The constructor hands name, description, uid,
 * source, thumbnail and view count to the base media item and keeps the raw object. The embed
 * source, mime type and extension are read from that object on demand, and each gives null when
 * its key is missing. The item is Parcelable so it can travel in a Bundle, with the whole JSON
 * written as a string after the base fields.
 */
package nl.obbetix.units.documents;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.media.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelDocumentsItem extends MediaItem implements Parcelable {
    public static final String DOCUMENTS_TAG                = "documents",
                               DOCUMENT_NAME_TAG            = "name",
                               DOCUMENT_UID_TAG             = "uid",
                               DOCUMENT_DESCRIPTION_TAG     = "description",
                               DOCUMENT_MIME_TYPE_TAG       = "mime",
                               DOCUMENT_SRC_TAG             = "source",
                               DOCUMENT_EXTENSION           = "extension",
                               DOCUMENT_VIEWS_COUNT         = "views",
                               DOCUMENT_SRC_EMBED_TAG       = "embed",
                               DOCUMENT_THMB_URL_TAG           = "thumb";
    private JSONObject json;
    private static final String TAG = ModelDocumentsItem.class.getName();

    public ModelDocumentsItem(JSONObject documentObject) throws JSONException {
        // If any of these six keys is missing, or views is not an int, the constructor throws, so
        // no item is built from incomplete JSON.
        super(documentObject.getString(ModelDocumentsItem.DOCUMENT_NAME_TAG),
              documentObject.getString(ModelDocumentsItem.DOCUMENT_DESCRIPTION_TAG),
              documentObject.getString(ModelDocumentsItem.DOCUMENT_UID_TAG),
              documentObject.getString(ModelDocumentsItem.DOCUMENT_SRC_TAG),
              documentObject.getString(ModelDocumentsItem.DOCUMENT_THMB_URL_TAG),
              documentObject.getInt(ModelDocumentsItem.DOCUMENT_VIEWS_COUNT));
        this.json = documentObject;
    }

    protected String getEmbeddedSource() {
        String src = null;
        try {
            src = json.getString(ModelDocumentsItem.DOCUMENT_SRC_EMBED_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        }

        return src;
    }
    
    protected String getMime() {
        String mime = null;
        try {
            mime = json.getString(ModelDocumentsItem.DOCUMENT_MIME_TYPE_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        }

        return mime;
    }

    protected String getExtension() {
        String ext = null;
        try {
            // The stored extension has no dot, so "pdf" becomes ".pdf". A missing key gives null,
            // not a bare dot.
            ext = "."+json.getString(ModelDocumentsItem.DOCUMENT_EXTENSION);
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        }

        return ext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private Parcel constructor
        // exactly, because a Parcel is read back by position.
        dest.writeString(getName());
        dest.writeString(getDescription());
        dest.writeString(getUid());
        dest.writeString(getSourceUrl());
        dest.writeString(getThumbUrl());
        dest.writeInt(getViewCount());
        dest.writeString(json.toString()) ;
    }

    private ModelDocumentsItem(Parcel parcel) {
        super(parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readString(),parcel.readInt());
        try {
            // The JSON string is the last value written. If it fails to parse, the error is logged
            // and json stays null.
            json = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        }
    }

    /**
     * Used by Bundle.getParcelable to rebuild items through the private Parcel constructor.
     */
    public static final Parcelable.Creator<ModelDocumentsItem> CREATOR = new Parcelable.Creator<ModelDocumentsItem>() {
        public ModelDocumentsItem createFromParcel(Parcel in) {
            return new ModelDocumentsItem(in);
        }
        public ModelDocumentsItem[] newArray(int size) {
            return new ModelDocumentsItem[size];
        }
    };
}
