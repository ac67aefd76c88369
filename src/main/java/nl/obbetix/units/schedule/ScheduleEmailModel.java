/*
 * Holds the user's appointment choices as the flow moves between fragments, and travels between
 * them as a Parcelable under "schedule_email". writeToParcel and the Parcel constructor must read
 * and write the same fields in the same order. selectedDate is not written, so a rebuilt copy
 * keeps only the day, month and year ints.
 */
package nl.obbetix.units.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleEmailModel implements Parcelable{
    public static final String PARCELABLE_TAG = "schedule_email";


	private Calendar selectedDate;
	private int day,month,year;
	private String branch,branchEmail,uid,senderEmail, typeUid;
	private ArrayList<String> optionsList;


	public ScheduleEmailModel(){
		optionsList = new ArrayList<String>();
	}

	private ScheduleEmailModel(Parcel in){
		branch = in.readString();
		uid = in.readString();
		branchEmail = in.readString();
		senderEmail = in.readString();
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		typeUid = in.readString();
		optionsList = new ArrayList<String>();
        // The options are read back as an Object array and cast one by one, matching the
        // writeArray call in writeToParcel.
        Object[] opts = in.readArray(null);
        for(Object option : opts){
            optionsList.add((String) option);
        }
	}


	public void setLocation(ModBranchLocation location, String branchName){
		branch = branchName;
		uid = location.getUid();
		branchEmail = location.getEmail();
	}

	public String getLocationName(){
		return branch;
	}

	public void setAppointmantDate(Calendar calendar){
		// The clone keeps the stored date fixed when the caller's calendar moves later. month
		// stays zero-based, as in Calendar, so March is stored as 2.
		selectedDate = (Calendar) calendar.clone();
		day = selectedDate.get(Calendar.DATE);
		month = selectedDate.get(Calendar.MONTH);
		year = selectedDate.get(Calendar.YEAR);
	}

	public int getSelectedDay(){
		return day;
	}

	public void setAppointmentTypeUid(String typeUid){
		this.typeUid = typeUid;
	}

	public String getSelectedType(){
		return typeUid;
	}

	public void addAppointmentOption(String optionUid){
		optionsList.add(optionUid);
	}

	public void removeAppointmentOption(String optionUid){
		// remove(Object) drops only the first equal uid. addAppointmentOption does not check for
		// duplicates, so a uid added twice leaves one copy.
		optionsList.remove(optionUid);
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(branch);
		dest.writeString(uid);
		dest.writeString(branchEmail);
		dest.writeString(senderEmail);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		dest.writeString(typeUid);
		dest.writeArray(optionsList.toArray());
	}

	/**
	 * Android rebuilds the model through this CREATOR when it is read from a Bundle or Parcel.
	 */
	public static final Parcelable.Creator<ScheduleEmailModel> CREATOR



		= new Parcelable.Creator<ScheduleEmailModel>() {
		public ScheduleEmailModel createFromParcel(Parcel in) {
			return new ScheduleEmailModel(in);
		}

		public ScheduleEmailModel[] newArray(int size) {
			return new ScheduleEmailModel[size];
		}
	};




}
