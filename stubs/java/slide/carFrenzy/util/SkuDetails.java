/*
 * Billing stand-in (the Play Store's billing service cannot run here): a catalogue entry's details.
 */
package slide.carFrenzy.util;

public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
