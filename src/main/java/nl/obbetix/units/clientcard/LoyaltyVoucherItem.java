/*
 * Holds one voucher bought with client card credits and carries it as a Parcel between Android
 * components. The public constructor sets the fields and the getters only read them. writeToParcel
 * and the private Parcel constructor, reached through CREATOR, share one field order.
 */
package nl.obbetix.units.clientcard;

import android.os.Parcel;
import android.os.Parcelable;

/** A voucher bought with client card credits. The expiration is epoch seconds, -1 for none. */
public class LoyaltyVoucherItem implements Parcelable {

	private String uid;
	private String deal_uid;
	private String name;
	private String description;
	private String code;
	private String barcode;
	private int credits;
	private long expiration;

	public LoyaltyVoucherItem(String uid, String deal_uid, String name, String description, String code, String barcode, int credits, long expiration) {
		this.uid = uid;
		this.deal_uid = deal_uid;
		this.name = name;
		this.description = description;
		this.code = code;
		this.barcode = barcode;
		this.credits = credits;
		this.expiration = expiration;
	}

	/**
	 * Mirrors writeToParcel: six strings, then credits as an int, then expiration as a long. The
	 * two numbers come last here, unlike in DealItem, so the two classes' parcel code cannot be
	 * copied between them unchanged.
	 */
	private LoyaltyVoucherItem(Parcel in) {
		uid = in.readString();
		deal_uid = in.readString();
		name = in.readString();
		description = in.readString();
		code = in.readString();
		barcode = in.readString();
		// The int and long reads must keep the same order as the writes. Swapped, the credits
		// would be read from the expiration's bytes.
		credits = in.readInt();
		expiration = in.readLong();
	}

	public String getUid() {
		return uid;
	}

	public String getDeal_uid() {
		return deal_uid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCode() {
		return code;
	}

	public String getBarcode() {
		return barcode;
	}

	public int getCredits() {
		return credits;
	}

	public long getExpiration() {
		return expiration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(deal_uid);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(code);
		dest.writeString(barcode);
		dest.writeInt(credits);
		dest.writeLong(expiration);
	}

	/**
	 * The static CREATOR is what Android uses to rebuild LoyaltyVoucherItem objects from a Parcel.
	 */
	public static final Parcelable.Creator<LoyaltyVoucherItem> CREATOR = new Parcelable.Creator<LoyaltyVoucherItem>() {
		public LoyaltyVoucherItem createFromParcel(Parcel in) {
			return new LoyaltyVoucherItem(in);
		}

		public LoyaltyVoucherItem[] newArray(int size) {
			return new LoyaltyVoucherItem[size];
		}
	};
}
