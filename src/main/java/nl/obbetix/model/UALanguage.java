package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UALanguage.java
 * Holds the translated strings of the app, downloaded from the server and cached in a file.
 */
public class UALanguage {

	//logging tag
	private static final String TAG = UALanguage.class.getName();

	//the names of the data file
	private static final String LANG_DATA_FILE = "langugage_preferences_file.json";

	//the name of the shared preferences file
	private static final String LANG_PREF_FILE = "lang_prefs";

	//keys used in the server response and the preferences
	private static final String DICTIONARY_TAG = "dictionary";
	/**
	 * Used both as the request parameter name and as the preference key for the cached locale.
	 */
	private static final String LOCALE_TAG = "locale";
	/**
	 * Preference key for the stored dictionary timestamp. It is compared against oldstamp to
	 * decide whether to download again.
	 */
	private static final String TIMESTAMP_TAG = "timestamp";
	/**
	 * Preference key for the URL of the stored dictionary; the URL holds the app's uid.
	 */
	private static final String DICTIONARY_URL_TAG = "url";
	
	//debug flag, when set every string is replaced by its position
	private static String flag;

	/**
	 * The enum containing all possible strings in the the app
	 */
	public enum UALang {
		/**
		 * The constant name is the key looked up in the downloaded dictionary, so renaming a
		 * constant breaks its lookup. The number is only the debug position.
		 */
		demo_alert_noconnection_title(0),
		demo_alert_noconnection_text(0),
		demo_alert_noconnection_button_ok(0),
		clientcard_alert_only_loc_img_title(0),
		clientcard_alert_only_loc_img_text(0),
		clientcard_alert_only_loc_img_btn(0),
		demo_title(0),
		demo_text(0),
		demo_label_email(0),
		demo_label_appcode(0),
		demo_button_download(0),
		demo_label_loading(0),
		list_searchbar_search(0),
		general_location_alert_save_noaccess_title(0),
		general_location_alert_save_noaccess_text(0),
		catalog_order_no_items_label(0),
		clientcard_voucher_alert_nocredits(0),
		clientcard_voucher_alert_nocredits_button_ok(0),
		catalog_order_label_searchresults(0),
		catalog_order_remove_basket_alert_title(0),
		catalog_order_remove_basket_alert_text(0),
		catalog_order_remove_basket_alert_remove(0),
		catalog_order_label_homeaddress(0),
		catalog_order_label_mylocation(0),
		catalog_order_remove_basket_alert_cancel(0),
		catalog_order_overview_setaddress_alert_title(0),
		catalog_order_overview_setaddress_alert_text(0),
		catalog_order_overview_setaddress_alert_set(0),
		catalog_order_overview_setaddress_alert_cancel(0),
		catalog_order_contactdetails_alert_street_missing_text(0),
		catalog_order_contactdetails_alert_zipcode_missing_text(0),
		catalog_order_contactdetails_alert_zipcode_missing_button_ok(0),
		catalog_order_contactdetails_alert_phone_missing_text(0),
		catalog_order_contactdetails_alert_phone_missing_button_ok(0),
		catalog_order_contactdetails_alert_city_missing_text(0),
		catalog_order_contactdetails_alert_city_missing_button_ok(0),
		catalog_order_contactdetails_alert_country_missing_text(0),
		catalog_order_contactdetails_alert_country_missing_button_ok(0),
		catalog_order_contactdetails_alert_name_missing_button_ok(0),
		catalog_order_contactdetails_alert_surname_missing_button_ok(0),
		catalog_order_contactdetails_alert_email_missing_button_ok(0),
		catalog_order_contactdetails_alert_email_missing_text(0),
		catalog_order_contactdetails_alert_surname_missing_text(0),
		catalog_order_contactdetails_alert_name_missing_text(0),
		catalog_order_confirm_alert_order_button_confirm(0),
		catalog_order_contactdetails_label_deliverytime_asap(0),
		catalog_order_confirmation_payment_success_title(0),
		catalog_order_confirmation_payment_success_text(0),
		catalog_order_confirmation_payment_failed_title(0),
		catalog_order_confirmation_payment_failed_text(0),
		catalog_order_confirmation_payment_expired_title(0),
		catalog_order_confirmation_payment_expired_text(0),
		catalog_order_confirmation_payment_cancelled_title(0),
		catalog_order_confirmation_payment_cancelled_text(0),
		catalog_order_confirmation_payment_pending_title(0),
		catalog_order_confirmation_payment_pending_text(0),
		catalog_order_contactdetails_label_housenumber(0),
		catalog_order_basket_option_no_stock(0),
		catalog_order_overview_title_label(0),
		catalog_order_options_label(0),
		catalog_order_overview_payment_label(0),
		catalog_order_overview_deliverytime_label(0),
		catalog_order_location_button_ok(0),
		catalog_order_location_notfound(0),
		catalog_order_basket_empty(0),
		clientcard_voucher_alert_buy_title(0),
		clientcard_voucher_alert_buy_text(0),
		catalog_order_no_stock_alert_text(0),
		catalog_order_no_stock_alert_button_yes(0),
		catalog_order_no_stock_alert_button_cancel(0),
		clientcard_voucher_alert_buy_button_OK(0),
		clientcard_voucher_alert_buy_button_cancel(0),
		catalog_order_contactdetails_label_city(0),
		catalog_order_contactdetails_label_deliverytime(0),
		catalog_order_contactdetails_label_discount(0),
		capture_share_email_subject_notitle(0),
		capture_share_email_text(0),
		capture_image_save_success_alert_text(0),
		catalog_order_contactdetails_label_email(0),
		catalog_order_contactdetails_label_name(0),
		catalog_order_contactdetails_label_paymentmethod(0),
		catalog_order_contactdetails_label_phone(0),
		catalog_order_contactdetails_label_remarks(0),
		catalog_order_contactdetails_label_street(0),
		catalog_order_contactdetails_label_surname(0),
		catalog_order_contactdetails_label_zipcode(0),
		catalog_order_contactdetails_order_title(0),
		catalog_order_contactdetails_label_country(0),
		catalog_order_contactdetails_contact_title(0),
		catalog_order_contactdetails_contact_info_title(0),
		catalog_order_contactdetails_alert_housenumber_missing_text(0),
		catalog_order_contactdetails_button_submit(0),
		catalog_order_contactdetails_alert_deliverytime_missing_button_ok(0),
		catalog_order_contactdetails_alert_deliverytime_missing_text(0),
		catalog_order_contactdetails_alert_paymentmethod_missing_text(0),
		catalog_order_contactdetails_alert_paymentmethod_missing_button_ok(0),
		catalog_order_overview_payment_costs(0),
		catalog_order_clientcode_invalid_title(0),
		catalog_order_clientcode_invalid_text(0),
		catalog_order_clientcode_invalid_button_ok(0),
		catalog_order_checkout_update_user_alert_title(0),
		catalog_order_checkout_update_user_alert_text(0),
		catalog_order_checkout_update_user_alert_button_yes(0),
		catalog_order_checkout_update_user_alert_button_no(0),
		catalog_order_empty_basket_alert_text(0),
		catalog_order_contactdetails_label_clientcode(0),
		catalog_order_confirmation_existing_customer_label(0),
		catalog_order_shop_minimum_costs(0),
		catalog_order_shop_delivery_fee(0),
		catalog_order_shop_delivery_free_starting(0),
		catalog_order_basket_variation_no_stock(0),
		catalog_order_minimum_basket_alert_title(0),
		catalog_order_minimum_basket_alert_text(0),
		catalog_order_minimum_basket_alert_button_ok(0),
		catalog_order_overview_additional_costs(0),
		catalog_order_shop_payment_fee(0),
		general_alert_no_gps_title(0),
		general_alert_no_gps_text(0),
		general_alert_no_gps_button(0),
		catalog_order_button_next(0),
		home_deal_voucher_cancel(0),
		list_map_failed_alert_text(0),
		catalog_order_label_search(0),
		general_alert_close_app_title(0),
		general_alert_close_app_text(0),
		general_alert_close_app_btn_pos(0),
		general_alert_close_app_btn_neg(0),
		catalog_order_search_alert_noresults(0),
		general_alert_downloading(0),
		general_alert_download_complete(0),
		catalog_order_alert_product_added_text(0),
		catalog_order_location_shop_unavailable(0),
		list_actionbutton_call(0),
		list_actionbutton_email(0),
		list_actionbutton_address(0),
		catalog_order_button_add(0),
		general_alert_noconnection_button_retry(0),
		demo_alert_download_error_text_label(0),
		demo_alert_download_error_title_label(0),
		catalog_order_basket_title(0),
		catalog_order_label_information(0),
		catalog_order_label_details(0),
		general_alert_share_success_title_label(0),
		general_alert_share_success_text_label(0),
		general_alert_share_success_ok_label(0),
		general_alert_share_failure_title_label(0),
		general_alert_share_failure_text_label(0),
		general_alert_share_failure_ok_label(0),
		general_alert_twitter_duplicate_text(0),
		general_alert_twitter_duplicate_title(0),
		general_alert_twitter_duplicate_btn_ok(0),
		images_share_twitter_text(0),
		general_alert_share_duplicate_title(0),
		general_alert_share_duplicate_text(0),
		general_alert_share_duplicate_btn_ok(0),
		general_alert_share_error_text(0),
		home_deal_share_twitter(0),
		home_deal_share_facebook_text(0),
		home_deal_share_facebook_title(0),
		capture_share_twitter_text(0),
		capture_share_facebook_text(0),
		general_alert_title(0),
		general_alert_text(0),
		general_alert_button_ok(0),
		capture_camera_functionality_alert_title(0),
		capture_camera_functionality_alert_text(0),
		capture_camera_functionality_alert_button_ok(0),
		contact_maps_alert_route_title(0),
		contact_maps_alert_route_text(0),
		contact_maps_alert_route_yes(0),
		contact_maps_alert_route_cancel(0),
		contact_alert_request_sent_text(0),
		contact_alert_request_sent_ok(0),
		contact_alert_request_sent_title(0),
		contact_form_alert_fail_button_ok(0),
		contact_form_alert_fail_title(0),
		contact_notifications_android_on_text(0),
		contact_notifcations_fail_title(0),
		contact_notifcations_on_fail_text(0),
		contact_notifcations_off_fail_text(0),
		contact_notifications_on_text_android(0),
		contact_notifications_on_button_ok(0),
		contact_notifications_off_title(0),
		contact_notifications_off_text(0),
		contact_notifications_off_button_ok(0),
		contact_notifications_fail_text_off(0),
		contact_notifications_fail_title(0),
		contact_notifications_fail_text(0),
		contact_notifications_fail_button_ok(0),
		contact_form_alert_unknownemail_title(0),
		contact_form_alert_unknownemail_button_ok(0),
		general_alert_noconnection_text(418),
		general_alert_noconnection_button_ok(416),
		general_alert_update_text(436),
		general_alert_update_button_cancel(434),
		general_alert_update_button_update(435),
		general_alert_loading(415),
		home_deal_timer_day(470),
		home_deal_timer_hour(471),
		home_deal_timer_minute(472),
		home_deal_button_purchase(460),
		home_deal_voucher_title(478),
		home_deal_voucher_terms(477),
		home_deal_voucher_agree(475),
		home_deal_alert_share_facebook(458),
		home_deal_alert_share_twitter(459),
		home_deal_alert_share_email(457),
		home_deal_alert_share_cancel(456),
		home_deal_share_email_subject(465),
		home_deal_share_email_text(466),
		images_amount(490),
		images_alert_share_facebook(487),
		images_alert_share_Twitter(489),
		images_alert_share_email(486),
		images_alert_share_cancel(485),
		images_alert_save_succeeded(484),
		images_alert_save_failed(480),
		images_share_facebook_text(498),
		images_share_email_subject(492),
		images_share_email_text(494),
		documents_alert_share_email(403),
		documents_alert_share_cancel(402),
		documents_share_email_subject(409),
		documents_share_email_text(410),
		documents_alert_share_title(404),
		documents_alert_open_button_internal(400),
		documents_alert_open_button_external(399),
		documents_alert_open_button_cancel(498),
		contact_form_label_email(287),
		contact_form_label_text(288),
		contact_form_alert_success_text(0),
		contact_form_alert_fail_text(282),
		contact_form_alert_unknownemail_text(285),
		contact_button_send(266),
		contact_notifications_label_text(304),
		contact_notifications_label(303),
		contact_notifications_on_title(310),
		catalog_face_label_gender(18),
		catalog_face_label_department(14),
		catalog_face_label_function(17),
		catalog_face_label_birthday(12),
		catalog_face_label_bio(11),
		catalog_face_label_email(15),
		catalog_face_label_phonenumber(20),
		catalog_face_label_extension(16),
		catalog_face_label_mobilephonenumber(19),
		catalog_face_label_building(13),
		catalog_face_label_address(10),
		catalog_hexon_button_search(31),
		catalog_hexon_details_title(57),
		catalog_hexon_label_brand(77),
		catalog_hexon_label_model(86),
		catalog_hexon_label_type(92),
		catalog_hexon_label_fuel(84),
		catalog_hexon_label_transmission(91),
		catalog_hexon_label_constructionyear(82),
		catalog_hexon_label_color(80),
		catalog_hexon_label_numberdoors(87),
		catalog_hexon_label_amountcilinders(76),
		catalog_hexon_label_cilindercapacity(79),
		catalog_hexon_label_powerhp(88),
		catalog_hexon_label_powerkw(89),
		catalog_hexon_label_vat(93),
		catalog_hexon_label_weight(94),
		catalog_hexon_label_mileage(85),
		catalog_hexon_label_price(90),
		catalog_hexon_contact_label_title(53),
		catalog_hexon_contact_label_preposition(51),
		catalog_hexon_contact_label_name(49),
		catalog_hexon_contact_label_surname(52),
		catalog_hexon_contact_label_phone(50),
		catalog_hexon_contact_label_email(48),
		catalog_hexon_contact_label_comment(47),
		catalog_hexon_contact_alert_name_missing_text(39),
		catalog_hexon_contact_alert_name_missing_button_ok(38),
		catalog_hexon_contact_alert_surname_missing_text(45),
		catalog_hexon_contact_alert_surname_missing_button_ok(44),
		catalog_hexon_contact_alert_phone_missing_text(42),
		catalog_hexon_contact_alert_phone_missing_button_ok(41),
		catalog_hexon_contact_alert_email_missing_text(36),
		catalog_hexon_contact_alert_email_missing_button_ok(35),
		catalog_hexon_contact_alert_email_invalid_text(33),
		catalog_hexon_contact_alert_email_invalid_button_ok(32),
		catalog_hexon_contact_send(54),
		catalog_hexon_contact_send_succeeded(56),
		catalog_hexon_contact_send_failed(55),
		clientcard_label_create_title(204),
		clientcard_label_name(207),
		clientcard_label_surname(212),
		clientcard_label_email(206),
		clientcard_label_code(203),
		account_label_retrieve_clientcode(0),
		catalog_order_label_location(157),
		catalog_order_button_location(103),
		catalog_order_button_order(104),
		catalog_order_label_price_total(159),
		images_share_email_subject_notitle(493),
		images_share_facebook_fail(496),
		images_share_facebook_succes(497),
		contact_share_label(316),
		documents_alert_open_title(401),
		demo_signup_info_label(396),
		demo_save_label(377),
		demo_save_code_title_label(375),
		demo_save_share_button_label(379),
		demo_save_save_button_label(378),
		demo_save_tryagain_button_label(380),
		demo_signup_button_label(392),
		demo_signup_field_email_label(393),
		demo_signup_field_password_label(395),
		demo_signup_field_password_confirmation_label(394),
		demo_alert_signup_incorrect_email_text_label(345),
		demo_alert_signup_mismatch_password_text_label(351),
		demo_alert_signup_incorrect_password_text_label(348),
		demo_congrats_title_label(367),
		demo_congrats_info1_label(364),
		demo_congrats_info2_label(365),
		demo_congrats_info3_label(366),
		demo_ok_button_label(373),
		demo_alert_functionality_error_title_label(331),
		demo_alert_functionality_error_text_label(330),
		demo_alert_functionality_error_button_label(329),
		demo_share_alert_tryagain_title(383),
		demo_share_alert_tryagain_text(382),
		general_alert_errorserver_title(624),
		general_alert_errorserver_text(625),
		general_alert_errorserver_button_ok(626),
		clientcard_qr_alert_credits_added_title(627),
		clientcard_qr_alert_credits_added_text(628),
		clientcard_qr_alert_credits_added_button_ok(629),
		demo_share_alert_tryagain_yes_button(384),
		clientcard_photo_button_choose_or_take(218),
		clientcard_button_preview(186),
		clientcard_button_retrieve(187),
		clientcard_photo_button_choose(217),
		clientcard_photo_button_take(219),
		clientcard_qr_alert_nocamera_text(235),
		clientcard_button_activate(183),
		clientcard_alert_inputmissing_text(179),
		clientcard_label_retrieve(210),
		clientcard_qr_alert_fail_title(233),
		clientcard_label_credits(205),
		clientcard_voucher_button_purchase(261),
		clientcard_voucher_button_use(262),
		clientcard_voucher_credits_label(263),
		clientcard_voucher_alert_remove_button_yes(255),
		clientcard_voucher_alert_remove_button_no(254),
		clientcard_voucher_alert_remove_text(256),
		clientcard_expire_label(200),
		clientcard_voucher_alert_use_text(259),
		clientcard_voucher_alert_use_button_OK(258),
		clientcard_voucher_alert_use_button_cancel(257),
		clientcard_voucher_alert_buy_fail_title(245),
		clientcard_button_vouchers(189),
		clientcard_label_yourcard(213),
		demo_share_alert_tryagain_cancel_button(381),
		demo_share_email_subject_label(385),
		demo_share_email_text_label(386),
		demo_share_facebook_name(389),
		demo_share_facebook_caption(387),
		demo_share_facebook_description(388),
		demo_share_twitter_label(390),
		demo_alert_signup_existing_email_text_label(342),
		demo_alert_signup_existing_email_title_label(343),
		demo_alert_signup_missing_input_title_label(355),
		demo_alert_signup_missing_input_text_label(354),
		demo_alert_signup_missing_input_button_label(353),
		demo_save_info_label(376),
		demo_alert_save_tryagain_title_label(334),
		demo_alert_save_tryagain_text_label(333),
		demo_alert_save_tryagain_button_label(332),
		home_deal_alert_register_success_button_ok(453),
		home_deal_alert_register_success_text(454),
		home_deal_alert_register_success_title(455),
		clientcard_label_preview(209),
		clientcard_photo_button_change(216),
		clientcard_alert_email_invalid(171),
		clientcard_alert_inputmissing_email_text(175),
		clientcard_alert_inputmissing_image_text(176),
		clientcard_alert_inputmissing_name_text(177),
		clientcard_alert_inputmissing_surname_text(178),
		/**
		 * The semicolon ends the constant list. New keys must go before it, and each name must
		 * match the server's dictionary key exactly.
		 */
		general_alert_noconnection_title(0);

