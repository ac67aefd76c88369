/*
 * Parcelable list entry holding a title, a subtitle, coordinates, a list of image pairs and a list
 * of ListItemDetailModel entries. ListUnitAdapter shows its title, subtitle and first thumbnail,
 * and UAFragList passes it whole in a Bundle or Intent extras to the detail screen and the map.
 * writeToParcel writes the fields in a fixed order and the Parcel constructor reads them back in
 * that order. Both nested lists are written as typed lists of their own Parcelable types.
 */
package nl.obbetix.units.list;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UAImagePairWithTitle;

public class ListItemModel implements Parcelable{
	private String title,
	subtitle;
	private double latitude, longitude;
	/**
	 * Either list may be null if passed so to the constructor, but the count, position and
	 * image-with-title methods dereference them and so need non-null lists.
	 */
	private ArrayList<UAImagePair> image = null;
	private ArrayList<ListItemDetailModel> detail = null;
	public ListItemModel(String title, String subtitle, double latitude, double longitude, ArrayList<UAImagePair> image, ArrayList<ListItemDetailModel> detail) {
		this.title = title;
		this.subtitle = subtitle;
		this.latitude = latitude;
		this.longitude = longitude;
		this.image = image;
		this.detail = detail;
	}


	/**
	 * Mirrors writeToParcel: two strings, two doubles, then the image list and the detail list,
	 * each rebuilt with its element type's CREATOR.
	 */
	public ListItemModel(Parcel parcel) {
		title = parcel.readString();
		subtitle = parcel.readString();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		image = parcel.createTypedArrayList(UAImagePair.CREATOR);
		detail = parcel.createTypedArrayList(ListItemDetailModel.CREATOR);
	}

	public String getTitle() {
		return title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public ArrayList<UAImagePair> getImageList()
	{
		return image;
	}
	/**
	 * Builds a fresh list that pairs this item's title with each image's thumb and source, so
	 * three images give three entries sharing one title. The stored image list is left unchanged.
	 */
	public ArrayList<UAImagePairWithTitle> getImageListWithTitle() {
		ArrayList<UAImagePairWithTitle> imageListWithTitle = new ArrayList<>();
		for (UAImagePair aImage : this.image) {
			UAImagePairWithTitle uaImagePairWithTitle = new UAImagePairWithTitle(this.title, aImage.getThumb(),
					aImage.getSource());
			imageListWithTitle.add(uaImagePairWithTitle);
		}

		return imageListWithTitle;
	}
	public ArrayList<ListItemDetailModel> getDetailList()
	{
		return detail;
	}
	public int getImageObjCount() {
		return image.size();
	}
	public int getDetailObjCount() {
		return detail.size();
	}
	/**
	 * The position goes straight to ArrayList.get, so it must lie in 0 to getImageObjCount() - 1
	 * or an IndexOutOfBoundsException is thrown.
	 */
	public UAImagePair getImageModelByPosition(int position)
	{
		return image.get(position);
	}
	public ListItemDetailModel getDetailModelByPosition(int position)
	{
		return detail.get(position);
	}


	public static final Parcelable.Creator<ListItemModel> CREATOR = new Parcelable.Creator<ListItemModel>(){
		@Override
		public ListItemModel createFromParcel(Parcel parcel) {
			return new ListItemModel(parcel);
		}

		@Override
		public ListItemModel[] newArray(int size) {
			return new ListItemModel[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeTypedList(image);
		dest.writeTypedList(detail);
	}
}
