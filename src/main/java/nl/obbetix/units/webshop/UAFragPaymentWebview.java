/*
 * Runs the payment step of a webshop order inside a WebView and turns the outcome into a message
 * for the transaction-end screen. The arguments give the payment page, the redirect URL that marks
 * its end, and a payment uid. When the page navigates to the redirect, the order status is fetched
 * by uid and mapped to a text and to a transaction flag on the shop data for this webshop. That
 * flag is read each time this fragment's view is created: 1 leads to a fresh webshop screen, -1
 * pops this fragment and resets the flag to 0, and 0 loads the payment page.
 */
package nl.obbetix.units.webshop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UAFragPaymentWebview extends Unit {
	private static final String TAG = UAFragPaymentWebview.class.getName();
	
	/**
	 * Argument keys; all three must be present or no page is loaded.
	 */
	protected final static String PAYMENT_URL         = "pay_url";
	protected final static String REDIRECT_URL        = "redirect_url";
	protected final static String PAYMENT_UID         = "payment_uid";
	
	protected final static String SHOPDATA_TAG        = "shopdata";
	protected final static String STATUS_TAG          = "status";
	protected final static String PAYMENT_PARCEL      = "parcel";
	protected final static String TRANSACTION_TAG     = "transaction";
	protected final static String PAID_TAG            = "paid";
	protected final static String PENDING_TAG         = "pending";
	protected final static String EXPIRED_TAG         = "expired";
	protected final static String CANCELLED_TAG       = "cancelled";
	protected final static String OPEN_TAG            = "open";
	
	private WebView paymentWebview;
	private View loaderView;
	private UAModelShopData shopModel;
	private UAModelWebshop  webshopModel;
	
	private String paymentUrl;
	private String redirectUrl;
	private String paymentUid;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		rootView = inflater.inflate(R.layout.webview, container, false);	
		
		webshopModel = (UAModelWebshop) getUnitModel();
		loaderView = rootView.findViewById(R.id.webview_loader);
		shopModel    = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
		
		if(!checkTransactionFlag()) {
			if(getArguments().containsKey(PAYMENT_URL) && 
				getArguments().containsKey(REDIRECT_URL) &&
				getArguments().containsKey(PAYMENT_UID) ) {
					paymentUrl  = getArguments().getString(PAYMENT_URL);
					redirectUrl = getArguments().getString(REDIRECT_URL);
					paymentUid = getArguments().getString(PAYMENT_UID); 
						
					paymentWebview = (WebView) rootView.findViewById(R.id.webview_container);
					paymentWebview.setWebViewClient(new WebViewClient() {
							@Override
						public void onPageFinished(WebView view, String url) {
							// Hides the loading view once a page has finished loading.
							if(loaderView != null)
								loaderView.setVisibility(View.GONE);
							super.onPageFinished(view, url);
						}
						
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							boolean result = false;
							// Exact string match, so a URL that differs in any character, such as
							// an extra query parameter, loads normally. On a match, returning true
							// stops the WebView from loading the redirect, and the status check
							// takes over.
							if(url.equals(redirectUrl)) {
								checkOrderStatus();
								result = true;
							}
							
							return result;
						}
					});
					paymentWebview.loadUrl(paymentUrl);
				}
		}
		
		return rootView;
	}
	
	/**
	 * Returns true when it has already navigated away, telling onCreateView to skip loading the
	 * page. A missing shop model counts as flag 0.
	 */
	private boolean checkTransactionFlag() {
		boolean result = true;
		if(shopModel != null) {
			if(shopModel.getTransactionFlag() == 1) {
				navigateWithNewPrimary(new UAFragWebshop(), null);
			} else if(shopModel.getTransactionFlag() == -1) {
				getFragmentManager().popBackStack();
				shopModel.setTransactionFlag(0);
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}

	private void checkOrderStatus() {
		Handler orderStatusHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				String response = "";
				String statusResponse = "";
				
				Bundle b = new Bundle();
				// arg1 is 1 for a JSON response and 0 for an ApiError; any other value sends an
				// empty message.
				if(msg.arg1 == 1) {
					JSONObject obj = (JSONObject)msg.obj;
					try {
						// On a JSONException the status stays empty, so no branch matches, the
						// flag is left unchanged and the end screen gets an empty message.
						statusResponse = obj.getJSONObject(STATUS_TAG).getString(TRANSACTION_TAG);
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}
					
					if(statusResponse.equals(PAID_TAG)) {
						shopModel.setTransactionFlag(1);
						response = getLanguageString(UALang.catalog_order_confirmation_payment_success_title)+"\n"+
								   getLanguageString(UALang.catalog_order_confirmation_payment_success_text);
					} else if(statusResponse.equals(EXPIRED_TAG)) {
						shopModel.setTransactionFlag(-1);
						response = getLanguageString(UALang.catalog_order_confirmation_payment_expired_title)+"\n"+
								   getLanguageString(UALang.catalog_order_confirmation_payment_expired_text);
					} else if(statusResponse.equals(PENDING_TAG)) {
						// Pending sets the same flag as paid, so coming back here leads to the
						// webshop rather than back to the previous screen.
						shopModel.setTransactionFlag(1);
						response = getLanguageString(UALang.catalog_order_confirmation_payment_pending_title)+"\n"+
								   getLanguageString(UALang.catalog_order_confirmation_payment_pending_text);
					} else if(statusResponse.equals(OPEN_TAG)) {
						shopModel.setTransactionFlag(-1);
						response = getLanguageString(UALang.catalog_order_confirmation_payment_failed_title)+"\n"+
								   getLanguageString(UALang.catalog_order_confirmation_payment_failed_text);
					} else if(statusResponse.equals(CANCELLED_TAG)) {
						shopModel.setTransactionFlag(-1);
						response = getLanguageString(UALang.catalog_order_confirmation_payment_cancelled_title)+"\n"+
						           getLanguageString(UALang.catalog_order_confirmation_payment_cancelled_text);
					} 
 				} else if (msg.arg1 == 0) {
					ApiRequest.ApiError error = (ApiRequest.ApiError) msg.obj;
					response = error.getKey();
				} 
				b.putString("message", response);
				
				// Every response, errors included, ends on the transaction-end screen pushed on
				// the back stack; returning false lets the Handler's own handleMessage run as
				// well.
				navigateTo(new UAFragTransactionEnd(), b, true);
				return false;
			}
		});		
		
		// The status URL joins the base API URL, the status path and the payment uid with no
		// separators between them.
		ApiRequest.makeRequestForResponse(true, getString(R.string.base_api_url)+getString(R.string.webshop_get_order_status)+ paymentUid, getActivity(), null, "basic", orderStatusHandler);
	}
}
