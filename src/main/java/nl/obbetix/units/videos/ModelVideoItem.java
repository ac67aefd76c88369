/*
 * Parses one video entry into a MediaItem. It reads the name, description, uid, source, thumb and
 * view count for the parent class, and keeps the "type" and "local" values here. UAModelVideos
 * builds these items, and UAFragVideos reads them and passes the local flag to the player.
 */
package nl.obbetix.units.videos;

import nl.obbetix.model.media.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class which can create Video item objects for the videos unit
 *
 */
public class ModelVideoItem extends MediaItem  {

    public static final String VIDEOS_TAG = "videos";
    public static final String VIDEOS_TYPE_TAG = "type";
    public static final String VIDEOS_LOCAL_TAG = "local";
    public static final String VIDEOS_THMB_URL_TAG = "thumb";
    public static final String VIDEOS_SRC_TAG = "source";
    public static final String VIDEOS_REFERENCE_TAG = "reference";
    public static final String VIDEOS_NAME_TAG = "name";
    public static final String VIDEOS_DESCRIPTION_TAG = "description";
    public static final String VIDEOS_VIEWS_COUNT = "views";
    public static final String VIDEOS_UID_TAG = "uid";

    private boolean isLocal;
    private String type;

    /**
     * Every key read here is required: a missing key, a non-integer "views" or a non-boolean
     * "local" throws JSONException, which UAModelVideos catches and logs.
     */
    public ModelVideoItem(JSONObject videoObject) throws JSONException {
        super(videoObject.getString(VIDEOS_NAME_TAG),
                videoObject.getString(VIDEOS_DESCRIPTION_TAG),
                videoObject.getString(VIDEOS_UID_TAG),
                videoObject.getString(VIDEOS_SRC_TAG),
                videoObject.getString(VIDEOS_THMB_URL_TAG),
                videoObject.getInt(VIDEOS_VIEWS_COUNT)
        );
        this.type = videoObject.getString(VIDEOS_TYPE_TAG);
        this.isLocal = videoObject.getBoolean(VIDEOS_LOCAL_TAG);
    }

    protected String getType() {
        return type;
    }

    /**
     * Package-visible so UAFragVideos can pass it to the player as the "isLocal" extra.
     */
    protected boolean isLocal() {
        return isLocal;
    }
}
