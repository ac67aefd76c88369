/*
 * Wraps one folder entry of the documents JSON as a gallery item. The constructor passes name and
 * description to the base class and keeps the uid for lookups. It also keeps the whole JSON
 * object, so the folder's documents array can be read later for the thumbnail and the folder's
 * contents.
 */
package nl.obbetix.units.documents;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.media.FolderItem;
import nl.obbetix.model.media.GalleryViewable;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelDocumentsFolder extends FolderItem implements GalleryViewable {
    public static final String FOLDERS_TAG             = "folders",
                               FOLDERS_NAME_TAG        = "name",
                               FOLDERS_UID_TAG         = "uid",
                               FOLDERS_DESCRIPTION_TAG = "description";
    private String uid;
    private JSONObject folderObject;
    private static final String TAG = ModelDocumentsFolder.class.getName();

    public ModelDocumentsFolder(JSONObject folderObject) throws JSONException {
        super(folderObject.getString(ModelDocumentsFolder.FOLDERS_NAME_TAG),folderObject.getString(ModelDocumentsFolder.FOLDERS_DESCRIPTION_TAG));

        this.uid = folderObject.getString(ModelDocumentsFolder.FOLDERS_UID_TAG);
        this.folderObject = folderObject;
    }

    public JSONObject getJsonFolderObject() {
        return this.folderObject;
    }

    public String getThumbUrl() {
        String url = new String();
        try {
            // Uses the thumbnail of the first document in the folder. A missing documents array,
            // or an empty one, throws; the error is logged and the result becomes null.
            url = this.folderObject.getJSONArray(ModelDocumentsItem.DOCUMENTS_TAG).getJSONObject(0).getString(ModelDocumentsItem.DOCUMENT_THMB_URL_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
            url = null;
        }

        return url;
    }

    public String getUid() {
        return this.uid;
    }
}
