/*
 * Start-up activity that either goes straight to SplashScreen or, when the app_uid string resource
 * is empty, runs a demo flow that turns a demo code into an app uid. onCreate opens the "demo"
 * preferences, decides the mode and, in demo mode, builds the form and checks for a Facebook id
 * extra. A typed or stored code goes to validateDemoCode. A Facebook id first goes to
 * requestDemoApp, whose reply supplies the demo code and then calls validateDemoCode. On success
 * the uid is stored, updateUAData loads the app model, and startApplication saves preferences and
 * opens SplashScreen. Failures restore the form through hideLoading, mostly after an alert.
 */
package nl.obbetix.volvoniham;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UAModelHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Demo extends FragmentActivity{
	
	private final static String TAG = Demo.class.getName();
	
	public final static String IS_DEMO = "is_demo";
	public final static String NAME_TAG = "name";
	public final static String CODE_TAG = "code";
	public final static String UID_TAG = "uid";
	public final static String KEY_TAG = "key";
	public final static String EMAIL_TAG = "email";
	public final static String MESSAGE_TAG = "message";
	public final static String SUCCESS_TAG = "success";
	public final static String DEMO = "demo";
	public final static String FACEBOOK_ID = "facebookId";
	private final static String INSTANCE_TAG = "instance";	

	private EditText code;
	private SharedPreferences sPref;
	private SharedPreferences.Editor editor;
	/**
	 * Empty until a successful code check stores the server's uid here and in preferences.
	 */
	private String uid = "";
	private String name;
	/**
	 * Static so getDemo can be read without an instance; it holds the value set by the latest
	 * onCreate.
	 */
	private static boolean demo = false;
	private Fontastic demoLoading;
	private String createDemoUrl;
	private EditText fbSearchInput;
	private TextView demoLoadingTitle;
	private TextView demoLoadingInfo;
	private TextView demoLoadingInfoUrl;
	private Bundle facebookBundle;
	private String facebookId;
	/**
	 * Filled from stored preferences, the typed code, or the server's demo_code; validateDemoCode
	 * sends it in preference to the field whenever it is not empty.
	 */
	private String demoCode = "";
	private LinearLayout btnWrapper;
	private LinearLayout loadingWrapper;
	private LinearLayout titleWrapper;
	private TextView formHeaderText;
	private TextView demoFormSeperator;
	/**
	 * Captured in iniDemo before showLoading hides the header, so hideLoading can restore the
	 * text.
	 */
	private String formHeaderTextNotLoading;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo);

		// Must run before the mode branch: startApplication saves through editor, and iniDemo
		// reads sPref.
		iniPreferences();		
		
		demo = isDemo();
		if(demo == false) {
			startApplication();
			finish();
		} else {
			iniDemo();
			// Runs after iniDemo because showLoading uses the views that iniDemo looks up.
			checkFacebookId();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    View focused = getCurrentFocus();
	    if(focused != null) {
	    	imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
	    }
	    return true;
	}
	
	private void iniDemo() {
		
		getActionBar().hide();
		
		TextView titleHeader = (TextView) findViewById(R.id.demo_title);
		titleHeader.setText(getResources().getString(R.string.demo_compose_title_label));
		
		TextView demoFormTitle = (TextView) findViewById(R.id.demo_form_title);
		demoFormTitle.setText(getResources().getString(R.string.demo_compose_info_label));
		
		demoFormSeperator = (TextView) findViewById(R.id.demo_form_seperator);
		demoFormSeperator.setText(getResources().getString(R.string.demo_or_label));

		fbSearchInput = (EditText) findViewById(R.id.demo_fb_search);
		fbSearchInput.setHint(getResources().getString(R.string.demo_compose_field_facebook_label));
		
		EditText passInput = (EditText) findViewById(R.id.demo_form_code);
		passInput.setHint(getResources().getString(R.string.demo_compose_field_code_label));
		
		btnWrapper = (LinearLayout) findViewById(R.id.demo_btn_wrapper);
		
		// Spinner for the loading icon: it turns from 0 to 350 degrees around its own centre every
		// 700 ms and repeats forever, at constant speed because of the linear interpolator.
		RotateAnimation anim = new RotateAnimation(0f, 350f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);		
		
		demoLoading = (Fontastic) findViewById(R.id.demo_loading_icon);
		demoLoading.startAnimation(anim);
		
		loadingWrapper = (LinearLayout) findViewById(R.id.demo_loading_wrapper);
		titleWrapper = (LinearLayout) findViewById(R.id.demo_title_wrapper);
		formHeaderText = (TextView) findViewById(R.id.demo_form_title);
		formHeaderTextNotLoading = formHeaderText.getText().toString();
		
		demoLoadingInfo = (TextView) findViewById(R.id.demo_loading_info);
		demoLoadingInfoUrl = (TextView) findViewById(R.id.demo_loading_info_url);
		demoLoadingTitle = (TextView) findViewById(R.id.demo_loading_title);
		
		// Same view as passInput above; this field keeps it so the click handler and
		// validateDemoCode can read the typed code.
		code = (EditText) findViewById(R.id.demo_form_code);
		
		// A code saved by an earlier demo run prefills both the form and demoCode.
		if(sPref.contains("code")) {
			code.setText(sPref.getString("code", ""));
			demoCode = sPref.getString("code", "");
		}
		
		fbSearchInput.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                // Touching the Facebook field opens the search screen on ACTION_DOWN instead of
                // letting the user type; returning false lets the touch continue to the EditText.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
							
						Intent intent = new Intent(Demo.this, DemoFacebookSearch.class);
						startActivity(intent);
						overridePendingTransition(R.anim.pull_in_from_bottom, R.anim.push_out_to_bottom);
						
                        break;
                }
                return false;
            }
		});
		
		
		Button startApp = (Button) findViewById(R.id.demo_btn_start);
		startApp.setText(getResources().getString(R.string.demo_compose_button_label));
		startApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(UANetwork.isAvailable(getApplicationContext())) {
					// The loader goes up before the input check; the empty-code alert takes it
					// down again through its handler.
					showLoading();
					if(!code.getText().toString().isEmpty()) {
						// With a Facebook bundle, demoCode already holds the server's code, so the
						// typed text does not replace it.
						if(facebookBundle == null) {
							demoCode = code.getText().toString();
						}
						validateDemoCode();
					} else {
						UAMessage.displayGeneralAlert(Demo.this, getResources().getString(R.string.demo_alert_compose_missing_input_title_label), 
								getResources().getString(R.string.demo_alert_compose_missing_input_text_label), 
								getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

								@Override
								public boolean handleMessage(Message msg) {
									hideLoading();
									return false;
								}
						}));
					}
				} else if(!UANetwork.isAvailable(getApplicationContext())) {
					UAMessage.displayGeneralAlert(Demo.this, getResources().getString(R.string.demo_alert_compose_timeout_title),
					getResources().getString(R.string.demo_alert_compose_timeout_text),
					getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							hideLoading();
							return false;
						}
					}));
				}
			}
		});
	}
	
	/**
	 * Swaps the form for the loader. Each visibility set here is reversed by hideLoading, so a
	 * view added to one method needs the matching change in the other.
	 */
	private void showLoading() {
		loadingWrapper.setVisibility(View.VISIBLE);
		demoLoadingTitle.setVisibility(View.VISIBLE);
		btnWrapper.setVisibility(View.INVISIBLE);
		titleWrapper.setVisibility(View.GONE);
		formHeaderText.setVisibility(View.GONE);
		demoLoadingTitle.setText(getResources().getString(R.string.demo_loading_label));
		demoLoadingInfo.setText(getResources().getString(R.string.demo_loading_info));
		demoLoadingInfoUrl.setText(getResources().getString(R.string.demo_loading_info_url));
		demoFormSeperator.setVisibility(View.GONE);
		fbSearchInput.setVisibility(View.GONE);
		code.setVisibility(View.GONE);
	}
	
	private void hideLoading() {
		titleWrapper.setVisibility(View.VISIBLE);
		btnWrapper.setVisibility(View.VISIBLE);
		formHeaderText.setVisibility(View.VISIBLE);
		// Looks the wrapper up again; it is the same view that iniDemo already stored.
		loadingWrapper = (LinearLayout) findViewById(R.id.demo_loading_wrapper);
		loadingWrapper.setVisibility(View.GONE);
		demoLoadingTitle.setVisibility(View.GONE);
		formHeaderText.setText(formHeaderTextNotLoading);
		demoFormSeperator.setVisibility(View.VISIBLE);
		fbSearchInput.setVisibility(View.VISIBLE);
		code.setVisibility(View.VISIBLE);
	}
	
	public boolean isDemo() {
		// An empty app_uid resource marks a demo build; a build with a uid skips the demo form.
		return getResources().getString(R.string.app_uid).isEmpty();
	}
	
	private void validateDemoCode() {
		
		// A Handler built this way binds to the calling thread's looper, here the main thread, so
		// handleMessage can update views. arg1 of 1 carries a JSONObject reply; any other value
		// carries an ApiRequest.ApiError.
		Handler demoHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if(msg.arg1 == 1) {
					JSONObject obj = (JSONObject)msg.obj;
					try {
						if(obj.getBoolean(SUCCESS_TAG)) {							
							// The uid is committed before updateUAData so it is stored even if the
							// model load fails.
							uid = obj.getString(Demo.UID_TAG);
							editor.putString("uid", uid);
							editor.commit();
							updateUAData();
						} else {
							// The server's "key" is looked up as a string resource name to find
							// the message to show. If that name has no resource, getIdentifier
							// returns 0 and the general load failure text is shown.
							int id =  getResources().getIdentifier(obj.getString(KEY_TAG), "string", getPackageName());
							
							UAMessage.displayGeneralAlert(Demo.this, getResources().getString(R.string.general_alert_errorserver_title), 
									getResources().getString(id != 0 ? id : R.string.general_alert_noload_text), 
									getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

									@Override
									public boolean handleMessage(Message msg) {
										hideLoading();
										return false;
									}
							}));
							
						}
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
						// A reply that lacks "success", "uid" or "key" ends here with the generic
						// load-failure alert.
						UAMessage.displayGeneralAlert(Demo.this, getResources().getString(R.string.general_alert_noload_title), 
								getResources().getString(R.string.general_alert_noload_text), 
								getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

								@Override
								public boolean handleMessage(Message msg) {
									hideLoading();
									return false;
								}
						}));
					}					
				} else {
					ApiRequest.ApiError error = (ApiRequest.ApiError)msg.obj;
					// A call that failed (arg1 -1) has no error object; it shows the load failure text.
					int id = error == null ? 0 : getResources().getIdentifier(error.getKey(), "string", getPackageName());
					UAMessage.displayGeneralAlert(Demo.this, getResources().getString(R.string.general_alert_errorserver_title), 
							getResources().getString(id != 0 ? id : R.string.general_alert_noload_text), 
							getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								hideLoading();
								return false;
							}
					}));
				}
				return false;
			}	
		});
		
		// The request body is {"code": value}. For example, with demoCode "" and "abc" typed, it
		// sends {"code":"abc"}. With demoCode "xyz", it sends "xyz" whatever is typed.
		JSONObject json = new JSONObject();
		
		try {
			if(demoCode.isEmpty()) {
				json.put(Demo.CODE_TAG, code.getText().toString());
			} else {
				json.put(Demo.CODE_TAG, demoCode);
			}			
		} catch (JSONException e) {
			UALogger.logException(TAG, e);			
		}
		
		// The URL is base_api_url followed by get_demo_api_url; replies arrive on demoHandler.
		ApiRequest.makeRequestForResponse(false, 
				getResources().getString(R.string.base_api_url)+
				getResources().getString(R.string.get_demo_api_url), 
				this, json, "basic", demoHandler);
	
	}
	
	private String getUid() {
		return uid;
	}
	
	/**
	 * Returns false until an onCreate has set demo mode.
	 */
	public static boolean getDemo() {
		return demo;
	}
	
	private void updateUAData() {
		// Loads the app model for the stored uid. With basic data, it keeps the app name for
		// saveData and starts the app; without it, an alert restores the form. A failed load (arg1
		// not 1) restores the form without an alert.
		Handler appUpdateHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.arg1 == 1) {						
					UAModel model = (UAModel)msg.obj;
					if(model.hasBasicData()) {
						name = model.getAppName();
						
						startApplication();
					} else {
						UAMessage.displayGeneralAlert(getApplicationContext(), getResources().getString(R.string.demo_alert_compose_loading_error_title_label), getResources().getString(R.string.demo_alert_compose_loading_error_text_label), getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								hideLoading();
								return false;
							}
						}));
					}						
				} else {
					hideLoading();
					return false;
				}
				
				// True is returned only for messages with arg1 of 1.
				return true;
			}
		});
		
		new UAModelHelper(this).initialize(appUpdateHandler, getUid());
	}

	private void checkFacebookId() {
		// Runs only when the activity was started with a facebookId extra. Setting facebookBundle
		// also stops a later button press from replacing demoCode with the typed text.
		if(getIntent().hasExtra(FACEBOOK_ID)) {
			facebookBundle = getIntent().getExtras();
			showLoading();
		    facebookBundle = getIntent().getExtras();
			facebookId = facebookBundle.getString(Demo.FACEBOOK_ID);
			requestDemoApp();
		}
	}
	
	private void saveData() {		
		// Name, code and uid are stored only in demo mode; the demo flag is written in both modes,
		// and commit writes synchronously.
		if(demo) {
			editor.putString("name", name);
			editor.putString("code", demoCode);			
			editor.putString("uid", getUid());
		}	
		editor.putBoolean("demo", demo);
		editor.commit();
	}	
	
	/**
	 * Asks the server to create a demo app for the Facebook id. On success, the reply's
	 * instance.demo_code becomes demoCode and validateDemoCode sends it, so both requests run in
	 * sequence.
	 */
	private void requestDemoApp() {		
		
		Handler demoRequestHandler = new Handler(new Handler.Callback() {		
			
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.arg1 == 1) {
						JSONObject obj = (JSONObject)msg.obj;
						try {
							if(obj.getBoolean(SUCCESS_TAG)) {
								JSONObject json = obj.getJSONObject(INSTANCE_TAG);							
								demoCode = json.getString("demo_code");								
								validateDemoCode();
							} else {
								// As in validateDemoCode, the server's key names a string
								// resource; an unknown name gives 0 and the generic failure text.
								int id =  getResources().getIdentifier(obj.getString(KEY_TAG), "string", getPackageName());
								UAMessage.displayGeneralAlert(getApplicationContext(), getResources().getString(R.string.general_alert_errorserver_title), 
										getResources().getString(id != 0 ? id : R.string.general_alert_noload_text), 
										getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

										@Override
										public boolean handleMessage(Message msg) {
											hideLoading();
											return false;
										}
								}));
							}
						} catch (JSONException e) {
							UALogger.logException(TAG, e);
							UAMessage.displayGeneralAlert(getApplicationContext(), getResources().getString(R.string.demo_alert_noconnection_title), 
									getResources().getString(R.string.demo_alert_noconnection_text), 
									getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

									@Override
									public boolean handleMessage(Message msg) {
										hideLoading();
										return false;
									}
							}));
						}							
					} else {
						UAMessage.displayGeneralAlert(getApplicationContext(), getResources().getString(R.string.demo_alert_compose_timeout_title),
							getResources().getString(R.string.demo_alert_compose_timeout_text),
							getResources().getString(R.string.general_alert_errorserver_button_ok), new Handler(new Handler.Callback() {

								@Override
								public boolean handleMessage(Message msg) {
									hideLoading();
									return false;
								}
						}));
					}	
					
					return false;
				}
		});					
	
		JSONObject json = new JSONObject();
		try {
			// Language in lower case, an underscore, then the configuration's country; for example
			// "nl" and "NL" give {"locale":"nl_NL"}.
			json.put("locale", Locale.getDefault().getLanguage().toLowerCase() + "_"+getResources().getConfiguration().locale.getCountry());
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}

		// The Facebook id is appended straight to the create_demo URL; this call uses the overload
		// without the leading boolean.
		ApiRequest.makeRequestForResponse(
				getResources().getString(R.string.base_api_url)+
				getResources().getString(R.string.create_demo_api_url)+
				this.facebookId, this, json, "basic", demoRequestHandler);
	}
	
	/**
	 * Both sPref and editor refer to the private "demo" preferences file; editor is shared by
	 * every later write.
	 */
	private void iniPreferences() {
		sPref = getSharedPreferences(DEMO, MODE_PRIVATE);
		editor = sPref.edit();
	}
	
	private void startApplication() {
		// Preferences are saved before SplashScreen opens and this activity finishes, so the
		// stored uid, code and flag are in place first.
		saveData();
		Intent intent = new Intent(this, SplashScreen.class);
		startActivity(intent);
		finish();		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
