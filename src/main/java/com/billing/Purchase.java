/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the raw text and signature
 * unchanged beside four fields read from it. Malformed JSON throws JSONException. A missing key
 * gives an empty string, as optString does, so an absent purchaseToken yields "" rather than null.
 */
package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the purchase JSON with its signature.
 */
public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		sku = o.optString("productId");
		orderId = o.optString("orderId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
