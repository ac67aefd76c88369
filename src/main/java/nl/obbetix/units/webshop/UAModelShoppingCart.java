/*
 * Keeps a shopping cart for one unit in a SharedPreferences file named after the unit uid, storing
 * the items as a JSON array string along with a last-change timestamp, a shipping address and
 * out-of-stock entries. Adding or removing items refreshes the timestamp, and a cart whose
 * timestamp is 24 hours old or more loses its items when an instance is built. getInstance holds
 * one static cart and builds a new one for another uid or when the cached cart is no longer valid.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import nl.obbetix.geocoder.UAAddress;
import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelShoppingCart {
    private static final String TAG = UAModelShoppingCart.class.getName();
    private static final String CART_DATA_TAG = "shopping_cart_data";
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final String OUT_OF_STOCK_TAG = "out_of_stock";
    private static final String VARIATION_TAG = "variation";
    private static final String OPTION_TAG = "option";
    private static final String SHIPPING_ADDR_TAG = "shipping_address";

    private String unitUid;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private static UAModelShoppingCart cart;

    private UAModelShoppingCart(Context context, String unitUid) {
        this.unitUid = unitUid;
        this.preferences = context.getSharedPreferences(unitUid, Context.MODE_PRIVATE);
        editor = preferences.edit();

        // an expired cart loses its items
        if (getTimeStamp() == -1) { editor.commit(); }
        else if (!cartIsValid()) {
            // A cart with no timestamp reads as 0 and counts as expired, so this also runs for a
            // cart that has never held items, and getInstance builds a new instance on each call
            // until an item is added.
            editor.remove(CART_DATA_TAG);
            editor.commit();
        }
    }

    protected static UAModelShoppingCart getInstance (Context context, String unitUid) {
        if (cart == null || cart.unitUid == null || !cart.unitUid.equals(unitUid) || !cart.cartIsValid())
            cart = new UAModelShoppingCart(context, unitUid);

        return cart;
    }



    public String getCartUid() {
        return this.unitUid;
    }

    /**
     * Valid while less than 86,400,000 ms have passed since the stored timestamp; a missing
     * timestamp reads as 0, which is far older than that.
     */
    private boolean cartIsValid(){
        long currTime = System.currentTimeMillis();
        long cartTime = getTimeStamp();
        long period = currTime - cartTime;
        long cartLifetime = 24*60*60*1000; //24h, 60min, 60sec, 1000ms

        return period < cartLifetime;
    }
    private long getTimeStamp(){
        long cartTime = 0L;

        if(preferences.contains(TIMESTAMP_TAG))
            cartTime = preferences.getLong(TIMESTAMP_TAG, -1L);

        return cartTime;
    }

    public void setShippingAddress(UAAddress address) {
        editor.putString(SHIPPING_ADDR_TAG, address.toJsonObject().toString());
        editor.commit();
    }

    /**
     * A missing address reads as "" and fails to parse, so this returns null.
     */
    public UAAddress getShippingAddress() {
        String addressJson = preferences.getString(SHIPPING_ADDR_TAG, "");
        UAAddress address;

        try {
            address = new UAAddress(new JSONObject(addressJson));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
            address = null;
        }

        return address;
    }

    /**
     * Appends to the end, so the order from getItems matches the indices that removeItem expects.
     */
    protected void addItem(UAModelItem item) {
        String itemsJString = preferences.getString(CART_DATA_TAG, null);
        JSONArray itemsArray = null;
        try {
            if (itemsJString != null) {
                itemsArray = new JSONArray(itemsJString);
            } else {
                itemsArray = new JSONArray();
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        itemsArray.put(item.toJsonObject());

        editor.putString(CART_DATA_TAG, itemsArray.toString());
        editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Rebuilds the array without the given index; an index outside the array keeps every item but
     * still refreshes the timestamp.
     */
    protected void removeItem(int index) {
        JSONArray newItemsArray = new JSONArray();
        String itemsJString = preferences.getString(CART_DATA_TAG, null);
        try {
            JSONArray itemsArray = new JSONArray(itemsJString);

            for (int i = 0; i < itemsArray.length(); i++) {
                if (i != index) {
                    newItemsArray.put(itemsArray.get(i));
                }
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        editor.putString(CART_DATA_TAG, newItemsArray.toString());
        editor.putLong(TIMESTAMP_TAG, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Creates new item objects on every call, so changes made to them are not written back to the
     * cart.
     */
    protected ArrayList<UAModelItem> getItems() {
        String itemsJString = preferences.getString(CART_DATA_TAG, null);
        ArrayList<UAModelItem> orderItems = new ArrayList<>();
        if (itemsJString != null) {
            try {
                JSONArray ordersJsonArray = new JSONArray(itemsJString);
                for (int i = 0; i < ordersJsonArray.length(); i++) {
                    orderItems.add(new UAModelItem(ordersJsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return orderItems;
    }

    /**
     * Sums each item's formatted price after turning a decimal comma into a dot, since item prices
     * are formatted in the default locale; the total is formatted again as "0.00".
     */
    public String getPrice() {
        double price = 0.0;
        ArrayList<UAModelItem> cartItems = getItems();
        for (UAModelItem item : cartItems)
        {
            price += Double.valueOf(item.getPrice().replace(",", "."));
        }

        DecimalFormat f = new DecimalFormat("0.00");
        return f.format(price);
    }

    /**
     * Removes items from the last index down so the remaining indices stay valid; each removal
     * rewrites the stored array and timestamp.
     */
    public void removeItems() {
        for (int i = cart.getItems().size() - 1; i >= 0; i--) {
            cart.removeItem(i);
        }
    }

    public void setOutOfStocks(JSONArray jsonOutOfStocks){
        editor.putString(OUT_OF_STOCK_TAG, jsonOutOfStocks.toString());
        editor.commit();
    }

    /**
     * Takes the "variation" value when an entry has one and "option" otherwise; entries with
     * neither are skipped.
     */
    public ArrayList<String> getOutOfStocks(){
        ArrayList<String> outOfStock = new ArrayList<>();

        JSONArray jsonOutOfStock = new JSONArray();
        try {
            if (preferences.contains(OUT_OF_STOCK_TAG))
                jsonOutOfStock = new JSONArray(preferences.getString(OUT_OF_STOCK_TAG, ""));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        for (int i=0; i<jsonOutOfStock.length(); i++){
            try {
                JSONObject stock = jsonOutOfStock.getJSONObject(i);
                if (stock.has(VARIATION_TAG)) {
                    outOfStock.add(stock.getString(VARIATION_TAG));
                } else if (stock.has(OPTION_TAG)){
                    outOfStock.add(stock.getString(OPTION_TAG));
                }
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return outOfStock;
    }

    public void clearOutOfStocks(){
        if (preferences.contains(OUT_OF_STOCK_TAG)){
            editor.remove(OUT_OF_STOCK_TAG);
            editor.commit();
        }
    }
}
