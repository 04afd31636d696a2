// The Alipay security SDK's device-report handler as app.device.IdentifierHelper (a copy of the
// served handler com.alipay.sdk.m.l0.b) implements it: one report in, its result out.
package selectedFilter;

public interface ReportHandler {
    com.alipay.sdk.m.k0.c apse(com.alipay.sdk.m.k0.d input) throws InterruptedException;
}
