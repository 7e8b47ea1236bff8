package jp.velberia.kmsplus.error;

/**
 * Stands in for the Play in-app billing helper's product details (the inventory's "group" of an
 * item): product id, price in micros and currency.
 */
public class SkuDetails {
    private final String skuId;
    private final long priceMicros;
    private final String currencyCode;

    public SkuDetails(String skuId, long priceMicros, String currencyCode) {
        this.skuId = skuId;
        this.priceMicros = priceMicros;
        this.currencyCode = currencyCode;
    }

    public String getName() {
        return skuId;
    }

    public String getSkuId() {
        return skuId;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
