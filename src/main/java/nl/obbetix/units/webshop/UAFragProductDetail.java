/*
 * Builds the detail screen for one webshop item. onCreateView reads the parcelled item from the
 * arguments, then sets up variation spinners, option checkboxes, the price labels, the add-to-cart
 * and header cart buttons, an image carousel and a two-page pager holding the details and
 * information layouts. Choosing a spinner value sends the chosen labels and values to the item's
 * variation manager, and the map it returns is used to refill every spinner and recompute the
 * price. Toggling an option checkbox sets that option's selected flag and refreshes the surcharge
 * label next to the base price. The cart is fetched by the webshop uid, as the cart screen also
 * does.
 */
package nl.obbetix.units.webshop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Callback;
import com.viewpagerindicator.TabPageIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.carousel.UACarousel;
import nl.obbetix.custom.CustomViewPager;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UAIconButton;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;

public class UAFragProductDetail extends Unit {

	private static final String TAG = UAFragProductDetail.class.getName();
	
	/**
	 * Price string of the item without surcharges. It stays null until initBaseVariationPrice
	 * runs: updatePrice calls it on its first call, and onResume calls it again.
	 */
	private String basePrice;
	private UAModelItem item;
	private UAModelWebshop webshopModel;
	private UAModelShoppingCart shoppingCart;
	/**
	 * Holds whichever spinner a loop looked up last. updateVariationsSelectors and
	 * setSelectionListeners reassign it for each row, so between calls it does not refer to any
	 * fixed selector.
	 */
	private UASpinnerSelector uaSelector;
	private RelativeLayout detailsView;
	private RelativeLayout informationView;
	private TextView priceAddView;
	private TextView cartIconBadge;
	private CustomViewPager detailsPager;
	private TabPageIndicator itemIndicator;
	private RelativeLayout cartIconWrapper;
	private Fontastic cartIcon;
	
	/**
	 * Holds one inflated row per label of the item's variation manager, in label order, so row i
	 * pairs with getAllVariationLabels().get(i).
	 */
	private ArrayList<RelativeLayout> variationSelectors;
	
	/**
	 * Arguments key under which the caller must put the item as a Parcelable; without it the
	 * screen pops itself off the back stack.
	 */
	protected static final String ITEM_TAG = "item";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = inflater.inflate(R.layout.webshop_detail_view, container, false);
		
