/*
 * Runs one of three deferred jobs, chosen by which constructor built the task. Kind 0 hands a
 * prepared WeChat pay request to the WeChat SDK, registers a poller for the result, and schedules
 * a 3-second follow-up. Kind 1 opens a web payment URL in an external activity. Both payment kinds
 * mark the controller's purchase as in progress before leaving the app, and undo that state and
 * report an error if the hand-off fails. Kind 2 stores an original JPEG in the private film
 * library and, optionally, publishes a copy to MediaStore.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.camera.state.CaptureProfile;

import com.mm.camera.MainActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.concurrent.TimeUnit;

public final class DeferredTask implements Runnable {
  /**
   * The generic Object fields are reused across kinds. For example, route holds a
   * SchemeRouteConfig for kinds 0 and 1 but a LocationRequest for kind 2, and run casts them
   * according to kind.
   */
  public final int kind;
  public final Object owner;
  public final Object route;
  public final Object profile;
  public final Object product;
  public final Object payload;
  public final boolean flag;

  public DeferredTask(BillingController owner, SchemeRouteConfig route, CaptureProfile succeeded, BillingProduct verificationDelayConfig, boolean verificationDelayReported, PayReq rawPayRequest) {
    this.kind = 0;
    this.owner = owner;
    this.route = route;
    profile = succeeded;
    product = verificationDelayConfig;
    flag = verificationDelayReported;
    payload = rawPayRequest;
  }

  public DeferredTask(BillingController owner, String mwebUrl, CaptureProfile succeeded, BillingProduct verificationDelayConfig, SchemeRouteConfig route, boolean verificationDelayReported) {
    this.kind = 1;
    this.owner = owner;
    payload = mwebUrl;
    profile = succeeded;
    product = verificationDelayConfig;
    this.route = route;
    flag = verificationDelayReported;
  }

  public DeferredTask(MainActivity activity, LocationRequest item, FilmRollLibrary library, FilterPresetSelector selector, byte[] jpegBytes, boolean publishJpeg) {
    this.kind = 2;
    this.owner = activity;
    this.route = item;
    this.profile = library;
    this.product = selector;
    this.payload = jpegBytes;
    flag = publishJpeg;
  }

  @Override
  public final void run() {
    switch (kind) {
        case 0: {
          app.camera.BillingController controller = (app.camera.BillingController) owner;
          app.camera.SchemeRouteConfig route = (app.camera.SchemeRouteConfig) this.route;
          CaptureProfile profile = (CaptureProfile) this.profile;
          app.camera.BillingProduct product = (app.camera.BillingProduct) this.product;
          boolean flag = this.flag;
          PayReq payReq = (PayReq) payload;
          // If the billing activity has gone away, the purchase fails at once with a fixed reason,
          // and no SDK call or state change is made.
          if (!controller.isActive()) {
            controller.failPurchase(new PurchaseResult("billing_activity_closed"));
            break;
          }

          // The route's host serves as the WeChat app id, both for creating the API and for
          // registration.
          IWXAPI iwxapi = WXAPIFactory.createWXAPI(controller.activity, route.host, true);
          iwxapi.registerApp(route.host);
          // Install state is read before sending, so that a failed send can be reported as either
          // a missing app or a generic failure.
          boolean wxAppInstalled = iwxapi.isWXAppInstalled();
          app.camera.LoadRequest request = new app.camera.LoadRequest(controller, profile, product, route, flag);
          // The same LoadRequest is published both as the controller's poller and as the global
          // auth listener. The global assignment is made under the BillingPrefs class lock, so the
          // listener can be reached when a result arrives outside this controller.
          controller.statusPoller = request;
          synchronized (app.camera.BillingPrefs.class) {
            app.camera.BillingPrefs.activeAuthListener = request;
          }
          Context context = controller.activity;
          String appId = route.host;
          // The app id is persisted only when domestic billing is enabled. It is cleared again on
          // a failed send.
          if (app.camera.CameraMediaUtils.isDomesticBillingEnabled(context)) {
            context.getSharedPreferences("mm-domestic-billing-v1", 0).edit()
                    .putString("pendingWechatAppId", appId).apply();
          }
          // The flags are set before sendReq, so a result that arrives while the SDK is switching
          // apps already finds a purchase in progress.
          synchronized (controller) {
            controller.purchaseInProgress = true;
            controller.verifyInProgress = false;
          }
          // A false return means the request never left. Every piece of state set above is rolled
          // back in reverse before the error is reported.
          if (!iwxapi.sendReq(payReq)) {
            app.camera.BillingPrefs.clearAuthListener(controller.statusPoller);
            controller.statusPoller = null;
            synchronized (controller) {
              controller.purchaseInProgress = false;
              controller.verifyInProgress = false;
            }
            app.camera.BillingPrefs.clearPendingWechatAppId(controller.activity);
            IllegalStateException exception = new IllegalStateException(wxAppInstalled ? "purchase_failed" : "wechat_not_installed");
            controller.handlePurchaseError(profile, product, route, flag, exception);
            break;
          }

          // On a successful send, a PurchaseFlowTask with mode 0 runs 3000 ms later on the
          // controller's scheduler.
          app.camera.PurchaseFlowTask timeoutTask = new app.camera.PurchaseFlowTask(controller, profile, product, route, flag, 0);
          java.util.concurrent.TimeUnit unit = java.util.concurrent.TimeUnit.MILLISECONDS;
          controller.scheduler.schedule(timeoutTask, 3000L, unit);
          break;
        }
        case 1: {
          String url = (String) payload;
          app.camera.BillingController controller = (app.camera.BillingController) owner;
          if (!controller.isActive()) {
            controller.failPurchase(new PurchaseResult("billing_activity_closed"));
            break;
          }

          try {
            synchronized (controller) {
              controller.purchaseInProgress = true;
              controller.verifyInProgress = false;
            }
            // An ACTION_VIEW intent with the parsed URL lets the system pick a handler. A missing
            // handler surfaces as a RuntimeException, which is caught below.
            controller.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
          } catch (RuntimeException exception) {
            // The in-progress flags are cleared before the error handler runs, so it sees no
            // purchase pending.
            synchronized (controller) {
              controller.purchaseInProgress = false;
              controller.verifyInProgress = false;
            }
            CaptureProfile profile = (CaptureProfile) this.profile;
            app.camera.BillingProduct product = (app.camera.BillingProduct) this.product;
            controller.handlePurchaseError(profile, product, (app.camera.SchemeRouteConfig) route, flag, exception);
          }
          break;
        }
        default: {
          app.camera.LocationRequest request = (app.camera.LocationRequest) route;
          app.camera.FilmRollLibrary library = (app.camera.FilmRollLibrary) profile;
          app.camera.FilterPresetSelector selector = (app.camera.FilterPresetSelector) product;
          byte[] bytes = (byte[]) payload;
          MainActivity activity = (MainActivity) owner;
          // Storing to the private library and publishing to MediaStore sit in separate try
          // blocks. A failure in one is only logged and does not stop the other.
          try {
            I1.t_2 record = new I1.t_2();
            record.putString("captureId", request.requestId);
            record.putBoolean("mirrored", request.verbose);
            record.putString("locationStatus", request.getProvider());
            // Location metadata is added only when the request carries a location policy. The same
            // policy supplies the Location for the MediaStore copy below.
            if (request.getLocationPolicy() != null) {
              record.putObject(request.getLocationPolicy().toJsonObject(), "location");
            }
            library.storePhoto(selector, bytes, record);
          } catch (Exception exception) {
            Log.e("MMPhotoPipeline", "Original photo could not be stored in the private library", exception);
          }

          // The publish flag decides whether the original is also exported. The exported copy is
          // named from the options' display name and the callback title, with original suffixes
          // added.
          if (flag) {
            try {
              app.camera.CameraPhotoUtils.logLocationFallback("original_photo",
                      app.camera.CameraMediaUtils.saveJpegToMediaStore(
                      activity,
                      bytes,
                      request.options.displayName + "_Original",
                      request.options.id,
                      request.callbacks.title + "_original",
                      new app.input.ActionRouter(14),
                      false,
                      request.getLocationPolicy() == null ? null : request.getLocationPolicy().toLocation()));
            } catch (Exception exception) {
              Log.e("MMPhotoPipeline", "Original photo could not be published to MediaStore", exception);
            }
          }
          break;
        }
    }
  }
}
