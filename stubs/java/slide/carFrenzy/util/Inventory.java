/*
 * Billing stand-in (the Play Store's billing service cannot run here): the details and purchases
 * that an inventory query found.
 */
package slide.carFrenzy.util;

import java.util.HashMap;

public class Inventory {
	final HashMap<String, SkuDetails> mDetails = new HashMap<String, SkuDetails>();
	final HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return mDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