		// These are inflated without a parent because makeViewpager later hands them to the pager
		// as its pages.
		detailsView = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_details_view, null);
		informationView = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_information_view, null);
		
		this.webshopModel = (UAModelWebshop) this.getUnitModel();
		
		// The same call with the same uid is used by the shopping-cart screen to reach its cart.
		this.shoppingCart = UAModelShoppingCart.getInstance(getActivity(), this.webshopModel.getUid());
		
		setBackgroundColour(csModel.getContentBGColourNoAlpha());

		Bundle arguments = getArguments();
		if (arguments.containsKey(ITEM_TAG)) {
			this.item = arguments.getParcelable(ITEM_TAG);
			if (arguments.containsKey("category_name")) {
				setUnitTitle(arguments.getString("category_name"));
			}

			// This must be found before the build steps below, because updateVariationsSelectors
			// calls updatePrice, which writes to this label.
			this.priceAddView = (TextView) rootView.findViewById(R.id.webshop_item_price_addition);

			// The order matters: rows must be inflated before they are filled, and the pager must
			// have its adapter before the indicator attaches to it.
			makeVariationsSelectors();
			updateVariationsSelectors(item.getVariationManager().getUpdatedValuesMap());
			makeOptionCheckBoxes();
			setCartIcon();
			makeAddToCartButt();
			setGeneralDetails();
			makeViewCartButt();
			makeImageCarrousel();
			makeViewpager();
			makeViewpagerIndicator();
			makeDetails();
		} else {
			// if there is no item with information, pop this fragment off the backstack
			getFragmentManager().popBackStack();
			// No view is returned while the back stack pops this screen.
			return null;
		}
		return rootView;
	}

	/**
	 * Initialises the basePrice variable for updating the final price for the user 
	 * with adding the price adjustments to the base price 
	 */
	private void initBaseVariationPrice() {
		this.basePrice = item.getBasePrice();
		TextView priceView = (TextView) rootView.findViewById(R.id.webshop_item_price);
		priceView.setText((getString(R.string.currency)) + this.basePrice);		
	}
	
	/**
	 * Gets the images from the item's carousel and adds them to the carousel view,
	 * so the images can be viewed in the carrousel.
	 */
	private void makeImageCarrousel()
	{
		// Get the carousel from the item model
		ArrayList<UAModelItem.CarouselItem> carousels = this.item.getCarousel();
		// Image pairs for the carousel view
		ArrayList<UAImagePair> imageItems = new ArrayList<UAImagePair>();
		// The carousel view showing the images
		UACarousel imageCarousel = (UACarousel) rootView.findViewById(R.id.webshop_detail_carousel);
			
		// When the item has no carousel entries, nothing is added.
		if(carousels.size() > 0 )
		{	
		if(carousels.size() == 0)
		{
			//hide image carousel if empty
			imageCarousel.setVisibility(View.GONE);
		}
			for(int i = 0; i < carousels.size(); i++)
			{
				// An entry without a thumbnail hides the whole carousel view. An entry with a
				// thumbnail but no source is skipped.
				UAModelItem.CarouselItem carouItem = carousels.get(i);
				// If the thumb is not valid
				if(carouItem.getThumb() == null)
				{
					imageCarousel.setVisibility(View.GONE);
				}
				else if(carouItem.getSource() != null)
				{
					UAImagePair image = new UAImagePair(carouItem.getThumb(), carouItem.getSource());
					imageItems.add(image);
				}
				imageCarousel.addImages(imageItems);
			}
		}
	}
	/**
	 * Retrieves the information for the item from the model and places it inside the correct information tab on the UI
	 */
	private void makeDetails() {
		TextView informationText = (TextView) informationView.findViewById(R.id.webshop_item_information);
		informationText.setText(this.item.getDescription());
		
	}
	
	/**
	 * The click adds the same item object whose options were toggled on this screen, shows a
	 * confirmation toast and then returns to the previous screen.
	 */
	private void makeAddToCartButt() {
		UAIconButton addToCartButton = (UAIconButton) rootView.findViewById(R.id.webshop_item_add_butt);
		addToCartButton.getLeftIcon().setText(getResources().getString(R.string.ft_plus));
		addToCartButton.getLeftIcon().setTextSize(16.0f);
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shoppingCart.addItem(item);
				Toast.makeText(getActivity(), 
						getLanguageString(UALanguage.UALang.catalog_order_alert_product_added_text),
						Toast.LENGTH_LONG)
						.show();
				getFragmentManager().popBackStack();
			}
		});
	}

	@SuppressLint("InflateParams") 
	private void makeOptionCheckBoxes() {
		TextView optionsHeader = (TextView) detailsView.findViewById(R.id.webshop_options_header);
		optionsHeader.setText(getLanguageString(UALanguage.UALang.catalog_order_options_label));
		
		LinearLayout optionsContainer = (LinearLayout) detailsView.findViewById(R.id.webshop_options_container);
		final ManagerItemOptions optionsManager = item.getOptionManager();

		ArrayList<ManagerItemOptions.Option> options = optionsManager.getAllOptions();
		
		for(final ManagerItemOptions.Option option : options){
			if (option.getStock() > 0 || option.getStock() == -1) {
				String currency = getString(R.string.currency);
				View optionView = LayoutInflater.from(getActivity()).inflate(R.layout.webshop_item_option, null);
								
				TextView checkName = (TextView) optionView.findViewById(R.id.option_checkbox_name);
				checkName.setText(option.getValue());
				
				TextView priceText = (TextView) optionView.findViewById(R.id.option_price_adjust);
				// The currency string is placed directly before the adjustment with no space
				// between them.
				priceText.setText(String.format("%s%s", currency, option.getPriceAdjust()));
				
				optionsContainer.addView(optionView);
				CheckBox checkBox = (CheckBox) optionView.findViewById(R.id.option_checkbox);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						option.setSelected(isChecked);
						// updatePrice reads item.getPrice() again, so the label reflects the new
						// selection.
						updatePrice();
					}
				});
			}
		}
	}
	
	/**
	 * Compares item.getPrice() with the stored base price as strings. If they differ, the addition
	 * label is shown; if they are equal, it is made INVISIBLE, which keeps its space in the
	 * layout. The label text is the numeric difference of the two prices.
	 */
	private void updatePrice() {
		
		//initiate this here to ensure all variations has a base price
		if (basePrice == null) {
			// On the first call basePrice is still null, because that call comes from
			// onCreateView, before onResume runs.
			initBaseVariationPrice();
		}
		
		String updatedPrice = item.getPrice();
		//Tell the user if the price has been updated because an option/variation is selected.
		UALogger.log(TAG, "basePrice: " + this.basePrice, UALogger.INFO);
		UALogger.log(TAG, "Additonal costs: " + updatedPrice, UALogger.INFO);
		if (!this.basePrice.equals(updatedPrice)) {
			UALogger.log(TAG, "price compare: '" + this.basePrice + "' != '" + updatedPrice + "'");
			priceAddView.setVisibility(View.VISIBLE);
		} else {
			UALogger.log(TAG, "price compare: '" + this.basePrice + "' == '" + updatedPrice + "'");
			priceAddView.setVisibility(View.INVISIBLE);
		}
		
		//Calculate the additional costs relative to the base price.
		String currency = getString(R.string.currency);
		// Both prices may use a comma as the decimal separator, so commas become dots before
		// parsing. Example: base "10,00" and current "12,50" give 2.5, shown as "(+ " + currency +
		// "2.50)". DecimalFormat follows the device's default locale, so the separator in the
		// output can be a comma.
		double additionPrice = Double.parseDouble(item.getPrice().replace(",",".")) - Double.parseDouble(this.basePrice.replace(",","."));
		//Add the price text with the additional amount
		DecimalFormat df = new DecimalFormat("0.00");
		df.format(additionPrice);
		priceAddView.setText("(+ "+currency+df.format(additionPrice)+")");
	}

	@SuppressLint("InflateParams")
	private void makeVariationsSelectors() {
		// Rows are only inflated here; updateVariationsSelectors fills in their labels and values.
		// The container starts hidden and is shown only once a values map with exactly one entry
		// per row arrives.
		variationSelectors = new ArrayList<RelativeLayout>();
		LinearLayout variationsContainer = (LinearLayout) detailsView.findViewById(R.id.webshop_variations_container);
		
		for (int i = 0; i < item.getVariationManager().getAllVariationLabels().size(); i++ ) {

			RelativeLayout variationLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.webshop_variation_layout, null);
			variationSelectors.add(variationLayout);
			
			variationsContainer.addView(variationLayout);
		}
		
		variationsContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Refills every spinner from a map of label to allowed values. If the map is null or its size
	 * differs from the row count, the whole variations block is hidden instead; for example, 2
	 * rows and 1 key hides it. Otherwise each spinner is cleared, refilled with its label's
	 * values, and given a fresh listener.
	 */
	private void updateVariationsSelectors(HashMap<String, ArrayList<String>> updateValuesMap)
	{
		updatePrice();
		
		ArrayList<String> allLabels = item.getVariationManager().getAllVariationLabels();
		
		//hide the variations when the values don't match the selectors
		if (updateValuesMap == null || updateValuesMap.size() != this.variationSelectors.size()) {
			detailsView.findViewById(R.id.webshop_variations_container).setVisibility(View.GONE);
		} else {
			detailsView.findViewById(R.id.webshop_variations_container).setVisibility(View.VISIBLE);
		
			for (int i = 0; i < this.variationSelectors.size(); i++) {
				RelativeLayout variationLayout = this.variationSelectors.get(i);
				
				TextView variationHeader = (TextView) variationLayout.findViewById(R.id.webshop_variation_header);
				this.uaSelector = (UASpinnerSelector) variationLayout.findViewById(R.id.webshop_variation_spinner);
				
				String label = allLabels.get(i);
				variationHeader.setText(label);
				
				//reset spinner
				this.uaSelector.resetAllFields();
				// Values are looked up by the header label, so the map's keys have to match the
				// manager's labels.
				ArrayList<String> column = updateValuesMap.get(label);
				
				//add all fields for this column
				for (String value : column) {
					this.uaSelector.addField(value, label);
				}
			}
			setSelectionListeners();
		}
	}
	
	/**
	 * Attaches a listener to each spinner; selecting position 0 does nothing. A choice in row p
	 * gathers the label and chosen value of rows 0 through p only. For example, a choice in row 1
	 * of 3 sends rows 0 and 1. The manager's reply then refills all rows through
	 * updateVariationsSelectors.
	 */
	private void setSelectionListeners() {
		for (int i = 0; i < this.variationSelectors.size(); i++) {
			// The index is copied into a final local so that the anonymous listener can capture
			// it.
			final int p = i;
			this.uaSelector = (UASpinnerSelector) this.variationSelectors.get(i).findViewById(R.id.webshop_variation_spinner);
			uaSelector.onItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View currentSelected, int position, long arg3) {
					
					if (position != 0) {
						HashMap<String, String> selectionMap = new HashMap<String, String>();
						for (int j = 0; j <= p ; j++) {
							// The label is read back as the tag that addField stored alongside
							// each value.
							String label = (String) ((UASpinnerSelector) variationSelectors.get(j).findViewById(R.id.webshop_variation_spinner)).getSeletctedTag();
							String value = ((UASpinnerSelector) variationSelectors.get(j).findViewById(R.id.webshop_variation_spinner)).getSeletctedField();
							selectionMap.put(label, value);
						}
						updateVariationsSelectors(item.getVariationManager().getUpdatedValuesMap(selectionMap)); 
					}
				}	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		}
	}

	/**
	 * The cart icon views live in the hosting activity's layout, not in this fragment's, so the
	 * activity must be a SlidingFragmentActivity that contains them. The wrapper is shown here and
	 * hidden again by the shopping-cart screen.
	 */
	private void setCartIcon() {
		this.cartIconWrapper = (RelativeLayout) ((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_carticon_wrapper);
		cartIconWrapper.setVisibility(View.VISIBLE);
		this.cartIconWrapper.setBackgroundColor(csModel.getHeaderBGColour());
		
		this.cartIcon = (Fontastic) ((SlidingFragmentActivity) getActivity())
				.findViewById(R.id.webshop_view_cart_butt);
		this.cartIcon.setTextColor(csModel.getHeaderFGColour());
		
		this.cartIconBadge = (TextView) ((SlidingFragmentActivity) getActivity())
				.findViewById(R.id.webshop_view_cart_count);
		
		// When the header is strongly red, the badge circle is turned black. The badge background
		// must be a GradientDrawable for this cast to work.
		if (this.checkHeaderColor()) {
			GradientDrawable circle = (GradientDrawable) cartIconBadge.getBackground();
			circle.setColor(Color.BLACK);
		}
	}
	
	/**
	 * Returns true only when red is above 190 and both green and blue are below 51. For example,
	 * (220, 30, 30) gives true and (220, 60, 30) gives false. The map must contain the keys red,
	 * green and blue, since unboxing a missing key throws.
	 */
	private boolean checkHeaderColor() {
		final HashMap<String, Integer> colors = csModel.getRgb(csModel.getHeaderBGColour());
		final int r = colors.get("red");
		final int g = colors.get("green");
		final int b = colors.get("blue");
		if (r > 190 && g < 51 && b < 51) {
			return true;
		} else {
			return false;
		}
	}
	
	private void makeViewCartButt() {
		// The badge shows the cart size at the time this screen is built. Adding an item pops the
		// screen instead of updating this count.
		int itemCount = this.shoppingCart.getItems().size();
		
		TextView cartCounter = 
				(TextView) ((SlidingFragmentActivity) getActivity())
				.findViewById(R.id.webshop_view_cart_count);
		cartCounter.setText(String.valueOf(itemCount));
				
		TextView cartButt = 
				(TextView) ((SlidingFragmentActivity) getActivity())
				.findViewById(R.id.webshop_view_cart_butt);
		cartButt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				navigateTo(new UAFragShoppingCart(), null, true);
			}
		});
	}
	
	private void makeViewpager() {
		this.detailsPager = (CustomViewPager) this.rootView.findViewById(R.id.webshop_item_detail_pager);
		
		// Page 0 holds the variations and options, and page 1 holds the description text that
		// makeDetails sets.
		SparseArray<RelativeLayout> detailViews = new SparseArray<RelativeLayout>();
		detailViews.put(0, detailsView);
		detailViews.put(1, informationView);
		final WebshopItemDetailAdapter detailsAdapter = new WebshopItemDetailAdapter(getActivity(), detailViews);
		
		detailsPager.setAdapter(detailsAdapter);
	}
	
	private void makeViewpagerIndicator() {
		this.itemIndicator = (TabPageIndicator) this.rootView.findViewById(R.id.webshop_item_indicator);
		itemIndicator.setVisibility(View.VISIBLE);
		// This relies on makeViewpager having already given the pager its adapter, because the
		// indicator reads it.
		itemIndicator.setViewPager(detailsPager);
	
		itemIndicator.setBackgroundColor(csModel.getButtDefaultBG());
	}
	
	private void setGeneralDetails() {
		TextView name = (TextView) rootView.findViewById(R.id.webshop_item_name);
		name.setText(this.item.getName());
		// Any later call reuses the basePrice set by the first call from
		// updateVariationsSelectors.
		updatePrice();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Each time the screen returns to the foreground, the base price is re-read from the item
		// and the main price label is reset.
		initBaseVariationPrice();
	}
	
	/**
	 * Picasso load callback for a view that shows one image. The counter and list are static, so
	 * every instance shares them. Each construction adds one to the counter and each error removes
	 * one, and the view is hidden when the counter reaches zero. Each successful load adds its
	 * item to the shared list, and a click then opens UAImage with the whole list and this item's
	 * index in it.
	 */
	public static class ImageFailListener implements Callback {
		private View view;
		private ImageFlipItem flipItem;
		private static int failureCount = 0;
		private static ArrayList<ImageFlipItem> flipItems = new ArrayList<ImageFlipItem>();
		
		private ImageFailListener(View viewToManage, View thumbContainer, ImageFlipItem imageItem) {
			view = viewToManage;
			flipItem = imageItem;
			failureCount++;
		}
		@Override
		public void onError() {
			failureCount--;
			if (failureCount == 0) {
				view.setVisibility(View.GONE);
			}
		}

		@Override
		public void onSuccess() {
			flipItems.add(flipItem);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					
					bundle.putParcelableArrayList("image_item_list", flipItems);
					// indexOf returns the first equal entry, so the index follows the order in
					// which loads succeeded.
					bundle.putInt("index", flipItems.indexOf(flipItem));
					
					Intent intent = new Intent(view.getContext(), UAImage.class);
					intent.putExtra("image_bundle", bundle);

					view.getContext().startActivity(intent);
				}
			});	
		}
	}
}
