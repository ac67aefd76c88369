/*
 * Immutable, parcelable holder for one label/value/role entry with two flags, action and visible,
 * carried inside a ListItemModel. Both constructors set every field, and the getters only read
 * them afterwards.
 */
package nl.obbetix.units.list;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemDetailModel implements Parcelable {
	private String label;
	private String value;
	private String role;
	private boolean action = false;
	private boolean visible = false;

	public ListItemDetailModel(String label, String value, String role, boolean action, boolean visible) {
		this.label = label;
		this.value = value;
		this.role = role;
		this.action = action;
		this.visible = visible;
	}

	
	/**
	 * Reads back what writeToParcel wrote, in the same order: three strings, then the action byte,
	 * then the visible byte. Reordering either side shifts every later field.
	 */
	public ListItemDetailModel(Parcel parcel) {
		label = parcel.readString();
		value = parcel.readString();
		role = parcel.readString();
		// writeToParcel stores the flags inverted (0 = true)
		action = parcel.readByte() == 0;
		visible = parcel.readByte() == 0;
	}

	public String getLabel() {
		return label;
	}
	public String getValue() {
		return value;
	}
	public String getRole() {
		return role;
	}
	public boolean isAction(){
		return action;
	}
	public boolean isVisible() {
		return visible;
	}


	public static final Parcelable.Creator<ListItemDetailModel> CREATOR = new Parcelable.Creator<ListItemDetailModel>() {

		@Override
		public ListItemDetailModel createFromParcel(Parcel parcel) {
			return new ListItemDetailModel(parcel);
		}

		@Override
		public ListItemDetailModel[] newArray(int size) {
			return new ListItemDetailModel[size];
		}
	};
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(value);
		dest.writeString(role);
		// True becomes byte 0 and false becomes 1, so action=true with visible=false writes 0 then
		// 1. The Parcel constructor decodes with "== 0", so both sides must change together.
		dest.writeByte((byte) (action ? 0 : 1));
		dest.writeByte((byte) (visible ? 0 : 1));
	}
}
