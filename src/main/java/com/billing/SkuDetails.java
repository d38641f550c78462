package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them; GameBilling hands mJson on to the JS layer.
 */
public class SkuDetails {
	String mJson;
	private final String sku;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		// Unlike Purchase, a missing productId throws JSONException instead of giving an empty id.
		sku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
