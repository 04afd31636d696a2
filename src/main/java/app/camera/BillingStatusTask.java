/*
 * Runnable that reports a fixed billing outcome to its listener: kind 0 delivers a
 * "billing_activity_closed" result and every other kind delivers "billing_busy", with a new result
 * object built on each run.
 */
package app.camera;

public final class BillingStatusTask implements Runnable {

  public final int kind;

  public final ResultListener listener;

  public BillingStatusTask(ResultListener listener, int kind) {
    this.kind = kind;
    this.listener = listener;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        PurchaseResult closedResult = new PurchaseResult("billing_activity_closed");
        listener.onResult(closedResult);
        return;
      default:
        PurchaseResult busyResult = new PurchaseResult("billing_busy");
        listener.onResult(busyResult);
        return;
    }
  }
}
