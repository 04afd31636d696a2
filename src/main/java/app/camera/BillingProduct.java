package app.camera;

/**
 * One purchasable plan of the commerce catalog (SampleDiskCache.parseConfig): its plan code, the
 * store's product id, display texts, price and original price as decimal strings, the ISO
 * currency and the duration in days (null for no end).
 */
public final class BillingProduct {
    public final String planCode;
    public final String productId;
    public final String title;
    public final String description;
    public final String price;
    public final String originalPrice;
    public final String currency;
    public final Integer durationDays;

    public BillingProduct(String planCode, String productId, String title, String description,
            String price, String originalPrice, String currency, Integer durationDays) {
        this.planCode = planCode;
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.price = price;
        this.originalPrice = originalPrice;
        this.currency = currency;
        this.durationDays = durationDays;
    }
}
