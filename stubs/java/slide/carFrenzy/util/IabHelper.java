/*
 * Billing stand-in (the Play Store's billing service cannot run here): a store that answers
 * unpaid. Setup succeeds, its catalogue knows app_premium and its price, the user owns nothing,
 * and a purchase flow ends with the buyer not paying. Nothing in the app can pay: only a sku that
 * code among the tests puts in PAID goes through, once.
 */
package slide.carFrenzy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	static final HashMap<String, String> CATALOGUE = new HashMap<String, String>();
	static {
		CATALOGUE.put("app_premium", "$2.99");
	}
	/** Skus whose next purchase is paid for; the app never adds to it. */
	static final ArrayList<String> PAID = new ArrayList<String>();
	/** What the user owns, by sku. */
	static final HashMap<String, Purchase> OWNED = new HashMap<String, Purchase>();

	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private Purchase mPaidPurchase;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (OWNED) {
			inventory.mPurchases.putAll(OWNED);
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (CATALOGUE.containsKey(sku))
					inventory.mDetails.put(sku, new SkuDetails(CATALOGUE.get(sku)));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/**
	 * The store answers at once, as an activity result for requestCode: paid when the sku waits in
	 * PAID, else canceled.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		synchronized (PAID) {
			mPaidPurchase = PAID.remove(sku) ? new Purchase(sku) : null;
		}
		handleActivityResult(requestCode, mPaidPurchase != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	/**
	 * Returns true when the result is the purchase flow's, and then tells its listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		Purchase purchase = mPaidPurchase;
		mPurchaseListener = null;
		mPaidPurchase = null;
		if (resultCode == Activity.RESULT_OK && purchase != null) {
			synchronized (OWNED) {
				OWNED.put(purchase.getSku(), purchase);
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned;
		synchronized (OWNED) {
			owned = OWNED.remove(purchase.getSku()) != null;
		}
		listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
	}

	public void dispose() {
		mPurchaseListener = null;
		mPaidPurchase = null;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