		/**
		 * Position number used only for debug output. It is not used to look up text, which always
		 * goes by the enum name.
		 */
		int pos;
		
		UALang(int pos){
			this.pos = pos;
		}
		
		/**
		 * Private, so outside code cannot read the position. Debug output reads pos directly.
		 */
		private int position(){
			return this.pos;
		}
		
	}

	
	/**
	 * Private so instances are created only through getInstance or after a download. The file is
	 * loaded right away, so lookups work as soon as construction ends.
	 */
	private UALanguage(Context context){
		setContext(context);
		setLanguageFile();
	}

	
	//every string will be shown as its position number
	//that way it is easy to see every string used so far 
	public UALanguage withDebugOn(){
		// Returns this so debug mode can be chained onto getInstance. It sets the static flag, so
		// it affects all instances, not just this one.
		flag = "P";
		return this;
	}
	
	//the context used for files and preferences
	private Context context;

	//. write data to this data file
	private File dataFile;

	//this connects to the file to write the data you got
	private Writer writer;
	
	//the contents of the dataFile
	private JSONObject jsonData;
	
	//make the correct file
	private void setLanguageFile(){
		File storeDir = context.getDir("language_data", Context.MODE_PRIVATE );
		// The path is built by string joining, not by File(parent, child). Reads and writes agree
		// because both use this same dataFile.
		dataFile = new File(storeDir.getAbsoluteFile() + File.pathSeparator + LANG_DATA_FILE);
		// When the file does not exist, jsonData keeps its earlier value. On a new instance that
		// value is null, and every lookup then falls back to the key name.
		if(dataFile.exists())
			jsonData = readDataFromFile(dataFile);
	}
	
