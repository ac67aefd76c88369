package nl.obbetix.model.deals;

/**
 * Default interface for implementing a listener to the ModelDealItem
 *
 */
public interface DealPurchaseListener {

	/**
	 * Called when a deal is purchased
	 * @param dealItem	The DealItem
	 */
	public void purchased(ModelDealItem dealItem);
	
}
