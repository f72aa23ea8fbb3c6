/*
 * Parses one product-details JSON string into its product id, display price, price in micros and
 * currency code. It keeps the raw text for toString, and the getters only read these fields.
 */
package com.fenlerel.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	String json;
	String productId;
	String price;
	long priceAmountMicros;
	String priceCurrencyCode;

	String id;

	public SkuDetails(String type, String json) throws JSONException {
		this.json = json;

		JSONObject jo = new JSONObject(this.json);
		productId = jo.optString("productId");
		jo.optString("type");
		price = jo.optString("price");
		jo.optString("title");
		jo.optString("description");

		// A missing or non-numeric price_amount_micros makes parseLong throw, which leaves
		// priceAmountMicros at 0.
		try {
			priceAmountMicros = Long.parseLong(jo.optString("price_amount_micros"));
		} catch (NumberFormatException e) {
		}

		priceCurrencyCode = jo.optString("price_currency_code");
		// id and productId are read from the same key, so they always hold equal values.
		id = jo.optString("productId");
	}

	public String getPriceCurrencyCode()
	{
		return priceCurrencyCode;
	}
	
	public String getPrice()
	{
		return price;
	}
	
	public long getPriceAmountMicros()
	{
		return priceAmountMicros;
	}

	public String getId() {
		return id;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
	
}
