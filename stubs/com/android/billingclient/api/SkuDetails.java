// Stand-in for Google Play Billing's SkuDetails (older API), read only by shortened names:
// a() = formatted price, b() = price in micros, c() = currency code, d() = sku. The billing
// stand-in has no catalogue, so it never hands one out.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String a() {
        return price;
    }

    public long b() {
        return priceAmountMicros;
    }

    public String c() {
        return priceCurrencyCode;
    }

    public String d() {
        return sku;
    }
}
