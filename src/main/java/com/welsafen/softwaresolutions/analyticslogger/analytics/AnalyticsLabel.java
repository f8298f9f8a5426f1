/*
 * Holds product data, filled through either constructor or the setters. logEvent sends productId,
 * productName and culture as ProductID, ProductName and Culture. It then adds each otherKeys entry
 * in the map's insertion order.
 */
package com.welsafen.softwaresolutions.analyticslogger.analytics;

import java.util.LinkedHashMap;

public class AnalyticsLabel {
    private String productId;
    private String productName;
    /**
     * logEvent skips this map when it is null or empty. Its entries go in after the standard keys,
     * so an entry named "Culture" replaces the culture value in the bundle.
     */
    private LinkedHashMap otherKeys;
    private String culture;

    /**
     * Every field stays null, so logEvent stores null strings and adds no extra keys.
     */
    public AnalyticsLabel() {

    }

    public String getCulture() {
        return culture;
    }

    /**
     * The stored map itself is returned, so a caller's later changes show up in the next logEvent.
     */
    public LinkedHashMap<String,String> getOtherKeys() {
        return otherKeys;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }


    public void setCulture(String culture) {
        this.culture = culture;
    }

    public void setOtherKeys(LinkedHashMap<String,String> otherKeys) {
        this.otherKeys = otherKeys;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public AnalyticsLabel(String productId, String productName, String culture, LinkedHashMap<String,String> otherKeys) {
        this.productId = productId;
        this.productName = productName;
        this.otherKeys = otherKeys;
        this.culture = culture;
    }
}