	/**
	 * Logs every enum key with its position and current text, resolved through getString. In debug
	 * mode the text is the position marker, not the translation.
	 */
	public void printAllStrings(){
		UALang[] values = UALang.values();
		for(UALang val : values){
			String debug = val.position() + ": " + val.name() + " --> " + getString(val);
			UALogger.log(TAG, debug);
		}
	}

	/**
	 * read all the data from the file and return the results
	 * 
	 * @param file
	 *            the file to read from
	 * @return a JSONObject with all the data inside
	 */
	private JSONObject readDataFromFile(File file) {
		
		// Lines are joined without newlines. This still parses because JSON treats newlines only
		// as whitespace between tokens.
		String result = new String();
		try {
			BufferedReader buff = new BufferedReader(new FileReader(file));
			String line = new String();
			while ((line = buff.readLine()) != null) {
				result += line;

			}
			// The reader is closed only on the success path, because an exception jumps past this
			// line.
			buff.close();

			// Any read or parse failure is logged and yields null, which later lookups treat the
			// same as having no data.
			return new JSONObject(result);

		} catch (FileNotFoundException e) {
			UALogger.logException(TAG, e);
		} catch (IOException e) {
			UALogger.logException(TAG, e);
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		return null;
	}

	/**
	 * Best to set the context every time a new activity calls on the language class
	 * @param context
	 */
	private void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the string corresponding to param uaKey
	 * returns the key itself if no content was found
	 * @param uaKey
	 * @return
	 */
	public String getString(UALang uaKey){
		
		String text;
		
		// flag is static, so once any instance turns debug on, every lookup in the process uses it
		// until the process ends.
		if(flag == null){
			text = new String();
			//if the key is not available, return the key
			try{
				
				String uaLangKey = uaKey.name();
				// A key missing from the dictionary, or any lookup with no file loaded yet,
				// returns the key name itself. If getString throws, the result stays an empty
				// string.
				if(jsonData != null && jsonData.has(uaLangKey))
					text = jsonData.getString(uaLangKey);
				else
					text = uaLangKey;
			}catch(JSONException e){
				UALogger.logException("UALanguage.class", e);
			}
		}else{
			// Debug mode shows the enum's position wrapped in markers. Many keys have position 0,
			// so they all look the same in this mode.
			text = "))-" + uaKey.pos + "-((";
		}
		return text;
	}
	
	/**
	 * Returns the String corresponding to param uaKey
	 * @param uaKey
	 * @return
	 */
	public String getString(String uaKey){
		String text;
		
		if(flag == null){
			text = new String();
			try{	
				
				if(jsonData != null && jsonData.has(uaKey))
					text = jsonData.getString(uaKey);
				else
					text = uaKey;
			}catch(JSONException e){
				UALogger.logException("UALanguage.class", e);
			}
		}else{
			// The String overload has no position, so debug mode shows the raw key instead.
			text = "))-" + uaKey + "-((";
		}
		return text;
	}
	
	/**
	 * Returns the string corresponding to param uaKey with its placeholders filled in
	 * @param uaKey
	 * @param subs
	 * @return
	 */
	public String getStringWithPlaceholder(String uaKey, String[] subs){
		
		String text;
		
		if(flag == null){
		
			String value = new String();
			try{
				
				// Same rule as getString: the key name is the fallback, and an empty value results
				// if the lookup throws. The fallback text is still passed through the placeholder
				// fill.
				if(jsonData != null && jsonData.has(uaKey))
					value = jsonData.getString(uaKey);
				else
					value = uaKey;
			}catch(JSONException e){
				UALogger.logException("UALanguage.class", e);
			}
		
			text = makePlaceHolders(value, subs);
		}else{
			text = "))-" + uaKey + "-((";
		}
		
		return text;
	}
	
	/**
	 * Returns the string corresponding to param uaKey with its placeholders filled in
	 * @param uaKey
	 * @param subs
	 * @return
	 */
	public String getStringWithPlaceholder(UALang uaKey, String[] subs){
		
		String text;
		
		if(flag == null){
		
			String value = new String();
			try{
				
				String uaLangKey = uaKey.name();
				
				if(jsonData != null && jsonData.has(uaLangKey))
					value = jsonData.getString(uaLangKey);
				else
					value = uaLangKey;
			}catch(JSONException e){
				UALogger.logException("UALanguage.class", e);
			}
		
			text = makePlaceHolders(value, subs);
		}else{
			text = "))-" + uaKey.pos + "-((";
		}
		
		return text;
	}
	
	//look for [[ and ]] in the key text
	//then replace them with every String in the String[] subs array
	private String makePlaceHolders(String key, String[] subs){	

		// Null or empty subs give an empty string, not the untranslated text, so callers must
		// always pass at least one substitute.
		if(subs == null)
			return "";
		
		int subSize = subs.length;		
		if(subSize > 0){
			for(int i = 0; i < subSize; i++){
				// Each substitute fills the first remaining [[...]] pair, left to right. For
				// example, "Hi [[a]], [[b]]" with {"Ann","Bob"} gives "Hi Ann, Bob". Extra
				// substitutes are ignored, and with too few the later placeholders stay in the
				// text.
				if(key.contains("[[") && key.contains("]]")){
					int begin = key.indexOf("[[");
					int end = key.indexOf("]]") + 2;
					key = key.substring(0, begin) + subs[i] + key.substring(end);
				}
			}
			
			return key;	
		}
		return "";
	}
	
	//only one language object in 1 app
	private static UALanguage language;
	
	/**
	 * Returns the UALanguage class, should be the only access
	 * @param context
	 * @return
	 */
	protected static UALanguage getInstance(Context context){
		// Only one instance exists. Every later call swaps in the new context and rereads the data
		// file, so each call costs a file read.
		if(language == null)
			language = new UALanguage(context);
		else{
			language.setContext(context);
			language.setLanguageFile();
		}
			
		return language;
	}
	
	/**
	 * write all the data gotten from the server to the new file
	 * the old file will be overwritten
	 *
	 * @param data
	 *            dumps old file if one and writes the new data to the new file
	 *            in string format
	 */
	public void write(String data) {
		// 1 overwrite file data
		try {
			
			// FileWriter truncates the existing file first. A failure mid-write can leave a
			// partial file, which then fails to parse on the next read.
			writer = new BufferedWriter(new FileWriter(dataFile));
			writer.write(data);
			// The written data is not loaded into jsonData here. It is picked up only by a new
			// instance or the next getInstance call.
			writer.close();
		} catch (IOException e) {
			UALogger.logException("UALangiage.class", e);
		}
	}
	
	/**
	 * Make the application get all the language strings from the server
	 * in JSON format into a file
	 * @param url
	 * @param oldstamp
	 * @param handler
	 */
	protected void makeLanguageStrings(final String url, final long oldstamp, final Handler handler) {
		
		// The cached locale, timestamp and URL are read from a private preferences file kept apart
		// from the dictionary file.
		final SharedPreferences prefs = context.getSharedPreferences(LANG_PREF_FILE, Context.MODE_PRIVATE);
		
		//get the language currently asked for
		final String requestLocale =  Locale.getDefault().getDisplayName();
		// The empty default never equals a real display name, so a fresh install always falls
		// through to the request.
		String cachedLocale = prefs.getString(LOCALE_TAG, "");
		
		// The server is skipped only when the stored timestamp is at least oldstamp, the cached
		// locale equals the device locale's display name and the stored dictionary is this URL's
		// (another app's has another URL). In that case the caller's handler gets a message with
		// arg1 = 1 at once, on the calling thread, and msg.obj is left empty.
		if(prefs.getLong(TIMESTAMP_TAG, 0) >= oldstamp && cachedLocale.equals(requestLocale)
				&& prefs.getString(DICTIONARY_URL_TAG, "").equals(url)){
			Message msg = new Message();
			msg.arg1 = 1;
			handler.dispatchMessage(msg);
		}else{
		
		//add the language the phone is set to to the request
		
		// json callback
		final Handler langHandler = new Handler(new Handler.Callback() {

			public boolean handleMessage(Message msg) {

				// The response is expected to be a JSONObject with a "dictionary" object inside.
				// Only that inner object is stored, so the cached file maps key names straight to
				// strings.
				// A failed call brings no JSON; it is handled as an answer without a dictionary.
				JSONObject obj = msg.obj instanceof JSONObject ? (JSONObject) msg.obj : new JSONObject();
				try {
					JSONObject dic = obj.getJSONObject(DICTIONARY_TAG);
					String data = dic.toString();
					// If the dictionary is missing, nothing is written, but a new instance is
					// still built from whatever file already exists.
					write(data);
					// What was written is stored, so the next call for it skips the server.
					prefs.edit().putLong(TIMESTAMP_TAG, oldstamp).putString(LOCALE_TAG, requestLocale)
							.putString(DICTIONARY_URL_TAG, url).commit();
				} catch (JSONException e) {
					UALogger.logException("UALanguage.class", e);
				}
				// load the language again so it reads the newly written file
				language = new UALanguage(context);
				// return the work to the handler from the original request 
				msg.obj = language;
				// dispatchMessage runs the caller's handler right here, on the same thread,
				// without queueing. msg.obj now holds the language object instead of the server
				// response.
				handler.dispatchMessage(msg);
				
				// Returning false leaves the message unmarked as handled. The caller's handler has
				// already run above.
				return false;
			}
		});

		//make the JSON object to send to the server with the language set on the device
		JSONObject params = new JSONObject();
		try {
			// The sent locale is the lowercased device language plus the country from the resource
			// configuration, for example "nl" and "NL" give "nl_NL".
			params.put(LOCALE_TAG, Locale.getDefault().getLanguage().toLowerCase() + "_" + context.getResources().getConfiguration().locale.getCountry());
		} catch (JSONException e1) {
			UALogger.logException("UALanguage.class", e1);
		}
	
		// The answer comes back through langHandler, which writes the file and then forwards to
		// the caller's handler.
		ApiRequest.makeRequestForResponse(url, context, params, "basic",
				langHandler);
		}
	}
	
}
