/*
 * Wraps the store's in-app billing service. startSetup binds the service by intent and reports to
 * its listener whether version 3 in-app billing is supported. The bound interface is kept in
 * service, which the query, purchase and consume calls use. queryInventoryAsync and consumeAsync
 * make their remote calls on a new thread and post the listener back to the main looper.
 * launchPurchaseFlow opens the buy screen and saves the request code and listener.
 * handleActivityResult later reads them, clears them and answers that flow once. Purchases are
 * kept only when verifyPurchase accepts their signature, and dispose unbinds and clears the shared
 * state.
 */
package com.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3), bound by intent. Setup and the purchase
 * flow run on the main thread; inventory queries and consumption run off it and call their
 * listeners back on the main thread. Every purchase is checked against the app's public key.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own failures use negative codes, so they cannot clash with the store's response
	 * codes; IabResult.isSuccess compares against 0 alone.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	/**
	 * The store puts its result code under this key, both in the returned Bundles and in the
	 * extras of the purchase result Intent.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";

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

	private final Context context;
	private final String publicKey;
	/**
	 * Bound to the main looper whatever thread builds the helper, so posts from the worker threads
	 * run their listeners on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Set only when getBuyIntent succeeds; a non-null purchaseListener marks a flow in progress,
	 * and a second launch overwrites both fields.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context keeps no activity alive, and unbindService must use the same
		// context as bindService, which this field provides to both.
		context = ctx.getApplicationContext();
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	private void log(String msg) {
		if (debugLog) {
			Log.d("IabHelper", msg);
		}
	}

	/**
	 * The listener is called synchronously when no service resolves or the bind fails, and
	 * otherwise later from onServiceConnected.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					// For example, a response of 3 gives IabResult(3, "Billing v3 not
					// supported.").
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up billing.");
				}
				log("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only service is cleared here; connection stays set, so dispose still unbinds it.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// If no service matches the intent, the helper never attempts to bind and reports code 3
		// at once; a false return from bindService ends the same way.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not call unbindService on a connection that was never
			// bound, which would throw IllegalArgumentException.
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Safe to repeat, because a second call finds connection null. With purchaseListener cleared,
	 * any later handleActivityResult returns false.
	 */
	public void dispose() {
		if (connection != null) {
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Each call gets its own thread and its own Inventory, which is handed to the main thread only
	 * after the worker has finished with it. The listener gets inv even on failure, possibly
	 * holding purchases from pages read before the error.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase JSON while refreshing inventory.");
				}
				final IabResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	/** Adds the owned purchases whose signature checks out; returns the store's response code. */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		// A null token asks for the first page, and the loop follows each continuation token until
		// it is absent or empty.
		String continuation = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A non-OK page ends the query with that code, and the purchases added from
				// earlier pages stay in inv.
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// data and signatures are parallel lists, so index i pairs each purchase with its
			// signature.
			for (int i = 0; i < data.size(); i++) {
				// An unverified purchase is only logged and never reaches the inventory; the
				// overall response stays OK.
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
				} else {
					log("Purchase signature verification failed: " + data.get(i));
				}
			}
			// A missing key gives null, which TextUtils.isEmpty treats as empty, so the loop
			// stops.
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continuation));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Adds the store's details of the given products to inv; returns the store's response code. */
	public int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		// Each entry becomes one SkuDetails keyed by its productId; a JSONException from a bad
		// entry propagates after the earlier entries were added.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(new SkuDetails(itemType, json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * The outcome arrives either at once through the listener, on failure, or later through
	 * handleActivityResult. extraData goes to getBuyIntent as the developer payload.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult error;
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				// Saved before the buy screen starts so that handleActivityResult can match the
				// returning request code.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			error = new IabResult(response, "Unable to buy item.");
		} catch (SendIntentException e) {
			error = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
		} catch (RemoteException e) {
			error = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
		}
		listener.onIabPurchaseFinished(error, null);
	}

	/** Finishes the purchase flow started with the same request code; false for any other result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code, or when no flow is pending, so the caller can
		// handle that result itself.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeated result for the same code returns false
		// and each flow is answered once.
		purchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		// Cancel is checked first, even with null data, and then null data. A missing
		// RESPONSE_CODE extra counts as OK in the next test. For example, RESULT_OK with
		// RESPONSE_CODE 7 gives IabResult(7, "Problem purchasing item."), while an unknown
		// resultCode with no extra gives -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the purchase result.");
		} else if (resultCode != Activity.RESULT_OK || data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE), "Problem purchasing item.");
		} else {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Verification comes before parsing; missing extras fail verifyPurchase and give
			// -1003.
			if (!verifyPurchase(json, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase JSON.");
				}
			}
		}
		log("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The result carries the store's consume response code, and the message names the sku whether
	 * or not the consume succeeded. The same purchase object comes back to the listener on the
	 * main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				log("Consume finished: " + result);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Checks the RSA signature of the purchase data against the public key; false when any is missing. */
	boolean verifyPurchase(String data, String signature) {
		// Any null or empty key, data or signature is rejected before any crypto is set up.
		if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The public key is X.509-encoded and given in Base64; the signature is SHA1withRSA
			// over the bytes of the purchase JSON.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			sig.update(data.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
