/*
 * Groups unrelated helpers in one class whose int type selects how the interface methods behave;
 * accepts, createContainer and getDeviceId switch on it, and the constructors fix it. Static
 * helpers compute tab indicator bounds and size text layers against the shorter canvas side. apse
 * converts an SDK request into a DataReportRequest, sends it on a background thread, and polls the
 * shared static field com.alipay.sdk.m.i0.c.e for the reply, so reportClient must be set before it
 * is called. parseProfile reads a section of entries, then a trailer, into a new instance that
 * holds entries and metadata.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;
import com.google.android.material.tabs.TabLayout;

import com.google.gson.internal.LinkedTreeMap;
import JsonTypes.ObjectFactory;
import app.camera.async.DiagnosticsCallback;
import app.editor.DesignRenderer;
import app.compat.LibraryMembers;
import app.editor.Layer;
import app.migration.ColorGradeResult;
import app.migration.MigrationStaging;
import app.migration.OpenIdValue;
import bytes.ByteReader;
import checks.ValueCheck;
import columnCount.IdSource;
import deviceid.DeviceIdInterface;
import deviceid.DeviceIdStub;
import dragging.IdentifierReflection;
import encoding.Primitive;
import encoding.SequenceObject;
import encoding.TaggedObject;
import encoding.TaggedValue;
import encoding.WrappedObject;
import generation.BinderConnection;
import lastY.IdProvider;
import metadata.Metadata;
import records.RecordEntry;
import selectedFilter.ReportHandler;
import structure.StructureInfo;
import types.TypeDescriptor;
import ui.motion.AnimationUtils2;
import util.FileStore;
import util.ViewUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IdentifierHelper implements ReportHandler, ObjectFactory, DiagnosticsCallback, ValueCheck, IdProvider, IdSource {
   public static IdentifierHelper instance;
   /**
    * Client whose service field c apse uses for sending; apse reads it directly, so it must be
    * assigned before apse runs.
    */
   public static com.alipay.sdk.m.i0.c reportClient;
   public static volatile IdentifierHelper cachedInstance;
   /**
    * Chooses the branch taken by accepts, createContainer and getDeviceId; the constructors set it
    * to 22, 17 or 18, or to the value passed in.
    */
   public int type;
   /**
    * Set together with metadata by the two-argument constructor, which parseProfile uses to return
    * its result.
    */
   public Vector entries;
   public Metadata metadata;

   public IdentifierHelper(int type) {
      this.type = type;
   }

   public IdentifierHelper(Vector entries, Metadata metadata) {
      this.type = 22;
      this.entries = entries;
      this.metadata = metadata;
   }

   public IdentifierHelper(androidx.fragment.app.DismissListenerHolder fragmentFactory) {
      this.type = 17;
   }

   public IdentifierHelper(androidx.fragment.app.RoutedSelection attachController) {
      this.type = 18;
      this.type = 18;
      new CopyOnWriteArrayList<>();
   }

   /**
    * A null view gives an empty RectF. A TabView whose indicator is not full-width gets a box
    * centred on the view, as wide as its content but at least 24dp, and as tall as its content.
    * Any other view gets its own edges. For example, a view spanning x 100 to 300 with a 30 px
    * content width and a 48 px minimum is centred at 200 and returns left 176 and right 224.
    */
   public static RectF getTabContentBounds(TabLayout tabLayout, View view) {
      if (view == null) {
         return new RectF();
      } else {
         if (!tabLayout.isTabIndicatorFullWidth() && view instanceof TabLayout.TabView) {
            TabLayout.TabView tabView  = (TabLayout.TabView)view;
            // The tab's content size is package-private in Material's TabView.
            int contentWidth  = (Integer) LibraryMembers.call(tabView, TabLayout.TabView.class, "getContentWidth", new Class<?>[0]);
            int contentHeight = (Integer) LibraryMembers.call(tabView, TabLayout.TabView.class, "getContentHeight", new Class<?>[0]);
            int minimumWidth  = (int) com.google.android.material.internal.ViewUtils.dpToPx(tabView.getContext(), 24);
            if (contentWidth < minimumWidth) {
               contentWidth = minimumWidth;
            }

            int viewCenterX   = (tabView.getLeft() + tabView.getRight()) / 2;
            int viewCenterY   = (tabView.getTop() + tabView.getBottom()) / 2;
            // Halving uses integer division, so an odd size loses a pixel; a content width of 31
            // gives a 30-wide box.
            int indicatorLeft = viewCenterX - contentWidth / 2;
            int indicatorTop  = viewCenterY - contentHeight / 2;
            int indicatorRight  = viewCenterX + contentWidth / 2;
            int indicatorBottom = viewCenterY + contentHeight / 2;
            return new RectF(indicatorLeft, indicatorTop, indicatorRight, indicatorBottom);
         } else {
            return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
         }
      }
   }

   public static Path createLine(float startX, float startY, float endX, float endY) {
      Path path = new Path();
      path.moveTo(startX, startY);
      path.lineTo(endX, endY);
      return path;
   }

   /**
    * Lays the text out at the given width minus the scaled padding, with a floor of 1 px, and
    * returns the layout height plus 2 plus the padding. For example, a 2000 by 1000 canvas gives
    * scale 1.0 and padding 40, so a width of 300 is laid out at 260.
    */
   public static double measureTextHeight(Layer layer, double width, double canvasWidth, double canvasHeight) {
      // sizes are given per 1000 units of the shorter canvas side
      double scale = Math.min(canvasWidth, canvasHeight) / 1000.0;
      TextPaint paint = DesignRenderer.createTextPaint(layer, (float) (layer.fontSize * scale));
      double padding = 40.0 * scale;
      int layoutWidth = Math.max(1, (int) Math.floor(width - padding));
      double spacing = layer.lineSpacing * scale;
      return DesignRenderer.buildStaticLayout(layer.text, paint, layoutWidth, layer.alignment, spacing).getHeight() + 2 + padding;
   }

   /**
    * Splitting with limit -1 keeps empty trailing lines. The widest measured line, never less than
    * 1, is rounded up, and 2 is added. Then the same 40-per-1000 padding as measureTextHeight is
    * added. For example, on a 500 by 800 canvas a widest line of 99.2 gives 100 + 2 + 20 = 122.
    */
   public static double measureTextWidth(Layer layer, double canvasWidth, double canvasHeight) {
      double textSize = layer.fontSize;
      Paint paint = DesignRenderer.createTextPaint(layer, (float) (Math.min(canvasWidth, canvasHeight) * textSize / 1000.0));
      String[] lines = layer.text.split("\n", -1);
      float widest = 1.0F;
      for (String line : lines) {
         widest = Math.max(widest, paint.measureText(line));
      }
      double textWidth = Math.ceil(widest) + 2.0;
      return Math.min(canvasWidth, canvasHeight) * 40.0 / 1000.0 + textWidth;
   }

   @Override
   public void onProfileCompressed() {
      Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
   }

   /**
    * Only the left and right edges move, interpolated by lerpInt at fraction t between the two
    * tabs' bounds. The drawable keeps its current top and bottom.
    */
   public void adjustDrawableBounds(TabLayout tabLayout, View fromView, View toView, float t, Drawable drawable) {
      RectF fromBounds = getTabContentBounds(tabLayout, fromView);
      RectF toBounds = getTabContentBounds(tabLayout, toView);
      drawable.setBounds(AnimationUtils2.lerpInt((int)fromBounds.left, t, (int)toBounds.left), drawable.getBounds().top, AnimationUtils2.lerpInt((int)fromBounds.right, t, (int)toBounds.right), drawable.getBounds().bottom);
   }

   /**
    * Builds a request from input, starts a background thread to send it, and blocks this thread
    * while polling for the result. Returns null when input is null or when no result is stored. If
    * the client's service is null nothing is sent, and whatever lastResult already holds is used.
    */
   // The served Alipay SDK's report types: input k0.d (a os, b apdid, c apdidToken, d umidToken, e dynamicKey,
   // f deviceData, j rpcVersion), result k0.c (a success, b resultCode, c apdid, d apdidToken, e/f drmSwitch
   // first/second, g dynamicKey, h timeInterval, i webrtcUrl, j reserved, k apseDegrade), client i0.c.
   public com.alipay.sdk.m.k0.c apse(com.alipay.sdk.m.k0.d input) throws InterruptedException {
      DataReportRequest request = new DataReportRequest();
      // A null input leaves a null request, which skips sending, so apse then returns null.
      if (input == null) {
         request = null;
      } else {
         request.os = input.a;
         request.rpcVersion = input.j;
         request.bizType = "1";
         request.bizData = new HashMap<>();
         request.bizData.put("apdid", input.b);
         request.bizData.put("apdidToken", input.c);
         request.bizData.put("umidToken", input.d);
         request.bizData.put("dynamicKey", input.e);
         request.deviceData = input.f;
      }

      com.alipay.sdk.m.i0.c client = reportClient;
      DataReportResult dataReportResult;
      if (request == null) {
         dataReportResult = null;
      } else {
         if (client.c != null) {
            // The shared result slot is cleared before the thread starts, so the poll below waits
            // for this call's reply and not for one left by an earlier call.
            com.alipay.sdk.m.i0.c.e = null;
            final DataReportRequest sent = request;
            // The served SDK's sender (i0.b) cannot be built from here; this is its run().
            new Thread(() -> {
               try {
                  com.alipay.sdk.m.i0.c.e = client.c.reportData(sent);
                  Log.d("APSecuritySdk", "rpc success");
               } catch (Throwable error) {
                  // A failure is stored as an unsuccessful result, so the poll ends at once
                  // instead of running out its time.
                  DataReportResult failed = new DataReportResult();
                  failed.success = false;
                  failed.resultCode = "static data rpc upload error, " + com.alipay.sdk.m.d0.a.a(error);
                  com.alipay.sdk.m.i0.c.e = failed;
                  Log.d("APSecuritySdk", "rpc failed:" + com.alipay.sdk.m.d0.a.a(error));
               }
            }).start();
            // poll every 50 ms, for about five minutes at most, until the background call stores a result
            for (int remaining = 300000; com.alipay.sdk.m.i0.c.e == null && remaining >= 0; remaining -= 50) {
               Thread.sleep(50L);
            }
         }
         // If the poll ran out before the thread stored anything, this is still null and apse
         // returns null.
         dataReportResult = com.alipay.sdk.m.i0.c.e;
      }

      // The defaults false and empty string are overwritten from the report. The fields taken from
      // resultData stay unset when resultData is null.
      com.alipay.sdk.m.k0.c apseResult = new com.alipay.sdk.m.k0.c();
      apseResult.a = false;
      apseResult.b = "";
      apseResult.k = "";
      if (dataReportResult == null) {
         return null;
      } else {
         apseResult.a = dataReportResult.success;
         apseResult.b = dataReportResult.resultCode;
         Map<String, String> resultData = dataReportResult.resultData;
         if (resultData != null) {
            apseResult.c = resultData.get("apdid");
            apseResult.d = resultData.get("apdidToken");
            apseResult.g = resultData.get("dynamicKey");
            apseResult.h = resultData.get("timeInterval");
            apseResult.i = resultData.get("webrtcUrl");
            apseResult.j = "";
            String drmSwitch = resultData.get("drmSwitch");
            // The first and third characters are copied separately; for example, "abc" gives e "a"
            // and f "c", while a one- or two-character value sets only e.
            if (ViewUtils.hasText(drmSwitch)) {
               if (drmSwitch.length() >= 1) {
                  apseResult.e = "" + drmSwitch.charAt(0);
               }

               if (drmSwitch.length() >= 3) {
                  apseResult.f = "" + drmSwitch.charAt(2);
               }
            }

            // k keeps its empty default unless the key is present.
            if (resultData.containsKey("apse_degrade")) {
               apseResult.k = resultData.get("apse_degrade");
            }
         }

         return apseResult;
      }
   }

   @Override
   public Boolean accepts(Object value) {
      switch(this.type) {
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      default:
         return value instanceof String || value == null;
      case 23:
         return value instanceof String || value == null;
      }
   }

   @Override
   public Object createContainer() {
      switch(this.type) {
      case 4:
         return new TreeSet<>();
      case 5:
         return new ArrayDeque<>();
      case 6:
         return new ConcurrentSkipListMap<>();
      case 7:
         return new TreeMap<>();
      default:
         return new LinkedTreeMap<>(true);
      }
   }

   @Override
   public void onResultReceived(int code, Serializable extra) {
      String message;
      switch(code) {
      case 1:
         message = "RESULT_INSTALL_SUCCESS";
         break;
      case 2:
         message = "RESULT_ALREADY_INSTALLED";
         break;
      case 3:
         message = "RESULT_UNSUPPORTED_ART_VERSION";
         break;
      case 4:
         message = "RESULT_NOT_WRITABLE";
         break;
      case 5:
         message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
         break;
      case 6:
         message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
         break;
      case 7:
         message = "RESULT_IO_EXCEPTION";
         break;
      case 8:
         message = "RESULT_PARSE_EXCEPTION";
         break;
      case 9:
      default:
         message = "";
         break;
      case 10:
         message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
         break;
      case 11:
         message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
      }

      if (code != 6 && code != 7 && code != 8) {
         Log.d("ProfileInstaller", message);
      } else {
         Log.e("ProfileInstaller", message, (Throwable)extra);
      }
   }

   @Override
   public String getDeviceId(Context context) {
      String result = null;
      switch(this.type) {
      case 26:
         if (context != null) {
            Context application;

            try {
               // The reflected currentApplication method is looked up once and then reused from
               // FileStore.
               if (FileStore.currentApplication == null) {
                  Class clz = Class.forName("android.app.ActivityThread");
                  FileStore.currentApplication = clz.getMethod("currentApplication");
                  FileStore.currentApplication.setAccessible(true);
               }

               application = (Context)FileStore.currentApplication.invoke(null);
            } catch (Exception ex) {
               Log.e("OpenIdHelper", "ActivityThread:currentApplication --> " + ex.toString());
               application = null;
            }

            // The cache and the provider are used only when a current application was found and
            // MigrationStaging reports support for it.
            if (application != null && MigrationStaging.getInstance().isSupported(application, false)) {
               MigrationStaging staging = MigrationStaging.getInstance();
               Context appContext = context.getApplicationContext();
               OpenIdValue cache = (OpenIdValue)staging.stagingDir;
               // A cached value that has not yet expired is returned without a query.
               if (cache.expiredAt > System.currentTimeMillis()) {
                  result = (String)cache.value;
               } else if (staging.isSupported(appContext, true)) {
                  Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
                  Cursor cursor = null;

                  try {
                     // The cache name is sent as the selection argument, and the value and expiry
                     // read back refresh the cache for later calls.
                     cursor = appContext.getContentResolver().query(uri, null, null, new String[]{cache.name}, null);
                     if (cursor != null) {
                        ColorGradeResult providerResult = MigrationStaging.readProviderResult(cursor);
                        result = (String)providerResult.value;
                        cache.value = result;
                        cache.expiredAt = providerResult.expiredAt;
                        if (providerResult.code != 1000) {
                           staging.registerChangeReceiver(appContext);
                           if (!staging.isSupported(appContext, false)) {
                              "not support, forceQuery isSupported: ".concat(String.valueOf(staging.isSupported(appContext, true)));
                           }
                        }
                     } else if (staging.isSupported(appContext, false)) {
                        "forceQuery isSupported : ".concat(String.valueOf(staging.isSupported(appContext, true)));
                     }
                  } catch (Exception ex) {
                     // Query errors are swallowed, so result keeps whatever was set before the
                     // failure.
                     ex.getMessage();
                  } finally {
                     if (cursor != null) {
                        cursor.close();
                     }
                  }
               }
            }
         }
         return result;
      case 27: {
         BinderConnection connection = new BinderConnection(1);
         Intent intent = new Intent();
         intent.setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService");
         // Flag 1 is Context.BIND_AUTO_CREATE. The finally block unbinds the connection whether or
         // not getId succeeds.
         if (context.bindService(intent, connection, 1)) {
            try {
               result = ((DeviceIdInterface)DeviceIdStub.asInterface(connection.getBinder())).getId();
            } catch (Exception ex) {
               // a failed service call leaves the id null
            } finally {
               context.unbindService(connection);
            }
         }
         return result;
      }
      default:
         // The target instance and method come from IdentifierReflection statics, and a non-null
         // return value is cast to String.
         if (context != null && IdentifierReflection.targetClass != null && IdentifierReflection.instance != null) {
            Object target = IdentifierReflection.instance;
            if (target != null) {
               Method idMethod = IdentifierReflection.idMethod;
               if (idMethod != null) {
                  try {
                     Object value = idMethod.invoke(target, context);
                     if (value != null) {
                        result = (String)value;
                     }
                  } catch (Exception ex) {
                     Log.e("IdentifierManager", "invoke exception!", ex);
                  }
               }
            }
         }
         return result;
      }
   }

   public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
      return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
   }

   /**
    * Each entry is wrapped as a RecordEntry according to its parsed type: a sequence directly, tag
    * 1 as StructureInfo, any other tag as a TaggedValue, and anything else through
    * StructureInfo.getInstance. attachEncoding records each entry's raw bytes on it. An empty
    * section gives no entries, and an empty trailer leaves metadata null.
    */
   public static IdentifierHelper parseProfile(ByteArrayInputStream input) throws IOException {
      Vector entries = new Vector();
      byte[] section = ByteReader.readSection(input);
      if (section.length > 0) {
         ByteArrayInputStream entryStream = new ByteArrayInputStream(section);
         // The loop runs at least once because the section is known to be non-empty, and it stops
         // when the section stream has no bytes left.
         do {
            byte[] entryBytes = ByteReader.readEntry(entryStream);
            Primitive parsed = ByteReader.parse(entryBytes);
            RecordEntry entry;
            if (parsed instanceof SequenceObject) {
               entry = new RecordEntry((SequenceObject) parsed);
            } else if (parsed instanceof TaggedObject) {
               TaggedObject tagged = (TaggedObject) parsed;
               if (tagged.tagNo == 1) {
                  TypeDescriptor descriptor = StructureInfo.descriptor;
                  StructureInfo info = StructureInfo.getInstance((WrappedObject) WrappedObject.type.fromTagged(tagged, true));
                  entry = new RecordEntry(info);
               } else {
                  TaggedValue value = (TaggedValue) TaggedValue.type.fromTagged(tagged, true);
                  entry = new RecordEntry(value);
               }
            } else {
               entry = new RecordEntry(StructureInfo.getInstance(parsed));
            }

            ByteReader.attachEncoding(entry, entryBytes);
            entries.addElement(entry);
         } while (entryStream.available() > 0);
      }

      // The trailer is read from the outer stream after the section, so its length must come right
      // after the section.
      byte[] trailer = ByteReader.readBytes(ByteReader.readLength(input), input);
      Metadata metadata = null;
      if (trailer.length > 0) {
         Primitive parsedTrailer = ByteReader.parse(trailer);
         metadata = Metadata.getInstance(parsedTrailer);
         ByteReader.attachEncoding(metadata, trailer);
      }

      return new IdentifierHelper(entries, metadata);
   }

}
