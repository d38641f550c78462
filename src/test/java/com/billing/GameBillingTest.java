/*
 * Robolectric tests that drive GameBilling through PlatformUtil's static calls, against a billing
 * service registered with the shadow package manager and application. Every test starts from a
 * freshly set-up GameActivity with GameBilling._inst cleared. Asynchronous outcomes are awaited
 * with Host.await until lastCall returns a value for the callback names in DETAILS and PURCHASE.
 */
package com.billing;

import static com.lantavik.Host.await;
import static com.lantavik.Host.lastCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.IInAppBillingService;
import com.lantavik.GameActivity;
import com.lantavik.PlatformUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameBillingTest {
	private static final String DETAILS = "PlatformUtil.onResponseProductDetails";
	private static final String PURCHASE = "PlatformUtil.onPurchaseSuccess";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> consumed = new ArrayList<String>();
	private ActivityController<GameActivity> controller;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		// Clears the static instance left by an earlier test.
		GameBilling._inst = null;
	}

	/** Installs the store stand-in as the billing service that IabHelper binds. */
	private void installStore() {
		// The action and package match the intent that IabHelper.startSetup builds, so its
		// queryIntentServices check finds this entry.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// Binding that intent connects to this Stub; the override records each token before
		// delegating, so tests can check the order of consumes.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), new IInAppBillingService.Stub(app) {
					@Override
					public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
						consumed.add(purchaseToken);
						return super.consumePurchase(apiVersion, packageName, purchaseToken);
					}
				});
	}

	/**
	 * Returns once lastCall(DETAILS) is non-null.
	 */
	private void openStore(String ids) throws Exception {
		installStore();
		PlatformUtil.openIAP(ids);
		await(() -> lastCall(DETAILS) != null);
	}

	@Test
	public void productListAndOwnedPurchases() throws Exception {
		// With an empty id list the test expects no helper to be created.
		PlatformUtil.openIAP("");
		assertNull(GameBilling.instance().mHelper);

		openStore("a,b");
		JSONObject details = new JSONObject(lastCall(DETAILS));
		assertEquals("a", new JSONObject(details.getString("a")).getString("productId"));
		assertEquals("b", new JSONObject(details.getString("b")).getString("productId"));
		// Nothing is owned, so no purchase callback is expected after setup.
		assertNull("the store owns nothing", lastCall(PURCHASE));

		ShadowLog.clear();
		// Opening billing again is expected to produce a new details call.
		GameBilling.instance().onOpenBilling();
		await(() -> lastCall(DETAILS) != null);

		controller.destroy();
		assertNull(GameBilling.instance().mHelper);
		// After destroy the helper is expected to be gone, with exactly one service connection
		// unbound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void withoutStoreBillingIsNotSetUp() throws Exception {
		// No service is registered, so queryIntentServices is empty and startSetup reports code 3
		// synchronously; idle runs whatever was posted.
		PlatformUtil.openIAP("a");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(GameBilling.instance().hasInit);
		PlatformUtil.purchaseItem("a");
		assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
		assertNull(lastCall(PURCHASE));
	}

	@Test
	public void purchaseOutcomes() throws Exception {
		openStore("a");
		GameActivity activity = controller.get();
		PlatformUtil.purchaseItem("a");
		assertEquals(GameBilling.IAP_REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// IabHelper checks RESULT_CANCELED before data, so null data still gives
		// IABHELPER_USER_CANCELLED; the test expects result 4 from PlatformUtil.
		activity.onActivityResult(GameBilling.IAP_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		await(() -> lastCall(PURCHASE) != null);
		assertEquals(4, new JSONObject(lastCall(PURCHASE)).getInt("result"));

		PlatformUtil.purchaseItem("a");
		// RESULT_OK with RESPONSE_CODE 0 and both extras passes the earlier checks and reaches
		// verifyPurchase; the test then waits for result 3.
		activity.onActivityResult(GameBilling.IAP_REQUEST_CODE, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"a\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
		await(() -> new JSONObject(lastCall(PURCHASE)).getInt("result") == 3);
	}

	@Test
	public void consumeOneAtATime() throws Exception {
		openStore("a");
		// Two consumes are queued back to back, and a purchase is asked for while they are
		// pending, for which result 2 is expected.
		PlatformUtil.consumeItem("{\"productId\":\"a\",\"purchaseToken\":\"t1\"}", "s1");
		PlatformUtil.consumeItem("{\"productId\":\"a\",\"purchaseToken\":\"t2\"}", "s2");
		PlatformUtil.purchaseItem("a");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(2, new JSONObject(lastCall(PURCHASE)).getInt("result"));
		// The tokens must reach the service in queue order, t1 then t2, with the queue empty
		// afterwards.
		await(() -> consumed.size() == 2 && GameBilling.instance().queueConsume.isEmpty());
		assertEquals(Arrays.asList("t1", "t2"), consumed);

		// Input that is not JSON is expected to leave the consume queue empty.
		PlatformUtil.consumeItem("not json", "s3");
		assertTrue(GameBilling.instance().queueConsume.isEmpty());
	}
}
