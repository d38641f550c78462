package com.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Product details and owned purchases, each by product id, as IabHelper's queries fill them in.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	/**
	 * A new list on each call, in hash-map order, which is not stable.
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		skuMap.put(d.getSku(), d);
	}

	/**
	 * Keyed by product id, so a later purchase of the same product replaces the earlier one.
	 */
	void addPurchase(Purchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
