/*
 * Shows the cart screen: a grid of the cart's items, the total price, and the gate to the order
 * flow. The order button needs at least one item and a total at or above the shop's minimum before
 * it opens the contact-details form; a lower total shows an alert whose button pops back. The
 * adapter reports row actions through setMessage, where a remove takes the item out of the cart
 * and the out-of-stock list and rebuilds the grid. The header cart icon is hidden while this
 * screen is shown.
 */
package nl.obbetix.units.webshop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

import org.json.JSONException;

public class UAFragShoppingCart extends Unit implements AdapterMessageListener {

	private static final String TAG = UAFragShoppingCart.class.getName();

	private GridView cartItemList;
	private RelativeLayout cartIconWrapper;
	private UAModelWebshop webshopModel;
	private UAModelShoppingCart shoppingCart;
	private UAModelShopData shopModel;
	/**
	 * Uids of items flagged out of stock, taken from the cart. The same list object goes to the
	 * adapter, so removals made here are visible to it.
	 */
	private ArrayList<String> outOfStocks;
	
	/**
	 * Message types that the adapter passes to setMessage; only the remove type is acted on.
	 */
	public static final int ADAPTER_REMOVE_TAG = 0;
	public static final int ADAPTER_DETAIL_VIEW_TAG = 1;
	
	protected static final String ITEM_TAG = "item";
	public static final String OUT_OF_STOCKS = "out_of_stocks";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.webshop_cart, container, false);
		
		setBackgroundColour(csModel.getContentBGColourNoAlpha());
		setUnitTitle(getLanguageString(UALanguage.UALang.catalog_order_basket_title));

		webshopModel = (UAModelWebshop) this.getUnitModel();
		this.shoppingCart = UAModelShoppingCart.getInstance(getActivity(), this.webshopModel.getUid());
		this.shopModel = UAModelShopData.getInstance(getActivity(), this.webshopModel.getUid());
		this.outOfStocks = shoppingCart.getOutOfStocks();
		
		hideCartIcon();
		makeCartList();
		setOrderButton();
		return rootView;
	}
	
	private void hideCartIcon() {
		cartIconWrapper = (RelativeLayout) ((SlidingFragmentActivity) getActivity()).findViewById(R.id.webshop_carticon_wrapper);
		cartIconWrapper.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("deprecation")
	private void makeCartList() {
		TextView cartEmptyText = (TextView) rootView.findViewById(R.id.webshop_cart_empty_text);
		cartItemList = (GridView) rootView.findViewById(R.id.webshop_cart_list);
		
		if (!shoppingCart.getItems().isEmpty()) {
			cartEmptyText.setVisibility(View.GONE);
		} else {
			cartEmptyText.setText(getLanguageString(UALanguage.UALang.catalog_order_basket_empty));
			cartEmptyText.setVisibility(View.VISIBLE);
		}
		//Set price
		setPrice();
		WebshopCartAdapter cartAdapter = new WebshopCartAdapter(shoppingCart.getItems(), getActivity(), this.outOfStocks, this);
		cartItemList.setAdapter(cartAdapter);
	}
	
	private void setOrderButton() {
		TextView orderButt = (TextView) rootView.findViewById(R.id.webshop_button_order);
		orderButt.setText(getLanguageString(UALanguage.UALang.catalog_order_button_order));
		orderButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//allow this action only when there is at least one item placed in the cart
				if (shoppingCart.getItems().size() > 0) {
					//Get the minimal threshold for a shopping basket from the model
					double minimumAmount = 0.0;
					// The minimum is read from the shop model's JSON under the key "min". If that
					// is absent or cannot be parsed, it stays 0.0 and any total passes.
					try {
						if (shopModel.getMinimumAmount() != null) {
							minimumAmount =  Double.parseDouble(shopModel.getMinimumAmount().getString("min"));
						}
					} catch (NumberFormatException e) {
						UALogger.logException(TAG, e);
					} catch (JSONException e) {
						UALogger.logException(TAG, e);
					}

					//Compare if the amount of the cart exceeds this threshold
					double cartAmount = Double.parseDouble(shoppingCart.getPrice().replace(",", "."));
					
					//If the amount is higher than the threshold, continue to the order process
					if (cartAmount >= minimumAmount) {
						Bundle bundle = new Bundle();
						
						// A temp_user argument, if present, is passed on unchanged to the
						// contact-details form.
						if (getArguments().containsKey("temp_user")) {
							bundle.putString("temp_user", getArguments().getString("temp_user"));
						}
						navigateTo(new UAFragContactDetailsForm(), bundle, true);
					} 
					//When the amount is lower than this threshold, show an alert and return the user 
					//to the catalog when the alert's button is pressed.
					else if (cartAmount < minimumAmount) {
						// Example: a total of "24,95" parses as 24.95, so with a minimum of 25
						// this alert path runs.
						UAMessage.displayGeneralAlert(getActivity(), 
								getLanguageString(UALanguage.UALang.catalog_order_minimum_basket_alert_title), 
								getLanguageString(UALanguage.UALang.catalog_order_minimum_basket_alert_text), 
								getLanguageString(UALanguage.UALang.catalog_order_minimum_basket_alert_button_ok), 
								new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										// Pressing the alert's button pops this screen. Returning
										// false leaves the message unconsumed.
										getFragmentManager().popBackStack();
										return false;
									}
								}));
						
					}
				} 
				//Don't start the order process with an empty basket.
				else if (shoppingCart.getItems().size() == 0) {
					Toast.makeText(getActivity(), 
							getLanguageString(UALanguage.UALang.catalog_order_empty_basket_alert_text), 
							Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}
	
	private void setPrice() {
		TextView priceText = (TextView) rootView.findViewById(R.id.webshop_cart_price_label);
		super.setElementFG(priceText);
		
		final String currency = getString(R.string.currency);
		// The text is the total label, a space, the currency, a space, then the cart's price
		// string exactly as given.
		priceText.setText(String.format("%s %s%s", 
				getLanguageString(UALanguage.UALang.catalog_order_label_price_total), 
				currency+" ", 
				this.shoppingCart.getPrice()));
		
	}

	@Override
	public void setMessage(View view, int position, int type) {	
		switch (type) {
			// Remove the tag from the outOfStock list and from the shoppingcart, after that renew the cartlist
			case ADAPTER_REMOVE_TAG: 
				// position indexes the cart's item list as the adapter shows it. The uid is
				// dropped from the out-of-stock list first, then the item is removed and the grid
				// rebuilt.
				UAModelItem item = shoppingCart.getItems().get(position);
				if (this.outOfStocks.contains(item.getUid())) {
					this.outOfStocks.remove(item.getUid());
				}
				this.shoppingCart.removeItem(position);
				makeCartList();
			break;
			default: break;
		}
	}
}
