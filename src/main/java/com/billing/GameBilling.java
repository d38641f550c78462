/*
 * Runs in-app billing through IabHelper as a lazily created singleton and reports each outcome to
 * the game as a JSON string through PlatformUtil. initBilling records the product ids and starts
 * helper setup on the UI thread. A successful setup marks the object initialized and queries the
 * inventory, whose callback sends product details and any owned purchases. Purchases started by
 * onPurchaseItem come back through onIabPurchaseFinished, while consumption runs one purchase at a
 * time through queueConsume, with onConsumeFinished starting the next one. onActivityResult must
 * be forwarded so the helper can complete a purchase flow.
 */
package com.billing;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.lantavik.GameActivity;
import com.lantavik.PlatformUtil;
import com.snesgame.supermariworld.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBilling implements IabHelper.QueryInventoryFinishedListener,
		IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnConsumeFinishedListener,
		IabHelper.OnIabSetupFinishedListener {

	/**
	 * Shared instance built by instance(); helper callbacks are also routed to it through
	 * GameBilling.instance().
	 */
	static GameBilling _inst = null;
	IabHelper mHelper;

	/**
	 * Becomes true only when onIabSetupFinished sees a successful result; it gates purchases and
	 * inventory refreshes.
	 */
	boolean hasInit = false;

	static final String TAG = "GoogleBilling";
	/**
	 * Passed to launchPurchaseFlow; the helper matches it against the request code given to
	 * handleActivityResult.
	 */
	static final int IAP_REQUEST_CODE = 261114;
	/**
	 * Purchases awaiting consumption; index 0 is the one being consumed and the others wait their
	 * turn.
	 */
	List<Purchase> queueConsume;
	/**
	 * Filled by initBilling; every call appends, so an id sent twice appears twice.
	 */
	List<String> productIds;
	String iapBaseCode;

	/**
	 * Values of the "result" field sent to PlatformUtil; a cancelled purchase reports 4 instead.
	 */
	static final int RESULT_PURCHASE_SUCCESS = 1;
	static final int RESULT_PURCHASE_WAITING = 2;
	static final int RESULT_PURCHASE_ERROR = 3;

	static final String IAP_PRODUCT_DETAILS = "iap_products_detail";
	static final String CLIENT_REQUEST_PURCHASE = "iap_purchase_state";

	public static GameBilling instance() {
		if (_inst == null)
			_inst = new GameBilling();
		return _inst;
	}

	public GameBilling() {
		hasInit = false;
		queueConsume = new ArrayList<Purchase>();
		productIds = new ArrayList<String>();
		// Reads the billing key from resources, so GameActivity.instance must exist before the
		// singleton is first created.
		iapBaseCode = GameActivity.instance.getResources().getString(
				R.string.google_iap_basecode);
	}

	public void initBilling(String pIds) {
		Log.i(TAG, "Request Product Info " + pIds);
		// An empty string adds no ids and starts no setup.
		if (!pIds.equalsIgnoreCase("")) {
			// Limit -1 keeps trailing empty fields, which the loop skips: "a,,b," splits to
			// ["a","","b",""] and adds only a and b.
			String[] array = pIds.split(",", -1);
			for (int i = 0; i < array.length; i++) {
				if (!array[i].equalsIgnoreCase("")) {
					productIds.add(array[i]);
				}
			}

			GameActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mHelper = new IabHelper(GameActivity.instance,
								iapBaseCode);
						mHelper.enableDebugLogging(true);
						// Setup is asynchronous; its outcome arrives in onIabSetupFinished.
						mHelper.startSetup(GameBilling.instance());
						hasInit = false;
					} catch (Exception e) {
						Log.i(TAG, "initBilling error " + e.getMessage());
					}
				}
			});
		}
	}

	public void onDestroy() {
		try {
			if (mHelper != null) {
				mHelper.dispose();
				mHelper = null;
				Log.d(TAG, "IAP destroy");
			}
		} catch (Exception e) {
			Log.i(TAG,"Destroy Billing Error " + e.getMessage());
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// A failed setup, or a helper disposed in the meantime, leaves the object uninitialized.
		if (mHelper == null || result == null || !result.isSuccess()) {
			hasInit = false;
			return;
		}

		hasInit = true;
		try {
			// The result arrives in onQueryInventoryFinished.
			mHelper.queryInventoryAsync(this);
		} catch (Exception e) {
			Log.i(TAG, "queryInventoryAsync error " + e.getMessage());
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (mHelper != null && result.isSuccess()) {
			// Success
			Log.i(TAG, "Purchase " + info.getOriginalJson()
					+ " \n ##Sig: "+info.getSignature()
					+ "\n ## OrderId : " + info.getOrderId()
					+ "\n ## Payload : " + info.getDeveloperPayload());
			callbackPurchaseSuccess(info);
		} else {
			// Errors other than a user cancel become RESULT_PURCHASE_ERROR. Both still go through
			// onPurchaseSuccess, so the game tells them apart by "result".
			int error = RESULT_PURCHASE_ERROR;
			if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
				error = 4;
			JSONObject obj = new JSONObject();
			try {
				obj.put("result", error);
				PlatformUtil.onPurchaseSuccess(obj.toString());
			} catch (Exception e) {
				
			}
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// Compares references, so only the same Purchase object handed to consumeAsync is dropped.
		// Walking backwards keeps removals from skipping indexes. This runs whether or not the
		// consume succeeded.
		for (int i = queueConsume.size() - 1; i >= 0; i--) {
			if (queueConsume.get(i) == purchase) {
				queueConsume.remove(i);
			}
		}

		// Starts the next queued consume, so only one consumeAsync is in flight at a time.
		if(queueConsume.size()>0){
			final Purchase p = queueConsume.get(0);
			GameActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mHelper.consumeAsync(p, GameBilling.instance());
					} catch (Exception e) {
						Log.i(TAG, "consume item " + p.getSku() + " error " + e.getMessage());
					}
				}
			});
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (mHelper == null || result == null || inv == null) {
			return;
		}

		if (result.isSuccess()) {
			try {
				// Loads SKU details for productIds into inv; they are sent to the game only on an
				// OK response.
				int response = mHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP, inv, productIds);
				if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
					callbackProductsDetail(inv);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Owned purchases not yet consumed are reported in one batch so the game can grant and
			// consume them.
			List<Purchase> p = inv.getAllPurchases();
			if(p.size()>0){
				callbackPurchaseWaitSuccess(inv.getAllPurchases());
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (mHelper != null) {
				// The helper uses this to finish the purchase flow and call onIabPurchaseFinished.
				mHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			
		}
	}

	public void onPurchaseItem(String id) {
		if (hasInit) {
			// While any consume is pending, a new purchase is refused with
			// RESULT_PURCHASE_WAITING.
			if(queueConsume.size()>0){
				JSONObject obj = new JSONObject();
				try {
					obj.put("result", RESULT_PURCHASE_WAITING);
					PlatformUtil.onPurchaseSuccess(obj.toString());
				} catch (Exception e) {
					
				}
			}else {
				GameActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mHelper.launchPurchaseFlow(GameActivity.instance,
									id, IAP_REQUEST_CODE, GameBilling.instance(), "");
						} catch (Exception e) {
							Log.e(TAG, "purchase item error " + id);
						}
					}
				});
			}
		} else {
			initBilling("");
		}
	}

	public void onOpenBilling() {
		GameActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When already initialized, refreshes the inventory, which again reports details
				// and owned purchases.
				if (hasInit == false) {
					initBilling("");
				} else {
					try {
						mHelper.queryInventoryAsync(GameBilling.instance());
					} catch (Exception e) {
						Log.i(TAG, "queryInventoryAsync error " + e.getMessage());
					}
				}
			}
		});
	}

	public void onConsumeItem(Purchase p) {
		queueConsume.add(p);
		// Only an item added to an empty queue starts consumeAsync at once; later items wait for
		// onConsumeFinished.
		if(queueConsume.size()>1){
			Log.i(TAG, "Queue consume " + p.getSku());
		}else {
			GameActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mHelper.consumeAsync(p, GameBilling.instance());
					} catch (Exception e) {
						Log.i(TAG, "consumeAsync " + p.getSku() + " error " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Sends e.g. {"result":1,"num":1,"productId0":sku,"data0":json,"signature0":sig}.
	 */
	public void callbackPurchaseSuccess(Purchase p) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", 1);
			obj.put("productId0", p.getSku());
			obj.put("data0", p.getOriginalJson());
			obj.put("signature0", p.getSignature());
			PlatformUtil.onPurchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG, "generate purchase response error " + e.toString());
		}
	}
	
	public void callbackPurchaseWaitSuccess(List<Purchase> list) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("result", RESULT_PURCHASE_SUCCESS);
			obj.put("num", list.size());
			// Keys are numbered by list position: two purchases give num 2 with productId0, data0,
			// signature0, productId1, data1, signature1.
			for(int i=0;i<list.size();i++){
				obj.put("productId"+i, list.get(i).getSku());
				obj.put("data"+i, list.get(i).getOriginalJson());
				obj.put("signature"+i, list.get(i).getSignature());
			}
			PlatformUtil.onPurchaseSuccess(obj.toString());
		} catch (Exception e) {
			Log.e(TAG, "callbackPurchaseWaitSuccess " + e.toString());
		}
	}

	public void callbackProductsDetail(Inventory inv) {
		try {
			JSONObject obj = new JSONObject();
			// Builds an object keyed by product id whose values are the raw SKU detail JSON. Any
			// exception abandons the whole callback, so nothing is sent and the error is only
			// logged.
			for (int i = 0; i < productIds.size(); i++) {
				SkuDetails sku = inv.getSkuDetails(productIds.get(i));
				obj.put(productIds.get(i), sku.mJson);
			}
			PlatformUtil.onResponseProductDetails(obj.toString());
		} catch (Exception e) {
			Log.e(TAG, "callbackProductsDetail " + e.toString());
		}
	}
}
