/*
 * Holds a thumbnail string and a source string that can be passed through a Parcel.
 */
package nl.obbetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UAImagePair implements Parcelable{
	private String source;
	private String thumb;
	/**
	 * The argument order is thumb first, then source.
	 */
	public UAImagePair(String thumb, String source) {
		this.thumb = thumb;
		this.source = source;
	}
	/**
	 * Reads thumb, then source, the same order writeToParcel writes them. Changing either side
	 * alone would swap the two values on the receiving end.
	 */
	public UAImagePair(Parcel parcel){
		this.thumb = parcel.readString();
		this.source = parcel.readString();
	}
	public String getThumb() {
		return thumb;
	}
	public String getSource() {
		return source;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int i) {
		out.writeString(this.thumb);
		out.writeString(this.source);
	}

	public static final Parcelable.Creator<UAImagePair> CREATOR = new Parcelable.Creator<UAImagePair>() {
		public UAImagePair createFromParcel(Parcel in) {
			return new UAImagePair(in);
		}

		public UAImagePair[] newArray(int size) {
			return new UAImagePair[size];
		}
	};
}
