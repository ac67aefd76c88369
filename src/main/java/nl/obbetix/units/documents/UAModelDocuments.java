/*
 * Reads the documents unit's JSON into gallery items for the grid. Folders come from
 * content.folders and loose documents from content.documents, while a folder's own documents come
 * from its documents array. Each call parses the JSON again. Parse errors are logged, and the
 * result keeps whatever was read before the error.
 */
package nl.obbetix.units.documents;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.media.GalleryViewable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelDocuments extends UnitItem {

    public static final String DOCUMENTS_TAG = "documents";
    public static final String CONTENT_TAG   = "content";

    private static final String TAG = "DocumentsModel.class";

    public UAModelDocuments(Context context, String json) {
        super(context, json);
    }

    public ArrayList<GalleryViewable> getDocumentObjects(String folderUid) {
        ArrayList<GalleryViewable> docs = new ArrayList<GalleryViewable>();

        // At the top level, folders come first, in HashMap order rather than JSON order, followed
        // by the loose documents.
        if(folderUid == null) {
            for(Map.Entry m:this.getFolders().entrySet()) {
                docs.add((ModelDocumentsFolder)m.getValue());
            }

            docs.addAll(this.getDocuments(null));
        } else {
            // A uid not in the map gives null, which getDocuments reads as the top level, so the
            // loose documents are returned.
            docs.addAll(this.getDocuments(this.getFolders().get(folderUid)));
        }

        return docs;
    }

    private ArrayList<ModelDocumentsItem> getDocuments(ModelDocumentsFolder folder) {
        ArrayList<ModelDocumentsItem> docList = new ArrayList<ModelDocumentsItem>();

        try {
            JSONArray jsonDocsArray;
            if(folder != null)
                jsonDocsArray = folder.getJsonFolderObject().getJSONArray(ModelDocumentsItem.DOCUMENTS_TAG);
            else
                jsonDocsArray = this.getJsonData().getJSONObject(UAModelDocuments.CONTENT_TAG).getJSONArray(UAModelDocuments.DOCUMENTS_TAG);

            // An entry that fails to parse ends the loop, so only the documents before it are
            // returned.
            for(int i=0;i<jsonDocsArray.length();i++) {
                JSONObject docObject = jsonDocsArray.getJSONObject(i);
                ModelDocumentsItem doc = new ModelDocumentsItem(docObject);
                docList.add(doc);
            }
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        } catch (Exception e) {
            UALogger.logException(TAG,e);
        }

        return docList;
    }

    private HashMap<String,ModelDocumentsFolder> getFolders() {
        HashMap<String,ModelDocumentsFolder> foldersMap = new HashMap<String,ModelDocumentsFolder>();

        try {
            JSONArray jsonFolderArray = this.getJsonData().getJSONObject(UAModelDocuments.CONTENT_TAG).getJSONArray(ModelDocumentsFolder.FOLDERS_TAG);

            for(int i=0;i<jsonFolderArray.length();i++) {
                JSONObject folderObject = jsonFolderArray.getJSONObject(i);
                // If a uid repeats, only the last folder with that uid is kept.
                String uid = folderObject.getString(ModelDocumentsFolder.FOLDERS_UID_TAG);

                ModelDocumentsFolder folder = new ModelDocumentsFolder(folderObject);
                foldersMap.put(uid,folder);
            }
        } catch (JSONException e) {
            UALogger.logException(TAG,e);
        } catch (Exception e) {
            UALogger.logException(TAG,e);
        }

        return foldersMap;
    }
}
