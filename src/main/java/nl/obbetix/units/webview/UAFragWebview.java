/*
 * Shows a web page named by the unit's model in a WebView, with a loader overlay while each page
 * loads. onCreateView inflates the layout, takes the model and the WebView, then calls iniUnit.
 * iniUnit wires the action-bar refresh button, then either shows a no-connection dialog (whose
 * retry runs iniUnit again) or enables JavaScript, registers the load listener, installs a page
 * client and loads the model's URL. Each page start shows the loader. Each page finish runs the
 * model's optional script and then calls back into the listener, which hides the loader about one
 * second later. The back key walks the WebView's history.
 */
package nl.obbetix.units.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragWebview extends Unit {

	private final static String TAG = UAFragWebview.class.getName();
	private WebView webView;
	private UAModelWebview webModel;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.webview, container, false);	
		
		rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
		
		// The cast needs the unit model to be a UAModelWebview; any other model type throws
		// ClassCastException here.
		webModel = (UAModelWebview) getUnitModel();
		webView = (WebView) rootView.findViewById(R.id.webview_container);
		
		// iniUnit uses rootView, webModel and webView, so it must run after the three assignments
		// above.
		iniUnit();
				
		
        return rootView;
    }
	
	public void iniUnit() {
		// Refresh reloads whatever page is shown now, which may differ from the model's start URL
		// after link navigation.
		Fontastic refreshButt = (Fontastic) getRightActionBarButton();
		refreshButt.setText(getResources().getString(R.string.ft_refresh));
		refreshButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();						
			}
		});
		
		// Without a network no client is set and nothing is loaded; the WebView stays empty unless
		// retry succeeds.
		if(!UANetwork.isAvailable(getActivity())) {
			showNetworkAlert();
		} else {
			// Final so the anonymous key listener below can read the start URL for its comparison.
			final String url; 		
			
			webView.getSettings().setJavaScriptEnabled(true);
			
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
						
			final View loader = rootView.findViewById(R.id.webview_loader);
			TextView loaderText = (TextView) loader.findViewById(R.id.webview_loading_text);
			loaderText.setText(getLanguageString(UALanguage.UALang.general_alert_loading));
			// The object is exposed to page scripts under the name "Android"; the scripts injected
			// in onPageFinished call Android.loadingFinished, so both names must match.
			webView.addJavascriptInterface(new JavaScripLoadListener(loader), "Android");
	
			webView.setWebViewClient(new WebViewClient() {
		           @Override
		           public void onPageStarted(WebView view, String url, Bitmap favicon) {		        	   
		        	   // Runs for every page start, including reloads and back navigation, so the
		        	   // loader reappears each time.
		        	   loader.setVisibility(View.VISIBLE);
		        	   super.onPageStarted(view, url, favicon);
		           }
		           
		           public void onPageFinished(WebView view, String url) {
		        	   // getStyleScript returns null when the content has no "script" entry; the
		        	   // else branch then only signals that loading finished.
		        	   String script = webModel.getStyleScript();
		        	   if(script != null) {		        		   
		        		   // The model script is placed directly before the callback, for example
		        		   // "a();" gives "javascript:a();(function()
		        		   // {Android.loadingFinished();})();". The script must therefore end so
		        		   // that the following expression still parses.
		        		   webView.loadUrl("javascript:" + script + "(function() {Android.loadingFinished();})();");
		        	   } else {
		        		   webView.loadUrl("javascript:(function() {Android.loadingFinished();})();");
		        	   }
		        	   super.onPageFinished(view, url);
		           }
			});
			
	       
			url = webModel.getUrl();
			webView.loadUrl(url);
			
			// Focus lets the WebView receive key events, so the back-key listener below can fire.
			if(webView.isFocusable()) {
				webView.requestFocus();
			}
			
			// Returns false for any other key than back, and when there is no back history or the
			// URL is null, so the key passes on. It returns true only when the page now shown
			// differs from the start URL.
			webView.setOnKeyListener(new View.OnKeyListener() {
			    @Override
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
			    	boolean return_value = false;
			        if (webView.isFocusable() && keyCode == KeyEvent.KEYCODE_BACK) {
			            if (!webView.canGoBack()) {                
			                return return_value;
			            }
			            // One press is a key-down and a key-up; it goes back once, on the key-up.
			            if (event.getAction() == KeyEvent.ACTION_UP) {
			                webView.goBack();
			            }
			        }
			        String currUrl = webView.getUrl();
			        if(currUrl == null) return false;
			        // The comparison runs after goBack, so stepping back onto the start URL
			        // returns false.
			        if(keyCode == KeyEvent.KEYCODE_BACK && ! currUrl.equals(url)) return_value = true;
			        return return_value;
			    }
			});	
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose. Retry dismisses it and reruns
	 * iniUnit, which checks the network again. Close only dismisses it and leaves the page empty.
	 */
	private void showNetworkAlert(){;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getLanguageString(UALanguage.UALang.general_alert_noconnection_title));
		alertDialogBuilder.setMessage(getLanguageString(UALanguage.UALang.general_alert_noconnection_text))
			.setCancelable(false)
			.setPositiveButton(getLanguageString(UALanguage.UALang.general_alert_noconnection_button_retry),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					iniUnit();
				}
			  })
			.setNegativeButton(getLanguageString(UALanguage.UALang.general_alert_close_app_btn_neg),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();					
				}
			  });

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	/**
	 * Holds the loader view that it hides when the page script reports that loading is done.
	 */
	class JavaScripLoadListener {
		
		private View view;
		
		public JavaScripLoadListener(View view) {
			this.view = view;
		}
		
		@JavascriptInterface
		public void loadingFinished() {
			// Page scripts call this off the main thread; the AsyncTask makes the visibility
			// change in onPostExecute, which runs on the main thread.
			new QuickTimer().execute();
		}
		
			
		/**  Inner class **/		
		class QuickTimer extends AsyncTask<Void, Void, Void> {
			
			@Override
			protected Void doInBackground(Void... params) {
		        try
		        {
		            // Keeps the loader visible for one extra second after the page reports
		            // completion.
		            Thread.sleep(1000);
		        } catch (InterruptedException e)
		        {                      
		            // An interrupt only cuts the wait short; the loader is still hidden in
		            // onPostExecute.
		            UALogger.logException(TAG, e);
		        }
		        return null;
			}
			
			@Override
		    protected void onPostExecute(Void result)
		    {
		    	// INVISIBLE hides the loader but keeps its layout space, unlike GONE.
		    	view.setVisibility(View.INVISIBLE);
		        super.onPostExecute(result);
		    }
		}
	}
}
