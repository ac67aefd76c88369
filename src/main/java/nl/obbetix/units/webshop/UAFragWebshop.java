/*
 * Turns a delivery address into a loaded shop catalog. The user can type a search, tap a GPS
 * button, tap the stored home address, or, when the unit has a geofence, get the current location
 * looked up at once. Typed text goes to AddressFromPartialStringTask, whose handler fills the
 * suggestion list and sets uaAddresses to the shown list so that a tapped row index maps into it.
 * A chosen address's postal code is posted to the products API; on success the response goes into
 * the shop data model, the cart gets the shipping address, and UAFragElements opens with the
 * top-level elements. If the shop model's transaction flag is 1 at creation, the finder is skipped
 * and the stored shop data is reused.
 */
package nl.obbetix.units.webshop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAProgressDialog;
import nl.obbetix.geocoder.AddressFromPartialStringTask;
import nl.obbetix.geocoder.GeocodeLocator;
import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiRequest.ApiError;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class UAFragWebshop extends Unit {

    @SuppressWarnings("unused")
    private static final String TAG = UAFragWebshop.class.getName();

    /**
     * Fetched with the same getInstance arguments as shoppingCart.
     */
    private UAModelShoppingCart cart;
    private UAModelWebshop webshopModel;
    private EditText addressTextBox;
    private ListView suggestionList;
    private GeocodeLocator locator;
    private TextView locationResultsHeader;
    private TextView noResultText;
    private UserModel user;
    private UALanguage language;
    private Fontastic clearIcon;
    private RelativeLayout locationButtonLayout;
    private WebshopLocationSearchAdapter suggestions;
    private UAProgressDialog progressDialog;
    private Context context;
    private UAModelShopData shopModel;
    private UAModelShoppingCart shoppingCart;
    private RelativeLayout storedAddressLayout;
    public static final String LOCATION_ADDRESS = "address";

    private List<UAAddress> coolAddresses = new ArrayList<>();

    /**
     * Keys of the products API response: the shop object is read from result.data.shop.
     */
    private String DATA_TAG = "data";
    private String SHOP_TAG = "shop";

    /**
     * Addresses behind the current rows; result handlers replace it, and the row click listener
     * reads from it by index.
     */
    private List<UAAddress> uaAddresses = new ArrayList<>();

    /**
     * Posts and cancels the pending search Runnable. handleSearch replaces it with the handler
     * that receives geocoder results, and later posts and removals go through that replacement.
     */
    private Handler locationHandler = new Handler();
    /**
     * The last search posted from the TextWatcher, kept so the next keystroke can remove it if it
     * has not run yet.
     */
    private Runnable delayedAction = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated in both branches so a view is returned even when reRoute navigates away at
        // once.
        rootView = inflater.inflate(R.layout.webshop_location_finder, container, false);
        webshopModel = (UAModelWebshop) getUnitModel();
        // The shop data and cart models are keyed by the unit uid, so each webshop unit keeps its
        // own data.
        shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
        shoppingCart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
        cart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());

        // transactionFlagSet also resets the flag, so a value of 1 sends this screen to the
        // catalog only once.
        if (transactionFlagSet() == 1) {
            reRoute();
        } else {
            // Kept for setAdapter, which builds each suggestion adapter with it.
            context = rootView.getContext();
            setBackgroundColour(csModel.getContentBGColourNoAlpha());

            user = UserModel.getInstance(getActivity());
            language = UAModel.getInstance(getActivity()).getLanguage();
            locator = new GeocodeLocator(getActivity());

            setUnitTitle(getUnitModel().getName());

            // The geofence callback uses locationResultsHeader, suggestions and addressTextBox,
            // which are bound by the calls below.
            checkGeofence();

            // setAddressTextBox creates suggestionList and the first adapter, which
            // handleAddressSelection and handleSuggestions need.
            setAddressTextBox();
            handleAddressSelection();
            setGpsSearchButton();
            handleSuggestions();
        }
        return rootView;
    }

    /**
     * Opens the catalog from shop data already stored instead of calling the API. It clears the
     * flag, drops out-of-stock entries, builds the top-level elements from the stored response,
     * and empties the cart before navigating. It writes into getArguments(), so the fragment must
     * have been given arguments.
     */
    private void reRoute() {
        Bundle b = getArguments();
        JSONObject tempObject = shopModel.getShopdata();
        shopModel.setShopdata(tempObject);
        shopModel.setTransactionFlag(0);
        shoppingCart.clearOutOfStocks();
        CatalogDataHandler dataParser = new CatalogDataHandler(getActivity(), shopModel.getData());
        ArrayList<UAModelElement> elements = dataParser.getTopLevelElements();
        b.putParcelableArrayList("elements", elements);
        shoppingCart.removeItems();
        navigateTo(new UAFragElements(), b, true);
    }

    /**
     * Reads the transaction flag and resets it to 0 at once; with no shop model it returns 0,
     * which leads to the normal finder setup.
     */
    private int transactionFlagSet() {
        int transactionFlag = 0;
        if (shopModel != null) {
            transactionFlag = shopModel.getTransactionFlag();
            shopModel.setTransactionFlag(0);
        }
        return transactionFlag;
    }

    /**
     * When the unit has a geofence, asks once for the current location. A found address fills the
     * box and loads shop data, which navigates on success; no address only hides the results
     * header.
     */
    private void checkGeofence() {
        if (webshopModel.getGeofence()) {

            Handler gpsHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    UAAddress address = (UAAddress) msg.obj;
                    if(address != null) {
                        locationResultsHeader.setVisibility(View.VISIBLE);
                        suggestions.clear();
                        // Setting the text also fires the TextWatcher from handleSuggestions, so a
                        // search for this address starts as well.
                        addressTextBox.setText(address.getFormattedAddress());
                        requestDataAndGoNext(address, true);
                    } else {
                        locationResultsHeader.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
            locator.makeCurrentLocation(gpsHandler);
        }
    }

    /**
     * Binds the labels of the GPS and stored-address buttons and attaches their click handlers.
     */
    private void setGpsSearchButton() {
        TextView locationButtonHeader = (TextView) rootView.findViewById(R.id.webshop_location_button_header);
        Fontastic locationButtonIcon = (Fontastic) rootView.findViewById(R.id.webshop_location_button_icon);
        TextView locationButtonText = (TextView) rootView.findViewById(R.id.webshop_location_button_text);
        Fontastic locationButtonArrow = (Fontastic) rootView.findViewById(R.id.webshop_location_button_arrow);
        locationResultsHeader = (TextView) rootView.findViewById(R.id.webshop_location_results_header);

        locationResultsHeader.setText(language.getString(UALanguage.UALang.catalog_order_label_searchresults));
        locationButtonHeader.setText(language.getString(UALanguage.UALang.catalog_order_label_mylocation));
        locationButtonIcon.setText(R.string.icon_navigate);
        locationButtonText.setText(language.getString(UALanguage.UALang.catalog_order_button_location));
        locationButtonArrow.setText(getResources().getString(R.string.icon_arrow_right));

        locationButtonLayout = (RelativeLayout) rootView.findViewById(R.id.webshop_location_button_layout);

        locationButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // With the GPS provider off, only an alert is shown and no location is requested.
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (gpsEnabled == true) {
                    // The progress dialog stays up until the location callback runs, and it is
                    // dismissed whether or not an address came back.
                    progressDialog = UAProgressDialog.getInstance(getActivity());
                    progressDialog.init(null);
                    Handler gpsHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            UAAddress address = (UAAddress) msg.obj;
                            if(address != null) {
                                locationResultsHeader.setVisibility(View.VISIBLE);
                                suggestions.clear();
                                // Unlike the geofence path, this only fills the box; the
                                // TextWatcher then searches and the user picks a row.
                                addressTextBox.setText(address.getFormattedAddress());
                            }
                            progressDialog.dismiss();
                            return false;
                        }
                    });
                    locator.makeCurrentLocation(gpsHandler);
                } else {
                    UAMessage.displayGeneralAlert(getActivity(),
                            getLanguageString(UALang.general_alert_no_gps_title),
                            getLanguageString(UALang.general_alert_no_gps_text),
                            getLanguageString(UALang.general_alert_no_gps_button), null);
                }
            }
        });

        storedAddressLayout = (RelativeLayout) rootView.findViewById(R.id.webshop_address_button_layout);

        // A part counts as missing when it is null or the literal string "null"; the
        // stored-address button is shown only when street, postal code, city and country are all
        // present.
        if (user.getStreet() == null || user.getStreet().equals("null")
                || user.getPostalcode() == null || user.getPostalcode().equals("null")
                || user.getCity() == null || user.getCity().equals("null")
                || user.getCountry() == null || user.getCountry().equals("null")) {
            storedAddressLayout.setVisibility(View.GONE);
        } else {
            TextView addressButtonHeader = (TextView) rootView.findViewById(R.id.webshop_address_button_header);
            Fontastic addressButtonArrow = (Fontastic) rootView.findViewById(R.id.webshop_address_button_arrow);
            TextView addressButtonText = (TextView) rootView.findViewById(R.id.webshop_address_button_text);

            addressButtonHeader.setText(language.getString(UALanguage.UALang.catalog_order_label_homeaddress));
            // Shows the street on the first line and the postal code, city and country on the
            // second, separated by spaces.
            addressButtonText.setText(user.getStreet() + "\n" + user.getPostalcode() + " " + user.getCity() + " " + user.getCountry());
            addressButtonArrow.setText(getResources().getString(R.string.icon_arrow_right));

        }

        // Attached even when the layout is hidden.
        storedAddressLayout.setOnClickListener(new View.OnClickListener() {
            String partial;
            @Override
            public void onClick(View v) {
                // The four stored parts are joined by spaces and geocoded like typed text.
                partial = user.getStreet() + " " + user.getPostalcode() + " " + user.getCity() + " " + user.getCountry();
                Handler locationHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Get suggestions
                        uaAddresses = (List<UAAddress>) msg.obj;
                        // Parse result
                        ArrayList<UAAddress> filteredResults = parseAddressResults(uaAddresses, partial);
                        // The first filtered result is used directly; if nothing is left after
                        // filtering, nothing happens.
                        if (filteredResults.size() > 0) {
                            suggestions.clear();
                            uaAddresses = filteredResults;
                            requestDataAndGoNext(uaAddresses.get(0), true);
                        }
                        return false;
                    }
                });
                AddressFromPartialStringTask task = new AddressFromPartialStringTask(getActivity(), locationHandler, null);
                task.execute(partial.toString());
            }
        });
    }

    /**
     * Each change to the trimmed text removes the pending search. Empty text restores the start
     * view; other text posts a new search without delay. Example: if "ams" is typed and then
     * "amst" before the first Runnable runs, only the "amst" search is made.
     */
    private void handleSuggestions() {
        addressTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchString = s.toString().trim();
                if (searchString.length() == 0) {
                    if (delayedAction != null) {
                        locationHandler.removeCallbacks(delayedAction);
                    }
                    initEmptyTextView();
                }

                if (searchString.length() > 0) {
                    final String partial = s.toString().trim();
                    if (delayedAction != null) {
                        locationHandler.removeCallbacks(delayedAction);
                    }
                    delayedAction = new Runnable() {
                        public void run() {
                            handleSearch(partial);
                        }
                    };
                    // Execute
                    locationHandler.post(delayedAction);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Restores the start state: results, no-result text and suggestion list are hidden, the
     * cleared adapter is rebound, and the GPS button is shown again. The stored-address button
     * follows the same four-part rule as in setGpsSearchButton.
     */
    private void initEmptyTextView() {
        locationResultsHeader.setVisibility(View.GONE);
        noResultText.setVisibility(View.GONE);
        suggestions.clear();
        suggestionList.setAdapter(suggestions);
        suggestionList.setVisibility(View.GONE);
        locationButtonLayout.setVisibility(View.VISIBLE);
        if (user.getStreet() == null || user.getStreet().equals("null")
                || user.getPostalcode() == null || user.getPostalcode().equals("null")
                || user.getCity() == null || user.getCity().equals("null")
                || user.getCountry() == null || user.getCountry().equals("null")) {
            storedAddressLayout.setVisibility(View.GONE);
        } else {
            storedAddressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to results mode by hiding both buttons, then geocodes the text. The replaced
     * locationHandler receives the address list in msg.obj.
     */
    private void handleSearch(String parts) {
        final String partial = parts;
        locationResultsHeader.setVisibility(View.VISIBLE);
        suggestionList.setVisibility(View.VISIBLE);
        storedAddressLayout.setVisibility(View.GONE);
        locationButtonLayout.setVisibility(View.GONE);
        locationHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                uaAddresses = (List<UAAddress>) msg.obj;
                // An empty geocoder result shows the no-result text and hides the list.
                if (!uaAddresses.isEmpty()) {
                    // Parse result
                    ArrayList<UAAddress> filteredResults = parseAddressResults(uaAddresses, partial);
                    // Results from the geocoder can all be dropped by parseAddressResults; this
                    // case also shows the no-result text.
                    if(filteredResults.size() == 0) {
                        noResultText.setVisibility(View.VISIBLE);
                        suggestionList.setAdapter(null);
                    } else if (filteredResults.size() > 0) {
                        suggestionList.setVisibility(View.VISIBLE);
                        noResultText.setVisibility(View.GONE);
                        suggestions.clear();
                        // The tapped row is read from uaAddresses, so it holds the shown list.
                        uaAddresses = filteredResults;
                        // A new adapter is built over the filtered list so the rows match
                        // uaAddresses.
                        setAdapter(filteredResults);
                    }
                } else {
                    suggestions.clear();
                    suggestionList.setAdapter(null);
                    suggestionList.setVisibility(View.GONE);
                    locationButtonLayout.setVisibility(View.GONE);
                    noResultText.setVisibility(View.VISIBLE);
                }

                // If the box was emptied while the request ran, the start view is restored so
                // stale results are not left on screen.
                if(addressTextBox.getText().toString().length() == 0) {
                    initEmptyTextView();
                }
                return false;
            }
        });

        AddressFromPartialStringTask task = new AddressFromPartialStringTask(getActivity(), locationHandler, null);
        task.execute(partial.toString());
    }


    /**
     * Uses the tapped row index in uaAddresses. setText fires the TextWatcher and starts a search
     * for the formatted address, while requestDataAndGoNext loads shop data for that address.
     */
    private void handleAddressSelection() {
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int selectIndex, long id) {
                addressTextBox.setText(uaAddresses.get(selectIndex).getFormattedAddress());
                //go to next page
                requestDataAndGoNext(uaAddresses.get(selectIndex), true);
                suggestions.clear();
            }
        });
    }

    /**
     * Binds the search box and the list and sets the first adapter over the empty uaAddresses, so
     * suggestions is not null when handlers call clear.
     */
    private void setAddressTextBox() {
        noResultText = (TextView) rootView.findViewById(R.id.webshop_location_noresult);
        noResultText.setText(getLanguageString(UALang.catalog_order_search_alert_noresults));
        addressTextBox = (EditText) rootView.findViewById(R.id.catalog_address_box);
        addressTextBox.setHint(language.getString(UALanguage.UALang.catalog_order_label_location));
        super.setElementFG(addressTextBox);
        suggestionList = (ListView) rootView.findViewById(R.id.location_suggestion_container);
        setAdapter(uaAddresses);
        clearIcon = (Fontastic) rootView.findViewById(R.id.catalog_address_box_clear);

        // On press, the text is cleared, and through the TextWatcher the view is reset, and the
        // icon turns dark grey; on release it turns black. Returning true consumes the gesture so
        // the release event still arrives.
        clearIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    addressTextBox.setText("");
                    clearIcon.setTextColor(getResources().getColor(R.color.dark_grey));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    clearIcon.setTextColor(Color.BLACK);
                }
                return true;
            }
        });
    }

    /**
     * A new adapter is made on each call and bound to the given list, and it replaces the
     * suggestions field used by clear elsewhere.
     */
    private void setAdapter(List<UAAddress> addresslist) {
        suggestions = new WebshopLocationSearchAdapter(context, R.layout.webshop_location_item, addresslist);
        suggestionList.setAdapter(suggestions);
    }

    /**
     * Keeps each address that has both a postal code and a formatted address, in input order. The
     * postal code is what requestDataAndGoNext sends to the API.
     */
    private ArrayList<UAAddress> parseAddressResults(List<UAAddress> uaAddressList, String partial) {
        ArrayList<UAAddress> results = new ArrayList<>();
        for (UAAddress u : uaAddressList) {
            if (u.getPostalCode() != null && u.getFormattedAddress() != null) {
                String address = u.getFormattedAddress().toLowerCase();
                String[] parts = partial.split(" ");
                results.add(u);
            }
        }
        return results;
    }

    /**
     * The OK button pops the back stack, leaving this screen after a failed load.
     */
    private void generalAlert() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getLanguageString(UALang.general_alert_title));
        builder.setMessage(getLanguageString(UALang.general_alert_text));
        builder.setPositiveButton(getLanguageString(UALang.general_alert_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getFragmentManager().popBackStack();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Posts the address's postal code to the products API for this unit. In the reply, arg1 1
     * means success with a JSONObject and 0 means failure with an ApiError; other values do
     * nothing. Every call in this class passes goNext as true.
     */
    private void requestDataAndGoNext(final UAAddress address, final boolean goNext) {
        Handler productDataHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean response = true;
                if (msg.arg1 == 1) {
                    UAModelShoppingCart cart = UAModelShoppingCart.getInstance(getActivity(), getUnitModel().getUid());
                    // The shipping address is set before parsing, so it stays set even when the
                    // response is missing data or shop.
                    cart.setShippingAddress(address);
                    JSONObject result = (JSONObject) msg.obj;
                    JSONObject data = new JSONObject();
                    JSONObject shop = new JSONObject();
                    try {
                        // A missing data or shop key throws, which logs the error, shows an alert
                        // and skips navigation.
                        data = result.getJSONObject(DATA_TAG);
                        shop = data.getJSONObject(SHOP_TAG);
                        shopModel.setShopdata(shop);
                        // The full response is stored too; reRoute later builds the catalog from
                        // it.
                        shopModel.setData(result);
                    } catch(JSONException e) {
                        response = false;
                        UALogger.logException(TAG, e);
                        generalAlert();
                    }

                    if (response) {
                        CatalogDataHandler dataParser = new CatalogDataHandler(getActivity(), result);
                        ArrayList<UAModelElement> elements = dataParser.getTopLevelElements();
                        Bundle b = new Bundle();
                        b.putParcelableArrayList("elements", elements);
                        if (goNext) {
                            // Out-of-stock entries are cleared before the catalog opens.
                            shoppingCart.clearOutOfStocks();
                            UAFragElements fragment = new UAFragElements();
                            navigateTo(fragment, b, true);
                        }
                    }
                    //HANDLE BAD REQUEST
                } else if (msg.arg1 == 0) {
                    //Handle error
                    ApiError error = (ApiError) msg.obj;
                    // The error's key is looked up as a language string for the alert text.
                    UAMessage.displayGeneralAlert(getActivity(),
                            getLanguageString(UALang.general_alert_title),
                            getLanguageString(error.getKey()),
                            getLanguageString(UALang.general_alert_button_ok), null);
                }
                return false;
            }
        });

        // A null address sends no request, so the handler never runs.
        if (address != null) {
            JSONObject locationObject = new JSONObject();
            try {
                locationObject.put("postcode", address.getPostalCode());
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
            // The URL is the base API URL, then the products path, then the unit uid.
            ApiRequest.makeRequestForResponse(true,
                    getString(R.string.base_api_url) + getString(R.string.webshop_products_api_url) + getUnitModel().getUid(),
                    getActivity(), locationObject,
                    "basic", productDataHandler);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when onCreateView took the reRoute path. Clearing the text fires the TextWatcher,
        // which cancels any pending search and restores the start view.
        if (addressTextBox != null) {
            addressTextBox.setText("");
        }
    }
}
