/*
 * Feeds a list of cart entries into list rows and marks any row whose chosen variation or option
 * appears in a list of out-of-stock uids. The constructor takes the entries, the out-of-stock uids
 * and a listener, and reads colours and translated strings from the shared UAModel instance. Each
 * getView call fills in the title, option text, variation text and price, then wires the remove
 * button to a confirmation dialog. Confirming the dialog sends the row's index to the listener
 * with UAFragShoppingCart.ADAPTER_REMOVE_TAG, and the listener does the removal itself.
 */
package nl.obbetix.units.webshop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.volvoniham.R;

public class WebshopCartAdapter extends BaseAdapter {

    private Context                 context;

    private ArrayList<UAModelItem>  items;
    /**
     * Uids of variations and options reported as out of stock; getView checks each row's selected
     * variation uid and each selected option uid against this list with contains.
     */
    private ArrayList<String>       outOfStocks;

    /**
     * Receives the remove message once the user confirms the dialog; it is called without a null
     * check, so it must be set.
     */
    private AdapterMessageListener  listener;

    private ColorSchemeModel        colorScheme;
    /**
     * Supplies the foreground colour for the title and the price.
     */
    private ColorSchemeModel        csModel;
    /**
     * Supplies the translated texts for the stock notices and the remove dialog.
     */
    private UALanguage              language;

     /**
     * Constructor
     *
     * @param items       the List of ModelItem objects to be added to the ListView
     * @param context       the context in which the list is presented
     */
    public WebshopCartAdapter(ArrayList<UAModelItem> items, Context context, ArrayList<String> outOfStocks, AdapterMessageListener listener) {
        this.items  = items;
        this.context  = context;
        this.listener = listener;
        this.outOfStocks = outOfStocks;

        // Both values are read once through UAModel.getInstance, so the colours and the language
        // stay as they were when the adapter was built.
        this.csModel = UAModel.getInstance(context).getColorSchemeModel();
        this.language = UAModel.getInstance(context).getLanguage();
    }

    @Override
    public int getCount() {
        // The count is read from the shared list on every call, so entries the list's owner adds
        // or removes change the row count at the next layout.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // A recycled row still shows an earlier item's notice, options and variations; they
            // are hidden below until this item shows its own.
            view = inflater.inflate(R.layout.webshop_cart_widget, null);
        }

        UAModelItem item = items.get(index);

        // The notice is hidden first, so a reused row shows it only when this entry has a stock
        // problem.
        TextView outOfStockMess = (TextView) view.findViewById(R.id.webshop_out_of_stock);
        outOfStockMess.setVisibility(View.GONE);


        // The variation check comes first: option stock is checked only when the selected
        // variation is in stock, so a row shows at most one of the two messages.
        if (outOfStocks.contains(item.getVariationManager().getSelectedVariation().getUid())) {
            outOfStockMess.setVisibility(View.VISIBLE);
            outOfStockMess.setText(this.language.getString(UALanguage.UALang.catalog_order_basket_variation_no_stock));
        } else {
            for (int i = 0; i < item.getOptionManager().getSelectedOptions().size(); i++) {
                ManagerItemOptions.Option option = item.getOptionManager().getSelectedOptions().get(i);
                String optionUid = option.getUid();

                // If several options are out of stock, each one sets the same message, and the
                // text does not say which option it is.
                if (outOfStocks.contains(optionUid)) {
                    outOfStockMess.setVisibility(View.VISIBLE);
                    outOfStockMess.setText(this.language.getString(UALanguage.UALang.catalog_order_basket_option_no_stock));

                    // Besides showing the notice, this sets the option's stock to 0 on the shared
                    // model object, so the change lasts beyond this row and is seen by other code
                    // that holds the same item.
                    option.setStock(0);
                }
            }
        }

        TextView itemNameText = (TextView) view.findViewById(R.id.webshop_cart_title);
        itemNameText.setText(item.getName());
        itemNameText.setTextColor(this.csModel.getElemenInactFGColour());


        TextView itemOptions = (TextView) view.findViewById(R.id.webshop_cart_options);
        // Joins the option values with ", ", e.g. "Red", "XL" becomes "Red, XL"; with no options
        // the string stays empty and the view stays hidden.
        itemOptions.setVisibility(View.GONE);
        String optionText = "";
        for (int i = 0; i < item.getOptionManager().getSelectedOptions().size(); i++) {
            ManagerItemOptions.Option option = item.getOptionManager().getSelectedOptions().get(i);

            optionText += option.getValue();
            if (i < item.getOptionManager().getSelectedOptions().size() - 1) {
                optionText += ", ";
            }
        }
        if (!optionText.equals("")) {
            itemOptions.setVisibility(View.VISIBLE);
            itemOptions.setText(optionText);
        }


        // For each selected variation, the values of its labels are added in label order and
        // joined by ", " within that variation, e.g. labels with the values Blue and M give "Blue,
        // M".
        TextView itemVariations = (TextView) view.findViewById(R.id.webshop_cart_variations);
        itemVariations.setVisibility(View.GONE);
        String variationText = "";

        for (int j = 0; j < item.getVariationManager().getSelectedVariations().size(); j++) {
            ManagerItemVariation.Variation variation = item.getVariationManager().getSelectedVariations().get(j);

            for (int k = 0; k < variation.getLabels().size(); k++) {
                variationText += variation.getValueForLabel(variation.getLabels().get(k));

                if (k < variation.getLabels().size() - 1) {
                    variationText += ", ";
                }
            }
        }

        if (!variationText.isEmpty()) {
            itemVariations.setVisibility(View.VISIBLE);
            itemVariations.setText(variationText);
        }

        TextView itemPriceText = (TextView) view.findViewById(R.id.webshop_cart_price);
        String currency = this.context.getString(R.string.currency);
        // The text is the currency resource, a space, then the price as a string, e.g. a currency
        // of EUR and a price of 12.5 give "EUR 12.5".
        itemPriceText.setText(String.format("%s%s", currency + " ", item.getPrice()));
        itemPriceText.setTextColor(this.csModel.getElemenInactFGColour());

        Fontastic removeButton = (Fontastic) view.findViewById(R.id.webshop_cart_widget_remove);

        removeButton.setTag(0);
        // The listener is replaced on every call, so a reused row's button reports this call's
        // index and not the index the row was first built for.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only the positive button reaches the adapter listener; the cancel button has no
                // handler and just closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(language.getString(UALanguage.UALang.catalog_order_remove_basket_alert_title))
                        .setMessage(language.getString(UALanguage.UALang.catalog_order_remove_basket_alert_text))
                        .setPositiveButton(
                                language.getString(UALanguage.UALang.catalog_order_remove_basket_alert_remove),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        listener.setMessage(v, index, UAFragShoppingCart.ADAPTER_REMOVE_TAG);
                                    }
                                })
                        .setNegativeButton(
                                language.getString(UALanguage.UALang.catalog_order_remove_basket_alert_cancel), null
                        )
                        .show();
            }
        });

        // Clearing the row's own click handler leaves the remove button as the row's only action,
        // and it also drops any handler that an earlier use of a reused row may have set.
        view.setOnClickListener(null);

        return view;
    }

}
