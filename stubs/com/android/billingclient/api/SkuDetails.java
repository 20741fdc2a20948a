/* Stand-in for the store's billing library, which no registry serves here (see README). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details in the store's catalogue, read from their JSON. */
public final class SkuDetails {
    /**
     * Unlike the library's class, this reads only four fields and has no equals or hashCode.
     */
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
