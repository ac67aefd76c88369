/*
 * Shows a markup unit's HTML in a WebView and lets the back key step through pages opened from it.
 * onCreateView inflates the layout, takes the unit model as a UAModelMarkup and finds the WebView.
 * It then calls iniUnit, which loads the markup and installs the key listener.
 */
package nl.obbetix.units.markup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

/**
 * Fragment that handles Markup units
 *
 */
public class UAFragMarkup extends Unit {

    private WebView wView;
    private UAModelMarkup markupModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.markup_unit, container, false);
        // The cast requires the unit model to be a UAModelMarkup; any other model type throws
        // ClassCastException here.
        markupModel = (UAModelMarkup) getUnitModel();
        wView = (WebView) rootView.findViewById(R.id.mu_root);
        iniUnit();
        return rootView;
    }

    public void iniUnit() {
        String html = markupModel.getMarkup();
        // With a WebViewClient set, links open inside this WebView, so the back history below has
        // pages to return to.
        wView.setWebViewClient(new WebViewClient());
        wView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        wView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The URL is read before goBack, so the return value reflects the page the key was
                // pressed on.
                String currUrl = wView.getUrl();
                if (keyCode == KeyEvent.KEYCODE_BACK && wView.isFocusable() && wView.canGoBack()) {
                    // Only the key-down event navigates, so one press, which sends a down and an
                    // up event, goes back a single page.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        wView.goBack();
                        // Going back to the initial data page reloads the markup
                        if(wView.getUrl().equals("about:blank")){
                            iniUnit();
                        }
                    }
                }
                // Only the back key is taken, and only on a page that a link opened
                return keyCode == KeyEvent.KEYCODE_BACK && currUrl != null && !currUrl.equals("about:blank");
            }
        });
    }
}
