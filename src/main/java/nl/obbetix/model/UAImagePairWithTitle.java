/*
 * Adds a title to a thumb/source pair and carries all three values through a Parcel.
 */
package nl.obbetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UAImagePairWithTitle extends UAImagePair implements Parcelable {
	private String title;
	
	public UAImagePairWithTitle(String title, String thumb, String source) {
		super(thumb, source);
		this.title = title;
	}

	/**
	 * The parent constructor reads thumb and source first, then the title is read. This matches
	 * writeToParcel, which writes the parent's fields before the title.
	 */
	public UAImagePairWithTitle(Parcel parcel) {
		super(parcel);
		this.title = parcel.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int i) {
		super.writeToParcel(out, i);
		out.writeString(this.title);
	}
	
	/**
	 * This class has its own CREATOR, so unparceling through it gives back a UAImagePairWithTitle
	 * with its title restored.
	 */
	public static final Parcelable.Creator<UAImagePairWithTitle> CREATOR = new Parcelable.Creator<UAImagePairWithTitle>() {
		public UAImagePairWithTitle createFromParcel(Parcel in) {
			return new UAImagePairWithTitle(in);
		}

		public UAImagePairWithTitle[] newArray(int size) {
			return new UAImagePairWithTitle[size];
		}
	};
	
	/**
	 * @return the title
	 */
	public String getTitle() {
		// A null title and an empty title both come back as "", so callers never get null.
		if(title != null && !title.isEmpty()){
			return title;
		} else {
			return "";
		}
	}
}
