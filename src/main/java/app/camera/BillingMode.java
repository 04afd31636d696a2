package app.camera;

/** How the billing controller sells: the domestic WeChat Pay / Alipay flow is the only mode. */
public enum BillingMode {
    DEFAULT
}
