/*
 * Tests purchase flows through InAppBillingManager, where IabHelper's static PAID and OWNED
 * collections decide what the store reports. Results show up as IABInfo and IABCallback engine
 * calls.
 */
package slide.carFrenzy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;

import slide.carFrenzy.Globals;
import slide.carFrenzy.Harness;
import slide.carFrenzy.InAppBillingManager;

/** In-app purchase in the free build, against the store stand-in, which only tests can pay. */
public class BillingTest extends Harness {
	/**
	 * Both collections are static, so they are emptied before each test.
	 */
	@Before
	public void emptyStore() {
		IabHelper.PAID.clear();
		IabHelper.OWNED.clear();
	}

	@Test
	public void premiumIsCreditedOnlyWhenPaid() {
		Activity activity = startDash();
		assertTrue(engine().contains("IABInfo(\"app_premium`$2.99`N\")"));
		InAppBillingManager.LaunchPurchase("app_premium");
		assertFalse(engine().toString().contains("IABCallback"));

		// Once paid, the purchase calls back with the item, yet the full-version flag stays off;
		// only a new Init reports the item as owned.
		IabHelper.PAID.add("app_premium");
		InAppBillingManager.LaunchPurchase("app_premium");
		assertEquals("IABCallback(\"app_premium\")", lastCall());
		assertFalse(Globals.IsFullVersion);

		InAppBillingManager.Init(activity);
		assertEquals("IABInfo(\"app_premium`$2.99`Y\")", lastCall());
	}

	@Test
	public void consumableIsConsumedBeforeItIsCredited() {
		startDash();
		// A consumable gets its callback and is no longer held in OWNED.
		IabHelper.PAID.add("hnt_10");
		InAppBillingManager.LaunchPurchase("hnt_10");
		assertEquals("IABCallback(\"hnt_10\")", lastCall());
		assertFalse(IabHelper.OWNED.containsKey("hnt_10"));
	}

	@Test
	public void resultsOutsideAPurchaseFlowArePassedBack() {
		startDash();
		// Request code 50, and any code after Destroy, are left for the caller to handle.
		assertFalse(InAppBillingManager.handleActivityResult(50, Activity.RESULT_OK, null));
		InAppBillingManager.Destroy();
		assertFalse(InAppBillingManager.handleActivityResult(1, Activity.RESULT_OK, null));
	}
}
