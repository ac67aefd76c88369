/*
 * Holds one purchased deal voucher, with its code, barcode, price and two image addresses, and
 * carries it as a Parcel between Android components. Fields are set once by the public constructor
 * and only read afterwards. writeToParcel writes them in a fixed order, and CREATOR hands the
 * Parcel to the private constructor, which reads them back in that same order.
 */
package nl.obbetix.units.clientcard;

import android.os.Parcel;
import android.os.Parcelable;

/** A purchased deal voucher of the home unit. A price below 0 means none. */
public class DealVoucherItem implements Parcelable {

	private String uid;
	private String code;
	private String deal_uid;
	private String home_uid;
	private String name;
	private String description;
	private double price;
	private String barcode;
	private String imageSource;
	private String imageThumb;

	public DealVoucherItem(String uid, String code, String deal_uid, String home_uid, String name, String description, double price, String barcode, String imageSource, String imageThumb) {
		this.uid = uid;
		this.code = code;
		this.deal_uid = deal_uid;
		this.home_uid = home_uid;
		this.name = name;
		this.description = description;
		this.price = price;
		this.barcode = barcode;
		this.imageSource = imageSource;
		this.imageThumb = imageThumb;
	}

	/**
	 * The read order must mirror writeToParcel exactly: uid, code, deal_uid, home_uid, name,
	 * description, price, barcode, imageSource, imageThumb. A field added to only one side shifts
	 * every field after it.
	 */
	private DealVoucherItem(Parcel in) {
		uid = in.readString();
		code = in.readString();
		deal_uid = in.readString();
		home_uid = in.readString();
		name = in.readString();
		description = in.readString();
		// price is the only non-string field here, so this readDouble has to stay paired with the
		// writeDouble in writeToParcel. Any other read type at this position would misread the
		// value that the negative means-none rule depends on.
		price = in.readDouble();
		barcode = in.readString();
		imageSource = in.readString();
		imageThumb = in.readString();
	}

	public String getUid() {
		return uid;
	}

	public String getCode() {
		return code;
	}

	public String getDeal_uid() {
		return deal_uid;
	}

	public String getHome_uid() {
		return home_uid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public double getPrice() {
		return price;
	}

	public String getBarcode() {
		return barcode;
	}

	public String getImageSource() {
		return imageSource;
	}

	public String getImageThumb() {
		return imageThumb;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(code);
		dest.writeString(deal_uid);
		dest.writeString(home_uid);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeDouble(price);
		dest.writeString(barcode);
		dest.writeString(imageSource);
		dest.writeString(imageThumb);
	}

	/**
	 * Android looks up this static CREATOR by name when it unparcels a DealVoucherItem, for
	 * example from an Intent extra.
	 */
	public static final Parcelable.Creator<DealVoucherItem> CREATOR = new Parcelable.Creator<DealVoucherItem>() {
		public DealVoucherItem createFromParcel(Parcel in) {
			return new DealVoucherItem(in);
		}

		public DealVoucherItem[] newArray(int size) {
			return new DealVoucherItem[size];
		}
	};
}
