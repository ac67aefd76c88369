/*
 * Holds one deal of the client card, bought with credits, and carries it between Android
 * components as a Parcel. The public constructor sets every field and the getters only read them,
 * so an instance does not change after it is built. writeToParcel and the private Parcel
 * constructor, reached through CREATOR, write and read the fields in one fixed order.
 */
package nl.obbetix.units.clientcard;

import android.os.Parcel;
import android.os.Parcelable;

/** A deal of the client card, bought with credits. Times are epoch seconds, -1 for none. */
public class DealItem implements Parcelable {

	private String uid;
	private long start;
	private long end;
	private long expiration;
	private String name;
	private String description;
	private String instructions;
	private String disclaimer;
	private int credits;

	public DealItem(String uid, long start, long end, long expiration, String name, String description, String instructions, String disclaimer, int credits) {
		this.uid = uid;
		this.start = start;
		this.end = end;
		this.expiration = expiration;
		this.name = name;
		this.description = description;
		this.instructions = instructions;
		this.disclaimer = disclaimer;
		this.credits = credits;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: uid, the three longs start, end and
	 * expiration, four strings, then credits. Moving or adding a field on one side only would make
	 * every later read take another field's bytes.
	 */
	private DealItem(Parcel in) {
		uid = in.readString();
		start = in.readLong();
		end = in.readLong();
		expiration = in.readLong();
		name = in.readString();
		description = in.readString();
		instructions = in.readString();
		disclaimer = in.readString();
		credits = in.readInt();
	}

	public String getUid() {
		return uid;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long getExpiration() {
		return expiration;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getInstructions() {
		return instructions;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public int getCredits() {
		return credits;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeLong(start);
		dest.writeLong(end);
		dest.writeLong(expiration);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(instructions);
		dest.writeString(disclaimer);
		dest.writeInt(credits);
	}

	/**
	 * Android finds this static field by its name CREATOR to rebuild DealItem objects from a
	 * Parcel, and newArray builds typed arrays for lists of them.
	 */
	public static final Parcelable.Creator<DealItem> CREATOR = new Parcelable.Creator<DealItem>() {
		public DealItem createFromParcel(Parcel in) {
			return new DealItem(in);
		}

		public DealItem[] newArray(int size) {
			return new DealItem[size];
		}
	};
}
