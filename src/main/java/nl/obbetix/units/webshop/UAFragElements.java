/*
 * Shows one level of a webshop catalogue from the element list passed in the arguments, either as
 * a grid of categories or as a one-column list of items. Tapping a category opens a new instance
 * of this fragment on that category's child elements and name, so each level is its own fragment
 * on the back stack. Tapping an item opens its detail screen. The item adapter reports its button
 * presses back through setMessage, which either opens the detail screen or adds the item to the
 * cart. Only the level opened without a category title shows the search box, which swaps the grid
 * for matching items as the user types. The cart icon in the activity header is shown while a
 * level with elements is built and hidden on pause.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;

public class UAFragElements extends Unit implements AdapterMessageListener{
	private static final String TAG = UAFragElements.class.getName();
	
	/**
	 * Argument keys for the element list to show and, below the top level, the title of the
	 * category the list came from; the title key is also passed on to the detail screen.
	 */
	protected final static String ELEMENT_LIST_TAG        = "elements";
	protected final static String CATEGORY_TITLE          = "category_name";
	/**
	 * Keys read from the shop data's minimum-amount and lowest-delivery-fee JSON objects; both
	 * objects are read with MIN_TAG.
	 */
	protected final static String FEE_TAG                 = "fee";
	protected final static String MIN_TAG                 = "min";
	
	private Bundle   bundle; 
	private GridView elementList;
	private UAModelWebshop  webshopModel;
	private UAModelShoppingCart shoppingCart;
	private UAModelShopData shopModel;
	private TextView        cartIconBadge;
	private RelativeLayout  cartIconWrapper;
	private EditText        searchBox;
	private LinearLayout    searchBoxWrapper;
	private TextView        noResult;
	private Fontastic       cartIcon;
	
	/**
	 * Elements of this level as read from the arguments; it stays null when the arguments carry no
	 * list.
	 */
	private ArrayList<UAModelElement> elements;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.webshop_category_view, container, false);
		setBackgroundColour(csModel.getContentBGColourNoAlpha());
		
		bundle = getArguments();
		webshopModel = (UAModelWebshop) getUnitModel();
		shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
		shoppingCart   = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
		// Out-of-stock entries are removed before setCartIcon reads the cart size, so the badge
		// count does not include them.
		shoppingCart.clearOutOfStocks();
		
		// Without the element list only the inflated layout and background remain: the title,
		// list, search box and cart icon are all skipped, and onPause then finds no cart wrapper
		// to hide.
		if(bundle.containsKey(ELEMENT_LIST_TAG)) {
			elements = bundle.getParcelableArrayList(ELEMENT_LIST_TAG);

			// Items on this level have their chosen variations and options reset each time the
			// level is built.
			for (UAModelElement element: elements) {
				if(element instanceof UAModelItem) {
					((UAModelItem)element).getVariationManager().clearAllVariations();
					((UAModelItem)element).getOptionManager().clearAllOptions();
				}
			}
			
			setDeliveryFeeHeader();
			makeElementsList();
			setCartIcon();
			
			// A title in the arguments marks a sub-level reached by a category tap; the top level
			// has none, so it shows the webshop name and the search box.
			if(bundle.containsKey(CATEGORY_TITLE)) {
				setUnitTitle(bundle.getString(CATEGORY_TITLE));
				setSearchBox(false);
			}
			else {
				setUnitTitle(webshopModel.getName());
				setSearchBox(true);
			}
		}
		
		return rootView;
	}

	/**
	 * Fills the two fee texts under the catalogue header. When either JSON object is missing, the
	 * wrapper is hidden but the texts are still set with empty amounts. A JSONException is logged,
	 * and it leaves the values read before it in place and the rest empty.
	 */
	private void setDeliveryFeeHeader() {
		String minimumAmount      = "";
		String lowestDeliveryFee  = "";
		String lowestDeliveryFeeAmount = "";
		LinearLayout deliveryFeeWrapper = (LinearLayout) rootView.findViewById(R.id.catalog_delivery_fee_wrapper);
		TextView minimumText = (TextView) rootView.findViewById(R.id.catalog_delivery_fee_minimum);
		TextView lowestFeeText = (TextView) rootView.findViewById(R.id.catalog_delivery_fee_lowest);
		
		try {
			if(shopModel.getMinimumAmount() != null && shopModel.getLowestDeliveryFee() != null) {
				minimumAmount = shopModel.getMinimumAmount().getString(MIN_TAG);
				lowestDeliveryFee = shopModel.getLowestDeliveryFee().getString(MIN_TAG);
				lowestDeliveryFeeAmount = shopModel.getLowestDeliveryFee().getString(FEE_TAG);
			} else {
				deliveryFeeWrapper.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
		}
		minimumText.setText(getLanguageString(UALang.catalog_order_shop_minimum_costs)+": \n"+getString(R.string.currency)+minimumAmount);
		minimumText.setTextColor(getResources().getColor(R.color.dark_grey));
		minimumText.setTextSize(10);
		
		// The amount is compared as a string, so only the exact text 0.00 counts as free: with fee
		// 0.00 and min 25.00 the free-delivery label is shown with 25.00, while with fee 2.50 the
		// fee label is shown with 2.50 and the min value is not shown.
		if(lowestDeliveryFeeAmount.equals("0.00")) {
			lowestFeeText.setText(getLanguageString(UALang.catalog_order_shop_delivery_free_starting)+": \n"+getString(R.string.currency)+lowestDeliveryFee);
		} else {
			lowestFeeText.setText(getLanguageString(UALang.catalog_order_shop_delivery_fee)+": \n"+getString(R.string.currency)+lowestDeliveryFeeAmount);
		}
		
		lowestFeeText.setTextSize(10);
		lowestFeeText.setTextColor(getResources().getColor(R.color.dark_grey));
	}

	/**
	 * Chooses by the first element's type only, so every element must be of that same kind or the
	 * cast in the chosen branch fails. A type other than these two leaves the grid without an
	 * adapter. The column count is reset from the resource because updateItemsAdapter forces one
	 * column.
	 */
	@SuppressWarnings("deprecation")
	private void makeElementsList() {		
		TextView noItemsText = (TextView) rootView.findViewById(R.id.webshop_element_empty_text);
		elementList = (GridView) rootView.findViewById(R.id.webshop_element_list);  
		elementList.setNumColumns(getResources().getInteger(R.integer.webshop_category_columns));
		
		if(!elements.isEmpty()) {
			noItemsText.setVisibility(View.GONE);
			
			if(elements.get(0).getType().equals("category")) {
				setCategoriesAdapter(elements);
			} else if(elements.get(0).getType().equals("item")) {
				ArrayList<UAModelItem> items = new ArrayList<UAModelItem>();
				for(UAModelElement element: elements) {
					items.add((UAModelItem) element);
				}
				updateItemsAdapter(items);
			}
		} else {
			noItemsText.setText(getLanguageString(UALang.catalog_order_no_items_label));
			noItemsText.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	private void setCategoriesAdapter(ArrayList<UAModelElement>elements) {
		// cats is final so the click listener reads, by position, the same list that the adapter
		// shows.
		final ArrayList<UAModelCategory> cats = new ArrayList<UAModelCategory>();
		for(UAModelElement element: elements) {
			cats.add((UAModelCategory) element);
		}
		elementList.setAdapter(new WebshopCategoriesAdapter(getActivity(), R.layout.webshop_category_item, cats));
		
		elementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
				ArrayList<UAModelElement> nextElements = cats.get(position).getNextRow();
				String categoryName = cats.get(position).getName();
				
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList(ELEMENT_LIST_TAG, nextElements);
				bundle.putString(CATEGORY_TITLE, categoryName);
		        
		        navigateTo(new UAFragElements(), bundle, true);
		    }
		});		
        // Category tiles get a transparent selector, while the item list uses the webshop
        // selector.
        elementList.setSelector(R.drawable.transparent_drawable);
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	private void setItemsAdapter(ArrayList<UAModelItem>elements) {
		final ArrayList<UAModelItem> items = new ArrayList<UAModelItem>();
		for(UAModelElement element: elements) {
			items.add((UAModelItem) element);
		}
		elementList.setAdapter(new WebshopItemsAdapter(items, getActivity(), R.layout.webshop_item_widget, this));
		
		elementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    public void onItemClick(AdapterView<?> parent, View view, int selectedIndex, long id) {
				goToDetailsViewWithItem(items.get(selectedIndex));
		    }
		});				
        elementList.setSelector(R.drawable.webshop_selector);		
	}

	@Override
	public void setMessage(View view, int index, int message) {
			// Index is read against the list the adapter shows, which after a search holds the
			// suggestions, not elements.
			UAModelItem item = (UAModelItem) elementList.getAdapter().getItem(index);
			if(item.hasVariablePrice()) {
				Bundle itemBundle = new Bundle();
				itemBundle.putParcelable("item", item);
				itemBundle.putString(CATEGORY_TITLE, bundle.getString(CATEGORY_TITLE)); 
				navigateTo(new UAFragProductDetail(), itemBundle, true);
			} else {
				shoppingCart.addItem(item);
				Toast.makeText(getActivity(), getString(R.string.webshop_item_added_to_cart), Toast.LENGTH_SHORT).show();
			}  
	}


	/**
	 * The no-result text and search views are always resolved and the no-result text hidden; the
	 * watcher is attached only when showing is true, so sub-levels never filter.
	 */
	private void setSearchBox(boolean showing) {
		noResult = (TextView) rootView.findViewById(R.id.webshop_element_search_noresult);
		noResult.setText(getLanguageString(UALang.catalog_order_search_alert_noresults));
		noResult.setVisibility(View.GONE);
		searchBox = (EditText) rootView.findViewById(R.id.webshop_search);
		searchBoxWrapper = (LinearLayout) rootView.findViewById(R.id.catalog_search_box_wrapper);

		setElementFG(searchBox);
		
		if(showing) {
			searchBoxWrapper.setVisibility(View.VISIBLE);
			searchBox.setHint(getLanguageString(UALang.catalog_order_label_search));
			handleItemSearchSuggestions(searchBox);
		} else {
			searchBoxWrapper.setVisibility(View.GONE);
		}
	}
	

	private void handleItemSearchSuggestions(EditText view) {
		// The map is built once from this level's elements when the box is set up, so later
		// changes to them are not seen by the search.
		final HashMap<String, UAModelItem> itemsMap = CatalogDataHandler.getItemsMapFromCategories(elements);

			view.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
			    ArrayList<UAModelItem> suggestions = new ArrayList<UAModelItem>();
						for (HashMap.Entry<String, UAModelItem> entry : itemsMap.entrySet()) {
							String query =  s.toString().toLowerCase();
							String key = entry.getKey();
							UAModelItem value = entry.getValue();	
				   			String keyToLower = key.toLowerCase(); 
				   			// An item without a summary or tag is matched on its other texts.
				   			String summary = value.getSummary() == null ? "" : value.getSummary().toLowerCase();
				   			String tag = value.getTag() == null ? "" : value.getTag().toLowerCase();
				   			
					    	// A case-insensitive substring test on the map key, summary and tag:
					    	// the query cof matches the key Coffee. Each key yields at most one
					    	// suggestion, since the results come from a map. An empty query
					    	// matches every entry, but that list is not used.
					    	if (keyToLower.contains(query) || summary.contains(query) || tag.contains(query)) {
					    		suggestions.add(itemsMap.get(key));
					    	}
						}
				    	
				    	if (s.length() == 0) {
				    		// Empty query: restore the category grid
				    		if(elements != null && !elements.isEmpty() && elements.get(0).getType().equals("category")) {
				    			makeElementsList();
				    			noResult.setVisibility(View.GONE);
				    		}
				    	} else {
				    		// Any non-empty query, hit or miss, replaces the grid with a
				    		// one-column item list; on a miss that list is empty and the no-result
				    		// text shows instead.
				    		if(suggestions.size() > 0) {
				    			noResult.setVisibility(View.GONE);				    			
				    		}else {
				    			suggestions.clear();
				    			noResult.setVisibility(View.VISIBLE);
				    		}

				    		updateItemsAdapter(suggestions);
				    	}	
			    	}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
			    }
			);		
	}

	@SuppressWarnings("deprecation")
	private void updateItemsAdapter(ArrayList<UAModelItem> items) {
		// Items always use one column; makeElementsList restores the resource column count when
		// the category grid comes back.
		elementList.setNumColumns(1);
		setItemsAdapter(items);
	}
	
	/**
	 * The cart views sit in the activity's header, not in rootView, so they are looked up on the
	 * activity. The badge shows the size of the cart's item list, read once here, so it reflects
	 * the cart as it was when this level was built.
	 */
	private void setCartIcon() {
		cartIconWrapper = (RelativeLayout)((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_carticon_wrapper);
		cartIconWrapper.setVisibility(View.VISIBLE);
		cartIconWrapper.setBackgroundColor(csModel.getHeaderBGColour());

		cartIcon = (Fontastic)((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_view_cart_butt);
		cartIcon.setTextColor(csModel.getHeaderButtonInactiveBGColour());
		
		cartIconBadge = (TextView)((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_view_cart_count);
		if(checkHeaderColor()){
			// Requires the badge background to be a GradientDrawable; when the header is red, the
			// badge circle is painted black.
			GradientDrawable circle = (GradientDrawable) cartIconBadge.getBackground();
			circle.setColor(Color.BLACK);
		}
		
		int itemCount = shoppingCart.getItems().size();

		// Has the same view id as cartIconBadge, so this sets the badge text.
		TextView cartCounter = (TextView)((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_view_cart_count);
		cartCounter.setText(String.valueOf(itemCount));
		
		TextView cartViewButt = (TextView)((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_view_cart_butt);
		cartViewButt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigateTo(new UAFragShoppingCart(), null, true);
			}
		});
	}
	

	// True when the header colour is predominantly red
	private boolean checkHeaderColor(){
		boolean result = false;
		// Threshold check: red above 190 with green and blue both below 51, so 220, 30, 30
		// qualifies and 180, 30, 30 does not.
		HashMap<String, Integer> colors = csModel.getRgb(csModel.getHeaderBGColour());
		int red = colors.get("red");
		int green = colors.get("green");
		int blue = colors.get("blue");
		if(red > 190 && green < 51 && blue < 51){
			result = true;
		}
		return result;
	}
	
	private void goToDetailsViewWithItem(UAModelItem item) {
		// An item found by the search is not cleared with the list above, so it is cleared here.
		item.getVariationManager().clearAllVariations();
		item.getOptionManager().clearAllOptions();
		Bundle detailsBundle = new Bundle();
		detailsBundle.putParcelable("item", item);
		// At the top level the arguments hold no title, so null is passed on.
		detailsBundle.putString(CATEGORY_TITLE, bundle.getString(CATEGORY_TITLE));
		navigateTo(new UAFragProductDetail(), detailsBundle, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without an element list the cart icon was never shown.
		if (cartIconWrapper != null) {
			// The icon belongs to the activity, so without this it would stay visible on the
			// screens that follow.
			cartIconWrapper.setVisibility(View.GONE);
		}
	}
}
