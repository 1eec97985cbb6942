/*
 * Drives in-app billing through IabHelper for a fixed SKU list. Init must run first: it builds the
 * helper and starts setup. On success it queries the inventory, and the inventory listener sends a
 * price and ownership summary to the engine through IABInfo. LaunchPurchase starts a purchase
 * flow, and successful purchases reach IABCallback on the GL thread. SKUs prefixed "hnt_" are
 * consumed first and reported only after consumption succeeds. The hosting activity must forward
 * its results through handleActivityResult.
 */
package slide.carFrenzy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import slide.carFrenzy.util.IabHelper;
import slide.carFrenzy.util.IabResult;
import slide.carFrenzy.util.Inventory;
import slide.carFrenzy.util.Purchase;
import slide.carFrenzy.util.SkuDetails;

public class InAppBillingManager {

    /**
     * Null before Init and after Destroy; in those states handleActivityResult returns false.
     */
    private static IabHelper mHelper;
    private static Activity m_activity;
    /**
     * The SKUs queried at every inventory load; Init fills it with a single entry.
     */
    private static ArrayList<String> m_skus;

    private static String base64EncodedPublicKey = "";

    public static void Init(Activity activity_) {
        Log.d("iab", "*** IABSTART ***");
        m_activity = activity_;

        // base64EncodedPublicKey should be your developer public key
        base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_1";
        base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_2";
        // The key handed to the helper is the concatenation of the three parts appended to the
        // field.
        base64EncodedPublicKey += "YOUR_BASE64_PUBLIC_KEY_PART_3";

        mHelper = new IabHelper(m_activity, base64EncodedPublicKey);

        m_skus = new ArrayList<String>();
        m_skus.add("app_premium");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("iab", "Problem connecting IAB: " + result);
                    return;
                }
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d("iab", "Connected IAB");
                Log.d("iab", "Querying inventory.");
                // Passing true asks for SKU details as well as purchases, which the listener needs
                // in order to read prices.
                mHelper.queryInventoryAsync(true, m_skus, mGotInventoryListener);
            }
        });
    }

    public static void Destroy() {
        Log.d("iab", "*** IABSTOP ***");

        try {
            if (mHelper != null)
                mHelper.dispose();
            // Cleared so handleActivityResult stops passing results to a disposed helper.
            mHelper = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one record per SKU that has details, as "sku`price`Y or N" followed by "~", e.g.
     * "app_premium`1.99`Y~". Owned "hnt_" SKUs are consumed here as well. A failed query sends
     * nothing to the engine.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        try {
            Log.d("iab", "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d("iab", "Failed to query inventory: " + result);
                return;
            }

            Log.d("iab", "Query inventory was successful.");

            String infos = "";

            for (String sku : m_skus) {
                // has the item ever been purchased?  (if so, let the user know)
                if (inventory.hasDetails(sku)) {
                    SkuDetails details = inventory.getSkuDetails(sku);
                    infos += sku + "`" + details.getPrice() + "`" + (inventory.hasPurchase(sku) ? "Y" : "N") + "~";

                    if (sku.startsWith("hnt_")) {// consume everything always on load
                        if (inventory.hasPurchase(sku)) {
                            Log.d("iab", "EXTRA CONSUME " + sku);
                            mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
                        }
                    }
                }
            }
            infos = SlideUtil.TextRemoveChars(infos, 1);
            Log.d("iab", "send " + infos);
            final String infos_final = infos;

            // Called directly on the billing callback's thread, not through the GL queue that
            // purchase results use.
            IABInfo(infos_final);
            }
            catch (Exception ex) { SlideUtil.LogException("iab", "onQueryInventoryFinished", ex); }
        }
    };

    public static void LaunchPurchase(String sku_) {
        try {
            Log.d("iab", "LaunchPurchase: " + sku_);
            SlideUtil.AnalyticsRecordEvent("Buy_" + sku_);
            // 50 is the request code that the helper checks when handleActivityResult passes the
            // result back to it.
            mHelper.launchPurchaseFlow(m_activity, sku_, 50, mPurchaseFinishedListener);
        }
        catch (Exception ex) { SlideUtil.LogException("iab", "LaunchPurchase", ex); }
    }

    // Callback for when a purchase is finished
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A flow that ends without a purchase object returns here, before the success or
            // failure logging below.
            if (purchase == null || purchase.getSku() == null) return;
            final String sku = purchase.getSku();
            Log.d("iab", "Purchase finished: " + result + ", purchase: " + sku);

            if (result.isSuccess()) {
                // give the user premium
                Log.d("iab", "Purchase successful.");

                // need to consume purchase so people can buy again
                if (sku.startsWith("hnt_"))
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                else
                    IABCallbackSafe(sku);
            } else {
                Log.d("iab", "Purchase failed.");
            }
        }
    };

    /**
     * Reports the SKU to the engine only when consumption succeeds, so a failed consume gives the
     * engine no notice.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("iab", "Consumption finished. Purchase: " + purchase.getSku() + ", result: " + result.isSuccess());
            if (result.isSuccess())
                IABCallbackSafe(purchase.getSku());
        }
    };

    // forward the purchased sku to the engine on the gl thread
    static void IABCallbackSafe(final String sku_) {
        // With no GL view, the purchase notice is dropped.
        if (SlideUtil.mGLView != null) {
            SlideUtil.mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    IABCallback(sku_);
                }
            });
        }
    }
    public static native void IABCallback(String sku);
    public static native void IABInfo(String infos);

    /**
     * Returns false when no helper exists; otherwise returns whatever the helper decides about
     * handling this result.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null)
            return false;
        Log.d("iab", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
