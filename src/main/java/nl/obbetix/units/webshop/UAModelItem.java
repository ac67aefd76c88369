/*
 * Models one shop item held as a JSON object, reading its name, texts, tag, images and detail rows
 * from the object returned by toJsonObject() and pricing it from the chosen variation plus
 * selected options. The variation manager is built eagerly from "variations" in both constructors,
 * while the option manager is built lazily from "options" on first use. Getters log a
 * JSONException and return null, false or a possibly partial list rather than throwing. The Parcel
 * constructor and CREATOR let items travel through Android parcels and rebuild the variation
 * manager from the restored JSON.
 */
package nl.obbetix.units.webshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UAModelItem extends UAModelElement {
    private static final String TAG = UAModelItem.class.getName();

    protected static final String TYPE = "item";

    private static final String DESCRIPTION_TAG = "description";
    private static final String SUMMARY_TAG = "summary";
    private static final String OPTIONS_TAG = "options";
    private static final String TAG_TAG = "tag";
    private static final String NAME_TAG = "name";
    private static final String IMAGES_TAG = "images";
    private static final String THUMB_TAG = "thumb";



    private ManagerItemOptions itemOptions;
    private ManagerItemVariation itemVariation;

    /**
     * Builds the variation manager from the "variations" array; if that key is absent the
     * exception is only logged and itemVariation stays null.
     */
    protected UAModelItem (JSONObject jsonObject) {
        super (jsonObject);

        try {
            itemVariation = new ManagerItemVariation(jsonObject.getJSONArray("variations"));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }

    @Override protected boolean isType(String type) {
        return type.equals(TYPE);
    }
    @Override protected String getType() { return TYPE; }

    @Override
    public String getName() {
        String name = null;

        try {
            name = this.toJsonObject().getString(NAME_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return name;
    }

    /**
     * An item has no next row, so this returns null.
     */
    @Override
    protected ArrayList<UAModelElement> getNextRow() {
        return null;
    }

    protected String getDescription () {
        String description = null;

        try {
            description = this.toJsonObject().getString(DESCRIPTION_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return description;
    }

    protected String getSummary () {
        String summary = null;

        try {
            summary = this.toJsonObject().getString(SUMMARY_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return summary;
    }

    /**
     * True when there is at least one variation label or a non-empty "options" array. The
     * variation check runs first, so an item with labels never touches "options"; with no labels
     * and no "options" key the exception is logged and the result stays false.
     */
    protected boolean hasVariablePrice() {
        boolean hasVariablePrice = false;

        try {
            if (itemVariation.getAllVariationLabels().size() > 0 || this.toJsonObject().getJSONArray(OPTIONS_TAG).length() > 0)
                hasVariablePrice = true;
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return hasVariablePrice;
    }

    public ManagerItemVariation getVariationManager() {
        return this.itemVariation;
    }

    protected ArrayList<String> getAllVariationLabels() {
        return itemVariation.getAllVariationLabels();
    }

    /**
     * Built lazily on first call and cached; an item without "options" has none.
     */
    public ManagerItemOptions getOptionManager() {
        if (itemOptions == null) {
            try {
                itemOptions = new ManagerItemOptions(this.toJsonObject().getJSONArray(OPTIONS_TAG));
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
                // Caching an empty manager on failure means later calls do not retry the lookup or
                // log again.
                itemOptions = new ManagerItemOptions(new JSONArray());
            }
        }

        return itemOptions;
    }

    /**
     * Sums the selected variation's price and the price adjustment of every selected option,
     * turning a decimal comma into a dot before parsing. Example: variation 7.5, a selected option
     * "1,25" and an unselected "0,50" give 8.75, formatted as "0.00". DecimalFormat follows the
     * default locale, so the text may come out as "8,75".
     */
    public String getPrice() {
        double price = 0.0;

        if (itemVariation.getSelectedVariation() != null)
            price += itemVariation.getSelectedVariation().getPrice();
        
        ManagerItemOptions options = this.getOptionManager();
        List<ManagerItemOptions.Option> selectedOptions = options.getAllOptions();
        for (ManagerItemOptions.Option option : selectedOptions) {
            if (option.isSelected())
                price += Double.valueOf(option.getPriceAdjust().replace(",", "."));
        }

        DecimalFormat f = new DecimalFormat("0.00");
        return f.format(price);
    }

    /**
     * Like getPrice but counts only the selected variation, so unselected options and option
     * adjustments never change it; with no selection it is "0.00".
     */
    public String getBasePrice() {
        double price = 0.0;

        if (itemVariation.getSelectedVariation() != null)
            price += itemVariation.getSelectedVariation().getPrice();

        DecimalFormat f = new DecimalFormat("0.00");
        return f.format(price);
    }

    public String getTag() {
        String result = null;

        try {
            result = this.toJsonObject().getString(TAG_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }

    /**
     * Takes the "thumb" of the first entry in "images" and returns null if the key or entry is
     * missing.
     */
    public String getThumbSrc() {
        String result = null;

        try {
            result = this.toJsonObject().getJSONArray(IMAGES_TAG).getJSONObject(0).getString(THUMB_TAG);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        return result;
    }

    /**
     * Wraps each "images" entry in order; if one entry fails, the entries before it are kept and
     * the rest are dropped.
     */
    protected ArrayList<CarouselItem> getCarousel() {
        ArrayList<CarouselItem> carousels = new ArrayList<>();

        try {
            JSONArray carouselArray = this.toJsonObject().getJSONArray(IMAGES_TAG);
            for (int i = 0; i < carouselArray.length(); i++) {
                carousels.add(new CarouselItem(carouselArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        
        return carousels;
    }

    /**
     * Reads the "details" array the same way, keeping the details parsed before any failing entry.
     */
    protected ArrayList<Detail> getItemDetails() {
        ArrayList<Detail> details = new ArrayList<>();
        
        try {
            JSONArray detailsArray = this.toJsonObject().getJSONArray(Detail.DETAILS_TAG);
            for (int i = 0; i < detailsArray.length(); i++) {
                details.add(new Detail(detailsArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        
        return details;
    }

    /**
     * Wraps one detail object; each getter returns null when its key is missing.
     */
    class  Detail {
        private static final String DETAILS_TAG = "details";
        private static final String ROLE_TAG = "role";
        private static final String LABEL_TAG = "label";
        private static final String VALUE_TAG = "value";

        private JSONObject json;

        private Detail(JSONObject detail) {
            json = detail;
        }

        public String getLabel() {
            String label = null;

            try {
                label = json.getString(LABEL_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }

            return label;
        }

        public String getValue() {
            String value = null;

            try {
                value = json.getString(VALUE_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }

            return value;
        }

        public String getRole() {
            String role = null;

            try {
                role = json.getString(ROLE_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }

            return role;
        }
    }

    /**
     * Wraps one "images" entry and exposes its "thumb" and "source" strings, or null when absent.
     */
    class CarouselItem {
        private static final String IMAGES_TAG = "images";
        private static final String THUMB_TAG = "thumb";
        private static final String SOURCE_TAG = "source";

        private JSONObject json;

        private CarouselItem(JSONObject carouselItem) {
            json = carouselItem;
        }

        public String getThumb() {
            String thumb = null;

            try {
                thumb = json.getString(THUMB_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }

            return thumb;
        }

        public String getSource() {
            String source = null;

            try {
                source = json.getString(SOURCE_TAG);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }

            return source;
        }
    }




    public static final Parcelable.Creator<UAModelItem> CREATOR = new Parcelable.Creator<UAModelItem>() {
        @Override public UAModelItem createFromParcel(Parcel parcel) {
            return new UAModelItem(parcel);
        }

        @Override public UAModelItem[] newArray(int size) {
            return new UAModelItem[size];
        }
    };

    /**
     * super(parcel) must run first because the variation manager is rebuilt from the JSON it
     * restores; itemOptions is not restored and is rebuilt lazily by getOptionManager.
     */
    private UAModelItem(Parcel parcel) {
        super(parcel);

        try {
            itemVariation = new ManagerItemVariation(this.toJsonObject().getJSONArray("variations"));
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
    }
}
