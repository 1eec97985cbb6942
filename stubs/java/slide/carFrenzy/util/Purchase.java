/*
 * Billing stand-in (the Play Store's billing service cannot run here): an item the user has paid
 * for.
 */
package slide.carFrenzy.util;

public class Purchase {
	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
