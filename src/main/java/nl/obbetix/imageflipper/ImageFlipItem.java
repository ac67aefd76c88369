/*
 * Parcelable holder for one flipper image: a display name, a source that is a web URL or a file
 * path, and a thumbnail URL. writeToParcel writes name, source and thumb in that order. The
 * private Parcel constructor, reached through CREATOR, reads them back in the same order, so both
 * must change together.
 */
package nl.obbetix.imageflipper;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageFlipItem implements Parcelable {
	private String source;
	private String thumb;
	private String name;
	
	public ImageFlipItem(String tempName, String tempSource){
		name = tempName;
		source = tempSource;
		// Without a thumbnail the field is the empty string rather than null.
		thumb = "";
	}
	
	public ImageFlipItem(String tempName, String tempSource, String tempThumb){
		name = tempName;
		source = tempSource;
		thumb = tempThumb;
	}

	public String getName(){
		return name;
	}
	
	public String getSourceUrl(){
		return source;
	}
	
	public String getThumbUrl(){
		return thumb;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(source);
		dest.writeString(thumb);
		
	}
	
	private ImageFlipItem(Parcel in){
		name = in.readString();
		source = in.readString();
		thumb = in.readString();
	}
	
	public static final Parcelable.Creator<ImageFlipItem> CREATOR = new Parcelable.Creator<ImageFlipItem>() {
        public ImageFlipItem createFromParcel(Parcel in) {
            return new ImageFlipItem(in);
        }

        public ImageFlipItem[] newArray(int size) {
            return new ImageFlipItem[size];
        }
    };
}
