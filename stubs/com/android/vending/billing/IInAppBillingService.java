/*
 * Stand-in for the store's in-app billing service (version 3): a billing service these machines
 * lack. Its Stub is the store and answers unpaid: billing is supported, each asked product gets one
 * details entry built from its id, nothing is owned, a buy request gives a buy intent whose result
 * comes back through the activity's onActivityResult, and consuming answers that the item is not
 * owned. A test registers a Stub as the bound service.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private final Context context;

		public Stub(Context context) {
			this.context = context;
		}

		/**
		 * A binder that is not a local IInAppBillingService gives null here, unlike generated AIDL
		 * code, which wraps it in a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				details.add("{\"productId\":" + JSONObject.quote(id) + ",\"type\":" + JSONObject.quote(type)
						+ ",\"title\":" + JSONObject.quote(id) + "}");
			}
			Bundle answer = response(0);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			Bundle answer = response(0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = response(0);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 8; // item not owned
		}

		private static Bundle response(int code) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", code);
			return answer;
		}
	}
}
