/*
 * Keeps the signed-in user's profile details as separate entries in one private SharedPreferences
 * file, with one shared instance per process. Callers get that instance through getInstance. Each
 * setter then writes its key and commits at once, and each getter checks that the key exists
 * before reading it, so a missing value comes back as null or a type-specific fallback. Keys come
 * from the UserDetail enum, and override walks the same enum to wipe every stored detail. Text
 * setters refuse null or empty input and report it through ServerLog instead of storing it.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

import nl.obbetix.helpers.ServerLog;

import org.json.JSONObject;

public class UserModel {
	
	// log
	private static final String TAG = "UserModel.class";
	
	// model
	private static UserModel usrModel; 
	
	// context
	private Context 		context;
	
	// preferences
	private static final String SHARED_PREFERENCES="usermodel_spref";
	/**
	 * Opened only once, from the context of the first getInstance call; later calls replace the
	 * context but keep this handle.
	 */
	private SharedPreferences 	sPref;
	/**
	 * One editor is reused for every write, and each setter commits right after its put, so no
	 * change is left pending between calls.
	 */
	private SharedPreferences.Editor 	editor;
	
	//keys
	public static enum UserDetail {
		/**
		 * Maps each stored detail to its preference key. override removes every constant here,
		 * including keys such as ADDRESS that no setter in this class writes.
		 */
		FIRST_NAME("firstname"), 
		LAST_NAME("lastname"),
		BARCODE("barcode"),
		EMAIL("email"), 
		USER_UID("user_uid"),
		USER_ID("id"), 
		CREATED("created"), 
		UPDATED("updated"), 
		REMOVED("removed"), 
		CLIENT_CODE("clientcode"), 
		USER_IMAGE("image"), 
		USER_THUMB("thumb"), 
		ACTIVATED("activated"), 
		PHONE("phone"), 
		PREPOSITION("preposition"), 
		ADDRESS("address"),
		STREET("street"),
		HOUSENUMBER("housenumber"),
		CITY("city"), 
		POSTALCODE("postalcode"), 
		CREDITS("credits"),
		COUNTRY("country");
		
		String key;
		UserDetail(String key){
			this.key = key;
		}
		public String key(){
			return key;
		}
	}
	
	// private ctor
	private UserModel(Context context) {
		// The context has to be set first, because setSharedPreferences reads it to open the file.
		this.setContext(context);
		this.setSharedPreferences();
	}
	
	// public instantiator
	public static UserModel getInstance(Context context){
		// singleton
		if(usrModel == null){
			// create new object
		   usrModel = new UserModel(context);
		}
		else{
			// set context and preferences
			usrModel.setContext(context);
			// Only the context really changes here; the preferences are not reopened, because
			// sPref is already non-null after construction.
			usrModel.setSharedPreferences();
		}
		
		return usrModel;
	}
	
	private void setContext(Context context)
	{
		this.context=context;
	}
	
	/**
	 * The null check makes this a one-time open: only the call from the constructor fetches the
	 * file and its editor.
	 */
	private void setSharedPreferences() 
	{
		// private shared preferences
		if(this.sPref == null)
		{
			// MODE_PRIVATE limits the file to this app; every UserDetail value sits in it as a
			// flat string, int or boolean entry.
			this.sPref = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
			this.editor = sPref.edit();
		}
	}
	
	// removes all stored user details
	public void override(){
		// Removing each enum key, rather than clearing the file, leaves any other keys in this
		// file untouched; commit writes the removals synchronously.
		for(UserDetail ud: UserDetail.values()){
			this.editor.remove(ud.key());
		}
		editor.commit();
	}
	
	public String getUserUid(){
		// A missing key gives null, so callers can tell "never set" apart from any stored value;
		// the text getters below follow the same contains-then-read pattern.
		return this.sPref.contains(UserDetail.USER_UID.key()) ? this.sPref.getString(UserDetail.USER_UID.key(), "") : null;
	}
	
	public void setUserUid(String userUid)
	{
		if(userUid != null && !userUid.isEmpty()){
			this.editor.putString(UserDetail.USER_UID.key(), userUid);
			this.editor.commit();
		}
		else{
			// Invalid input only triggers a server log; the stored value is left as it was, so
			// passing an empty UID never erases a previous one.
			ServerLog.send(context, TAG, "setUserUid(String userUid)", "Received a null or empty user UID", "error");
		}
	}
	
	public String getFirstname(){
		return this.sPref.contains(UserDetail.FIRST_NAME.key()) ? this.sPref.getString(UserDetail.FIRST_NAME.key(), "-") : null;
	}

	public void setFirstname(String firstname)
	{
		if(firstname != null && !firstname.isEmpty()){
			this.editor.putString(UserDetail.FIRST_NAME.key(), firstname);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user firstname", "error");
		}
	}
	
	public String getLastname(){
		return this.sPref.contains(UserDetail.LAST_NAME.key()) ? this.sPref.getString(UserDetail.LAST_NAME.key(), "-") : null;
	}
	
	public void setLastname(String lastname)
	{
		if(lastname != null && !lastname.isEmpty()){
			this.editor.putString(UserDetail.LAST_NAME.key(), lastname);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user lastname", "error");
		}
	}
	
	public String getEmail(){
		return this.sPref.contains(UserDetail.EMAIL.key()) ? this.sPref.getString(UserDetail.EMAIL.key(), "-") : null;
	}

	
	public void setEmail(String email)
	{
		if(email != null && !email.isEmpty()){
			this.editor.putString(UserDetail.EMAIL.key(), email);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user email", "error");
		}
	}
	
	public String getClientcode(){
		return this.sPref.contains(UserDetail.CLIENT_CODE.key()) ? this.sPref.getString(UserDetail.CLIENT_CODE.key(), "-") : null;
	}

	
	public void setClientcode(String code)
	{
		if(code != null && !code.isEmpty()){
			this.editor.putString(UserDetail.CLIENT_CODE.key(), code);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getUserImage(){
		return this.sPref.contains(UserDetail.USER_IMAGE.key()) ? this.sPref.getString(UserDetail.USER_IMAGE.key(), "") : null;
	}

	
	public void setUserImage(String photoPath)
	{
		if(photoPath != null && !photoPath.isEmpty()){
			this.editor.putString(UserDetail.USER_IMAGE.key(), photoPath);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setUserImage(String photoPath)", "Received a null or empty user photo path", "error");
		}
	}
	
	public String getUserThumb(){
		return this.sPref.contains(UserDetail.USER_THUMB.key()) ? this.sPref.getString(UserDetail.USER_THUMB.key(), "") : null;
	}

	
	public void setUserThumb(String thumb)
	{
		if(thumb != null && !thumb.isEmpty()){
			this.editor.putString(UserDetail.USER_THUMB.key(), thumb);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setUserThumb(String thumb)", "Received a null or empty user thumb path", "error");
		}
	}
	
	public String getPhone(){
		// Unlike the other text getters, a missing phone gives an empty string rather than null,
		// so callers never receive null here.
		return this.sPref.contains(UserDetail.PHONE.key()) ? this.sPref.getString(UserDetail.PHONE.key(), "") : "";
	}

	
	public void setTelephone(String telephone)
	{
		// Besides null and empty, the literal text "null" is refused, which is how JSONObject.NULL
		// prints as a string. For a String argument, JSONObject.NULL.equals only matches a null
		// reference.
		if(telephone != null && !telephone.isEmpty() && !telephone.equals("null") && !JSONObject.NULL.equals(telephone)){
			this.editor.putString(UserDetail.PHONE.key(), telephone);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getStreet(){
		return this.sPref.contains(UserDetail.STREET.key()) ? this.sPref.getString(UserDetail.STREET.key(), "") : null;
	}
	
	public void setStreet(String street)
	{
		if(street != null && !street.isEmpty()){
			this.editor.putString(UserDetail.STREET.key(), street);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getCity(){
		return this.sPref.contains(UserDetail.CITY.key()) ? this.sPref.getString(UserDetail.CITY.key(), "") : null;
	}
	
	public void setCity(String city)
	{
		if(city != null && !city.isEmpty()){
			this.editor.putString(UserDetail.CITY.key(), city);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getPostalcode(){
		return this.sPref.contains(UserDetail.POSTALCODE.key()) ? this.sPref.getString(UserDetail.POSTALCODE.key(), "") : null;
	}
	
	public String getHousenumber(){
		return this.sPref.contains(UserDetail.HOUSENUMBER.key()) ? this.sPref.getString(UserDetail.HOUSENUMBER.key(), "") : null;
	}

	public void setPostalcode(String postalcode)
	{
		if(postalcode != null && !postalcode.isEmpty()){
			this.editor.putString(UserDetail.POSTALCODE.key(), postalcode);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getCountry(){
		return this.sPref.contains(UserDetail.COUNTRY.key()) ? this.sPref.getString(UserDetail.COUNTRY.key(), "") : null;
	}
	
	public void setCountry(String country)
	{
		if(country != null && !country.isEmpty()){
			this.editor.putString(UserDetail.COUNTRY.key(), country);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getPreposition(){
		return this.sPref.contains(UserDetail.PREPOSITION.key()) ? this.sPref.getString(UserDetail.PREPOSITION.key(), "") : null;
	}
	
	public void setPreposition(String preposition)
	{
		if(preposition != null && !preposition.isEmpty()){
			this.editor.putString(UserDetail.PREPOSITION.key(), preposition);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setClientcode(String code)", "Received a null or empty user client-code", "error");
		}
	}
	
	public String getBarcode(){
		return this.sPref.contains(UserDetail.BARCODE.key()) ? this.sPref.getString(UserDetail.BARCODE.key(), "") : null;
	}
	
	public void setBarcode(String barcodePath){
		if(barcodePath != null && !barcodePath.isEmpty()){
			this.editor.putString(UserDetail.BARCODE.key(), barcodePath);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setBarcode(String barcodePath)", "Received a null or empty user barcode path", "error");
		}
	}
	
	public String getUserId(){
		return this.sPref.contains(UserDetail.USER_ID.key()) ? this.sPref.getString(UserDetail.USER_ID.key(), "") : null;
	}
	
	public void setUserId(String userId){
		if(userId != null && !userId.isEmpty()){
			this.editor.putString(UserDetail.USER_ID.key(), userId);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setUserId(String userId)", "Received a null or empty user ID", "error");
		}
	}
	
	public String getCreated(){
		return this.sPref.contains(UserDetail.CREATED.key()) ? this.sPref.getString(UserDetail.CREATED.key(), "") : null;
	}
	
	public void setCreated(String created){
		if(created != null && !created.isEmpty()){
			this.editor.putString(UserDetail.CREATED.key(), created);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setCreated(String created)", "Received a null or empty created timestamp", "error");
		}
	}
	
	public String getUpdated(){
		return this.sPref.contains(UserDetail.UPDATED.key()) ? this.sPref.getString(UserDetail.UPDATED.key(), "") : null;
	}
	
	public void setUpdated(String updated){
		if(updated != null && !updated.isEmpty()){
			this.editor.putString(UserDetail.UPDATED.key(), updated);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setUpdated(String updated)", "Received a null or empty updated timestamp", "error");
		}
	}
	
	public String getRemoved(){
		return this.sPref.contains(UserDetail.REMOVED.key()) ? this.sPref.getString(UserDetail.REMOVED.key(), "") : null;
	}
	
	public void setRemoved(String removed){
		if(removed != null && !removed.isEmpty()){
			this.editor.putString(UserDetail.REMOVED.key(), removed);
			this.editor.commit();
		}
		else{
			ServerLog.send(context, TAG, "setRemoved(String removed)", "Received a null or empty removed timestamp", "error");
		}
	}
	
	public int getCredits(){
		// -1 stands for an unset balance. A stored value is returned as is, so a stored -1 reads
		// the same as no value at all.
		return this.sPref.contains(UserDetail.CREDITS.key()) ? this.sPref.getInt(UserDetail.CREDITS.key(), -1) : -1;
	}
	
	public void setCredits(int credits){
		// Any int is accepted, including zero and negatives; unlike the text setters, nothing is
		// checked or logged.
		this.editor.putInt(UserDetail.CREDITS.key(), credits);
		this.editor.commit();
	}

	public void setActivated(boolean activation) {
		this.editor.putBoolean(UserDetail.ACTIVATED.key(), activation);
		this.editor.commit();
	}
	
	public boolean getActivated(){
		// An unset flag reads as false, the same as an explicitly stored false.
		return this.sPref.contains(UserDetail.ACTIVATED.key()) ? this.sPref.getBoolean(UserDetail.ACTIVATED.key(), false) : false;
	}
	
}
