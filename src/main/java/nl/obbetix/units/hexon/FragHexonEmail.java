/*
 * Contact form about one car: onCreateView reads the car from the "car" argument, prefills name,
 * surname and email from UserModel, sets localized hints, the header and the send button. On send,
 * four validators run in order; each copies its field text into a string field and, on failure,
 * shows an alert whose OK button refocuses that field. When all pass, the car details and the
 * entered values are packed into a JSON object and posted with ApiRequest. A Handler receives the
 * result, pops four back-stack entries and shows a centred toast whose text depends on msg.arg1.
 */
package nl.obbetix.units.hexon;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.obbetix.custom.UAButton;
import nl.obbetix.helpers.AlertDialogHelper;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FragHexonEmail extends Unit{
	
	/**
	 * Only delegates to the superclass.
	 */
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	}
	
	private EditText nameText;
	private EditText surnameText;
	private EditText telephoneText;
	private EditText emailText;
	private EditText commentText;
	
	private ModelHexonCar car;
	private UserModel user;
	private UALanguage language;
	
	/**
	 * Filled by the validators as they run; sendHexonEmail reads them into the JSON only after all
	 * four validators have passed.
	 */
	private String name;
	private String surname;
	private String telephone;
	private String email;
	
	/**
	 * Full class name, used as the log tag.
	 */
	private final static String TAG = FragHexonEmail.class.getName();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		
        // The car is the parcelable the detail screen's email button puts under "car".
        if (getArguments() != null){
        	car = getArguments().getParcelable("car");
        } else {
        	getFragmentManager().popBackStack();
        }

		// Load user model
		user = UserModel.getInstance(getActivity());
		// Get the language model to parse the catalog language keys
		language = UAModel.getInstance(getActivity()).getLanguage();
		
		rootView = inflater.inflate(R.layout.hexon_email_view, container, false);
	    rootView.setBackgroundColor(Color.WHITE);
	    
	    //Set hints
	    nameText = (EditText)rootView.findViewById(R.id.hexon_email_name);
	    nameText.setHint(this.getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_name));
	    // Name, surname and email are prefilled only when the user model has a value; telephone
	    // and comment always start empty.
	    if (user.getFirstname() != null){
	    	nameText.setText(user.getFirstname());
	    }
	    surnameText = (EditText)rootView.findViewById(R.id.hexon_email_surname);
	    surnameText.setHint(this.getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_surname));
	    if (user.getLastname() != null){
	    	surnameText.setText(user.getLastname());
	    }
	    telephoneText = (EditText)rootView.findViewById(R.id.hexon_email_telephone);
	    telephoneText.setHint(this.getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_phone));
	    emailText = (EditText)rootView.findViewById(R.id.hexon_email_emailaddress);
	    emailText.setHint(this.getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_email));
	    if (user.getEmail() != null){
	    	emailText.setText(user.getEmail());
	    }
	    commentText = (EditText)rootView.findViewById(R.id.hexon_email_text);
	    commentText.setHint(this.getLanguageString(UALanguage.UALang.catalog_hexon_contact_label_comment));
	    
	    
	    this.setSendButton();
	    this.setTextHeader();
        
		return rootView;
	}
	
	/**
	 * Makes and sets the text for the TextView with The passed car-name in it
	 */
	private void setTextHeader(){
		TextView header = (TextView)rootView.findViewById(R.id.hexon_email_header);
		// The localized title gets the car title as its placeholder; without a title the header is
		// made INVISIBLE, so it still takes up its layout space.
		if ( car.getTitle() != null){
			String head = this.language.getStringWithPlaceholder(UALanguage.UALang.catalog_hexon_contact_label_title,new String[]{car.getTitle()});
			header.setText(head);
			header.setTextColor(UAModel.getInstance(getActivity()).getColorSchemeModel().getHeaderBGColour());
		} else {
			header.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sets the submit button with its event listener
	 */
	private void setSendButton(){
		UAButton submitButt = (UAButton)rootView.findViewById(R.id.hexon_email_submit);
		submitButt.setText(this.getLanguageString(UALanguage.UALang.catalog_hexon_contact_send));
		submitButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendHexonEmail();
			}
		});
	}
	
	
	/**
	 * Sends an Email at the request to the server
	 */
	private void sendHexonEmail(){
		
		// The && chain stops at the first failing check, so at most one alert is shown per tap and
		// later fields are not read on that tap.
		if(this.nameIsValid() && this.surnameIsValid() && this.telephoneIsValid() && this.emailIsValid() ){
			
			// Handler for completion of message
			final FragmentManager fm = getFragmentManager();
			Handler hexonMailHandler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					String toastString;
					// change according the delivered option
					if (msg.arg1 == 1){
						toastString = getLanguageString(UALanguage.UALang.catalog_hexon_contact_send_succeeded);
					}else {
						toastString = getLanguageString(UALanguage.UALang.catalog_hexon_contact_send_failed);
					}													
											
					// Four entries are popped whether sending succeeded or failed.
					fm.popBackStack();
					fm.popBackStack();
					fm.popBackStack();
					fm.popBackStack();
					Toast confirmToast = Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG);
					confirmToast.setGravity(Gravity.CENTER, 0, 0);
		            confirmToast.show();
					// Returning false lets the Handler's own handleMessage also receive the
					// message.
					return false;
				}
			});
			
			// The comment field is never validated and may be sent empty.
			JSONObject obj = new JSONObject();
    		try {
    			obj.put("title", car.getTitle());
    			obj.put("kilometers", car.getKm());
    			obj.put("shop", car.getShop());
    			obj.put("brand", car.getBrand());
    			obj.put("model", car.getModel());
    			obj.put("price", car.getPrice());
    			obj.put("type", car.getType());
    			obj.put("firstname", name);
    			obj.put("lastname", surname);
    			obj.put("email", email);
    			obj.put("phone", telephone);
    			obj.put("comments", commentText.getText().toString());
    		} catch (JSONException e) {
    			// A JSONException is only logged; the request is still sent with whatever keys
    			// were put before it.
    			UALogger.logException(TAG, e);
    		}
    		// URL is the base API URL, then the Hexon email path, then the unit uid;
    		// hexonMailHandler gets the result message.
    		ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url) + getString(R.string.hexon_email_url) + UAModelHexon.getUnitUid(), getActivity(), obj, "basic", hexonMailHandler);
			
		}
		
	}
	
	
	/**
	 * Checks the first name of the input field 
	 * @return <code>true</code> is the name has at least one character. Otherwise <code>false</code>
	 */
	private boolean nameIsValid(){
		// Any character counts, so a single space passes this check.
		name = nameText.getText().toString();
		if(name.length() > 0){
			return true;
		}else{
			
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_name_missing_button_ok);
	        AlertDialogHelper dialog = new AlertDialogHelper();
	        String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_name_missing_text);
	        // Only the OK button is set; AlertDismisser focuses the empty field when it is tapped.
	        dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(nameText), null, null, null, null);
	        dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
	        
			return false;
		}
	}
	
	
	/**
	 * Checks the surName of the input field 
	 * @return <code>true</code> is the name has at least one character. Otherwise <code>false</code>
	 */
	private boolean surnameIsValid(){
		surname = surnameText.getText().toString();
		if(surname.length() > 0){
			return true;
		}else{
			
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_surname_missing_button_ok);
	        AlertDialogHelper dialog = new AlertDialogHelper();
	        String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_surname_missing_text);
	        dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(surnameText), null, null, null, null);
	        dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			return false;
			
		}
	}
	
	
	/**Checks the telephone field.
	 * 
	 * @return <code>true</code> is the telephone is filled in with one or more 
	 * 		characters. Otherwise <code>false</code>
	 */
	private boolean telephoneIsValid(){
		telephone = telephoneText.getText().toString();
		if(telephone.length() > 0){
			return true;
		}else{
			
			String okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_phone_missing_button_ok);
	        AlertDialogHelper dialog = new AlertDialogHelper();
	        String errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_phone_missing_text);
	        dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(telephoneText), null, null, null, null);
	        dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
			
			return false;
		}
	}
	
	
	/**Checks the email field.
	 * @return <code>true</code> is the email is filled in with 
	 * 		the correct format, otherwise <code>false</code>
	 */
	private boolean emailIsValid(){
		// Both failure branches assign the dialog and both texts, which are then shown once at the
		// end.
		AlertDialogHelper dialog;
		String okButtText;
		String errorMessage;
	        
		email = emailText.getText().toString();
		if(email.length() > 0){
			Pattern validEmailReg = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
			Matcher matcher = validEmailReg.matcher(email);
			if(matcher.find()){			
				return true;
			}else{
				
				okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_invalid_button_ok);
		        dialog = new AlertDialogHelper();
		        errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_invalid_text);			
			}
		}else{
			
			okButtText = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_missing_button_ok);
			dialog = new AlertDialogHelper();
			errorMessage = getLanguageString(UALanguage.UALang.catalog_hexon_contact_alert_email_missing_text);
		}
		
		dialog.setDialogButtons(errorMessage, okButtText, new AlertDismisser(emailText), null, null, null, null);
        dialog.show(getActivity().getSupportFragmentManager(), "DialogFragment");
        
		return false;
	}
	
	/**
	 * Used for alert dialog's onclick listener to focus the field.
	 */
	private class AlertDismisser implements DialogInterface.OnClickListener{
		EditText editText;
		
		public AlertDismisser(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			editText.requestFocus();
		}
	}
	
}
