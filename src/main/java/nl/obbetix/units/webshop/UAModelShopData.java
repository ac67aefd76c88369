/*
 * Keeps one webshop unit's settings: the shop JSON is held in memory for delivery, payment and fee
 * lookups and is also written, together with a second data object and a transaction flag, to a
 * shared SharedPreferences file. getInstance holds a single static instance and replaces it
 * whenever a different unit uid is requested, then opens the preferences. setShopdata must run
 * before the delivery, payment, uid and name getters, because it is the only place that sets
 * jsonShopData and deliveryTimes. Delivery fees are tiers that calculateDeliveryFee walks against
 * a cart total.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.content.SharedPreferences;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelShopData {
    private static final String TAG = UAModelShopData.class.getName();
    /*
     * used as keys in sharedpreferences
     * */
    protected static final String SHARED_PREFERENCES = "shopdatamodel_spref";
    protected static final String TRANSACTION_END_FLAG = "webshop_transaction_flag";
    protected static final String SHOPDATA_JSON_TAG = "shopdata_json";
    protected static final String DATA_JSON_TAG = "data_json";
    /*
     * json tags of the shop data
     * */
    protected static final String TIMES_TAG = "times";
    protected static final String FEES_TAG = "fees";
    protected static final String METHODS_TAG = "methods";
    protected static final String UID_TAG = "uid";
    protected static final String NAME_TAG = "name";
    protected static final String PAYMENT_TAG = "payment";
    protected static final String DELIVERY_TAG = "delivery";
    protected static final String METHOD_FEES_TAG = "method_fees";
    protected static final String SHOP_UID_TAG = "uid";

    /**
     * Static, so every construction replaces the context that getContext returns for all
     * instances.
     */
    protected static Context context;
    private static UAModelShopData shopData;

    private JSONObject jsonShopData; //this jsonobject will get other jsonObjects from it as well
    private JSONArray deliveryTimes;
    private SharedPreferences.Editor editor;
    private SharedPreferences sPref;
    private String unitUid;

    /**
     * Leaves sPref and editor null; getInstance calls setSharedPreferences, so an instance built
     * with this constructor alone cannot store or read preferences.
     */
    public UAModelShopData(Context context, String unitUid) {
        super();
        UAModelShopData.context = context;
        this.unitUid = unitUid;
    }

    public static UAModelShopData getInstance(Context context, String unitUid){
        // A null or different unit uid replaces the cached instance, so switching units drops the
        // previous unit's in-memory shop JSON.
        if (shopData == null || shopData.unitUid == null || !shopData.unitUid.equals(unitUid)) {
            shopData = new UAModelShopData(context, unitUid);
            shopData.setSharedPreferences();
        }

        return shopData;
    }

    public String getUnitUid() {
        return this.unitUid;
    }
    /**
     * Stores the JSON text for getShopdata and keeps the object in memory, then pulls out the
     * delivery times from it.
     */
    public void setShopdata(JSONObject shopdata){
        editor.putString(SHOPDATA_JSON_TAG, shopdata.toString());
        editor.commit();

        jsonShopData = shopdata;

        setDeliveryTimes();
    }
    public void setData(JSONObject elements){
        editor.putString(DATA_JSON_TAG, elements.toString());
        editor.commit();
    }
    public void setTransactionFlag(int flag){
        editor.putInt(TRANSACTION_END_FLAG, flag);
        editor.commit();
    }
    /**
     * Returns 0 when no flag was ever stored.
     */
    public int getTransactionFlag(){
        if (sPref.contains(TRANSACTION_END_FLAG))
            return sPref.getInt(TRANSACTION_END_FLAG, 0);
        else
            return 0;
    }

    private void setSharedPreferences(){
        if (sPref == null) {
            sPref = context.getSharedPreferences(SHARED_PREFERENCES,  Context.MODE_PRIVATE);
            editor = sPref.edit();
        }
    }
    /**
     * Expects delivery.times to be an array of arrays, today's slots first and tomorrow's second;
     * on failure deliveryTimes keeps its earlier value.
     */
    private void setDeliveryTimes(){
        try {
            JSONObject delivery = jsonShopData.getJSONObject(DELIVERY_TAG);
            deliveryTimes = delivery.getJSONArray(TIMES_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    public String getShopUid(){
        String result = null;

        try {
            result = jsonShopData.getString(SHOP_UID_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }
    public JSONArray getDeliveryTimesToday(){
        JSONArray result = null;
        try {
            result = deliveryTimes.getJSONArray(0);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }
    /**
     * Returns the second day's slots, an empty array when only one day is listed, and null when
     * the times array is empty.
     */
    public JSONArray getDeliveryTimesTomorrow(){
        JSONArray result = null;
        if (deliveryTimes.length() > 1) {
            try {
                result = deliveryTimes.getJSONArray(1);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        } else if (deliveryTimes.length() == 1) {
            result = new JSONArray();
        }

        return result;
    }
    public JSONArray getAllDeliveryTimes(){
        return mergeDeliveryTimes(getDeliveryTimesToday(), getDeliveryTimesTomorrow());
    }
    public  JSONArray getPaymentOptions(){
        JSONArray result = null;

        try {
            result = jsonShopData.getJSONObject(PAYMENT_TAG).getJSONArray(METHODS_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }
    /**
     * Each fee entry holds "min" and "fee" strings, as read by calculateDeliveryFee.
     */
    private JSONArray getDeliveryFee() {
        // A delivery section without fees has none, so there is no minimum and no fee.
        JSONArray result = new JSONArray();

        try {
            result = jsonShopData.getJSONObject(DELIVERY_TAG).getJSONArray(FEES_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }
    /**
     * Returns the first fee tier, or null when there are no tiers.
     */
    public JSONObject getMinimumAmount() {
        JSONObject result = null;

        JSONArray fees = getDeliveryFee();
        if (fees.length() > 0) {
            try {
                result = fees.getJSONObject(0);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return result;
    }
    /**
     * Returns the last fee tier, or null when there are no tiers.
     */
    public JSONObject getLowestDeliveryFee() {
        JSONObject result = null;

        JSONArray fees = getDeliveryFee();
        if (fees.length() > 0) {
            try {
                result = fees.getJSONObject(fees.length()-1);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return result;
    }
    public JSONObject getPaymentFees() {
        JSONObject result = null;

        try {
            result = jsonShopData.getJSONObject(PAYMENT_TAG).getJSONObject(METHOD_FEES_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }

    /**
     * Walks the tiers in stored order and, for each whose min is strictly below the cart price,
     * replaces the result with that tier's fee, so the last matching tier wins. Example: tiers
     * {min "0", fee "2,50"} and {min "20", fee "0"}: a cart of 25 gives 0, a cart of exactly 20
     * gives 2.5 and a cart of 0 gives 0.
     */
    public double calculateDeliveryFee(double cartPrice) {
        double result = 0;

        JSONArray fees = getDeliveryFee();
        if (fees.length() > 0) {
            for(int i=0; i<fees.length(); i++){
                String min ="";
                String fee ="";

                try {
                    JSONObject t = fees.getJSONObject(i);
                    min = t.getString("min");
                    fee = t.getString("fee");
                } catch (JSONException e) {
                    // A tier without its "min" or "fee" is left out.
                    UALogger.logException(TAG, e);
                    continue;
                }

                double amt = Double.parseDouble(min.replace(",", "."));
                if (cartPrice > amt) {
                    result = Double.parseDouble(fee.replace(",", "."));
                }
            }
        }

        return result;
    }
    /*
     * merges the delivery times of today and tomorrow into one array
     * */
    private JSONArray mergeDeliveryTimes(JSONArray timesToday, JSONArray timesTomorrow){
        JSONArray times = new JSONArray();

        //set todays delivery times
        for (int i=0; i<timesToday.length(); i++){
            try {
                times.put(timesToday.get(i));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        //set tomorrows delivery times
        for (int i=0; i<timesTomorrow.length(); i++){
            try {
                times.put(timesTomorrow.get(i));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return times;
    }
    protected Context getContext(){
        return UAModelShopData.context;
    }
    /**
     * Reads the stored copy, not the in-memory object: null if nothing was stored, an empty object
     * if the stored text fails to parse.
     */
    public JSONObject getShopdata(){
        JSONObject tempShopdata;

        if (sPref.contains(SHOPDATA_JSON_TAG)){
            tempShopdata = new JSONObject();
            try {
                tempShopdata = new JSONObject(sPref.getString(SHOPDATA_JSON_TAG, ""));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        } else{
            tempShopdata = null;
        }

        return tempShopdata;
    }
    /**
     * Same as getShopdata but for the object stored by setData.
     */
    public JSONObject getData(){
        JSONObject tempData;

        if (sPref.contains(DATA_JSON_TAG)){
            tempData = new JSONObject();
            try {
                tempData = new JSONObject(sPref.getString(DATA_JSON_TAG, ""));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        } else{
            tempData = null;
        }

        return tempData;
    }
    public String getName() {
        String name = null;

        try {
            name = jsonShopData.getString(NAME_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return name;
    }
}
