/*
 * Callback that receives a single PurchaseResult through onResult.
 */
package app.camera;

public interface ResultListener {
  void onResult(PurchaseResult purchaseResult);
}
