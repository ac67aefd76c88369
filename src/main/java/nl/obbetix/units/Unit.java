/*
 * Base fragment for the app's screens ("units"). It gives subclasses shared access to preferences,
 * the colour scheme, resources, language strings, a loading spinner, the host activity's right
 * action-bar button and navigation between units. onCreate reads the unit model from the
 * "unit_model" argument and sets the title, and navigateTo writes the current model into the next
 * fragment's arguments, so the same model is passed down the chain of units. The host activity
 * must be a Template, because the title, action button and menu bar calls cast to it. The inflated
 * root view is a static field that each subclass assigns in onCreateView.
 */
package nl.obbetix.units;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.Template;

public class Unit extends Fragment {

    private static final String TAG = Unit.class.getName();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    protected ColorSchemeModel csModel;
    protected UAModel uaModel;
    protected ResourcesModel rModel;
    /**
     * Static, so it holds whichever unit last inflated its layout; setBackgroundColour paints that
     * view.
     */
    protected static View rootView;
    private UnitItem unitItemModel;
    private ProgressDialog dialog;
    private TextView actionButton;
    /**
     * When true, onPause leaves the action button visible; only getRightActionBarButton(boolean)
     * sets it and killStickyIcon clears it.
     */
    private boolean iconSticky = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = preferences.edit();
        uaModel = UAModel.getInstance(getActivity());
        csModel = uaModel.getColorSchemeModel();
        rModel = uaModel.getResourcesModel();

        Bundle bundle = getArguments();
        // Without this argument the model stays null and no title is set; navigateTo then forwards
        // null to the next unit.
        if (bundle != null && bundle.containsKey("unit_model")) {
            unitItemModel = bundle.getParcelable("unit_model");
            setUnitTitle(unitItemModel.getName());
        }

        // Creates the dialog here, while the activity is attached, and makes sure it starts
        // hidden.
        initProgressLoader();
        hideLoader();
    }

    private void initProgressLoader() {
        // Lazy, so showLoader and hideLoader can be called in any order; the dialog is built at
        // most once per fragment instance.
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.general_loading) + "...");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(true);
        }
    }

    public void showLoader() {
        initProgressLoader();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hideLoader() {
        initProgressLoader();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void setUnitTitle(String unitTitle) {
        ((Template) getActivity()).setUnitTitle(unitTitle);
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    protected SharedPreferences.Editor getPreferenceEditor() {
        return editor;
    }

    protected String getLanguageString(UALanguage.UALang langKey) {
        return UAModel.getInstance(getActivity()).getLanguage().getString(langKey);
    }

    protected String getLanguageString(String langKey) {
        return UAModel.getInstance(getActivity()).getLanguage().getString(langKey);
    }

    protected void hideSoftKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // only hide when a view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void navigateTo(Fragment unitFragment, Bundle data, boolean addToHistory) {
        if (data == null) {
            data = new Bundle();
        }

        // Overwrites any "unit_model" key the caller put in data, so the next unit always receives
        // this unit's model.
        data.putParcelable("unit_model", getUnitModel());
        unitFragment.setArguments(data);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(nl.obbetix.volvoniham.R.id.frame_container, unitFragment);


        // Without a back stack entry, the back key does not return to this unit.
        if (addToHistory) {
            ft.addToBackStack(null);
        }

        // The keyboard is hidden before commit, while this unit's focused view still exists.
        hideSoftKeyboard();
        ft.commit();
    }

    protected void navigateWithNewPrimary(Fragment unitFragment, Bundle data) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // popBackStack only queues a pop, so the entry count does not fall during the loop and one
        // pop is queued per existing entry. The new unit then replaces the container without being
        // added to history.
        for (int i = 0; i < manager.getBackStackEntryCount(); ++i) {
            manager.popBackStack();
        }

        this.navigateTo(unitFragment, data, false);

    }

    public UnitItem getUnitModel() {
        return unitItemModel;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The button is fetched from the activity here because onPause can run before any subclass
        // has asked for it.
        iniRightActionBarButton();
        if (!iconSticky) {
            actionButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes the shared button visible but leaves the sticky flag unchanged, so the button is
     * hidden again on pause unless an earlier sticky request is still in effect.
     */
    protected TextView getRightActionBarButton() {
        this.iniRightActionBarButton();
        actionButton.setVisibility(View.VISIBLE);
        return actionButton;
    }

    /**
     * Takes in a boolean which will make the action bar button not disappear until it is manually killed, this will also not hide the icon onPause
     */
    protected TextView getRightActionBarButton(boolean icon) {
        this.iniRightActionBarButton();
        this.iconSticky = icon;
        actionButton.setVisibility(View.VISIBLE);
        return actionButton;
    }

    private void iniRightActionBarButton() {
        if (actionButton == null) {
            actionButton = ((Template) getActivity()).getActionButton();
        }
    }

    protected void setBackgroundColour(int color) {
        rootView.setBackgroundColor(color);
    }

    protected ColorSchemeModel getCSModel() {
        return csModel;
    }

    /**
     * Text views get the content colour. For a group, setFGHelper walks the children with
     * setElementFG, so nested text gets the inactive element colour instead.
     */
    protected void setContentFG(View elem) {
        if (elem instanceof TextView) {
            ((TextView) elem).setTextColor(csModel.getContentFGColour());
        } else if (elem instanceof EditText) {
            ((EditText) elem).setTextColor(csModel.getContentFGColour());
        } else if (elem instanceof ViewGroup) {
            setFGHelper((ViewGroup) elem);
        }
    }

    protected void setElementFG(View elem) {
        if (elem instanceof TextView) {
            ((TextView) elem).setTextColor(csModel.getElemenInactFGColour());
        } else if (elem instanceof EditText) {
            ((EditText) elem).setTextColor(csModel.getElemenInactFGColour());
        } else if (elem instanceof ViewGroup) {
            setFGHelper((ViewGroup) elem);
        }
    }

    //Used to recursively set the text colour of all the inner views
    private void setFGHelper(ViewGroup elem) {
        for (int i = 0; i < elem.getChildCount(); ++i) {
            setElementFG(elem.getChildAt(i));
        }
    }

    protected ResourcesModel getResModel() {
        return rModel;
    }

    protected void hideActionBar() {
        ((Template) getActivity()).hideMenuBar();
    }

    protected void showActionBar() {
        ((Template) getActivity()).showMenuBar();
    }

    /**
     * When a sticky icon is used we will need to use this to destroy it
     */
    protected void killStickyIcon() {
        this.iconSticky = false;
        // actionButton is null if no button was ever requested and onPause never ran; the
        // resulting exception is logged rather than thrown.
        try {
            actionButton.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
    }
}
