/*
 * One gallery image, built from an entry of a JSON images array, from plain values, or from a
 * Parcel so that lists of images can be passed between components.
 */
package nl.obbetix.units.images;

import android.os.Parcel;
import android.os.Parcelable;

import nl.obbetix.model.media.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelImageItem extends MediaItem implements Parcelable {
	public static final String IMAGES_TAG = "images";
	public static final String IMAGES_ID_TAG = "id";	
	public static final String IMAGES_NAME_TAG = "name";	
	public static final String IMAGES_SOURCE_TAG = "source";	
	public static final String IMAGES_THUMB_TAG = "thumb";	
	public static final String IMAGES_DESC_TAG = "description";
	public static final String IMAGES_UID_TAG = "uid";
	public static final String IMAGES_VIEWS_TAG = "views";
	
	public static final Parcelable.Creator<ModelImageItem> CREATOR = new Parcelable.Creator<ModelImageItem>() {
        @Override
		public ModelImageItem createFromParcel(Parcel parcel) {
			return new ModelImageItem(parcel);
		}

		@Override
		public ModelImageItem[] newArray(int size) {
			return new ModelImageItem[size];
		}
	};
	/**
	 * Description and uid are left empty, and the view count is 0.
	 */
	public ModelImageItem(String name,String thumbUrl,String sourceUrl){
		super(name,"","",sourceUrl,thumbUrl,0);
	}
	/**
	 * Each absent or JSON-null field becomes an empty string or 0 instead of throwing; a
	 * JSONException is still possible when a value has the wrong type, such as views given as
	 * "abc".
	 */
	public ModelImageItem(JSONObject jsonData) throws JSONException{
		super(!jsonData.isNull(IMAGES_NAME_TAG) ? jsonData.getString(IMAGES_NAME_TAG) : "",
				!jsonData.isNull(IMAGES_DESC_TAG) ? jsonData.getString(IMAGES_DESC_TAG) : "",
				!jsonData.isNull(IMAGES_UID_TAG) ? jsonData.getString(IMAGES_UID_TAG) :  "",
				!jsonData.isNull(IMAGES_SOURCE_TAG) ? jsonData.getString(IMAGES_SOURCE_TAG) : "",
				!jsonData.isNull(IMAGES_THUMB_TAG) ? jsonData.getString(IMAGES_THUMB_TAG) : "",
				!jsonData.isNull(IMAGES_VIEWS_TAG) ? jsonData.getInt(IMAGES_VIEWS_TAG) : 0);
	}
	/**
	 * Reads the fields in the exact order writeToParcel writes them: name, description, uid,
	 * source, thumb, then view count. Changing only one side shifts every later field.
	 */
	public ModelImageItem(Parcel parcel) {		
		super(parcel.readString(),
			  parcel.readString(),
			  parcel.readString(),
			  parcel.readString(),
			  parcel.readString(),
			  parcel.readInt());
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(uid);
		dest.writeString(sourceUrl);
		dest.writeString(thumbUrl);
		dest.writeInt(viewCount);
	}
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
