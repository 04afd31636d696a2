/*
 * Runs one of several unrelated jobs chosen by kind, reading target, payload and extra as
 * different types in each branch, so callers must pair kind with matching objects. Kind 0 runs a
 * CallableTask and posts its result through a Handler. Kind 1 downloads a file into a freshly
 * emptied directory. Kind 2 starts an activity and, on failure, wakes a thread waiting on extra.
 * Kind 3 forwards to PayTask.a, and any other kind shows a modal warning dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.alipay.sdk.app.H5PayActivity;
import com.alipay.sdk.app.PayTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.transfer.CompatUtils;
import app.transfer.TransferCodec;
import app.transfer.TransferTrace;
import download.DownloadState;
import model.ModelAssets;
import order.PayRequest;
import payment.FileStore;
import payment.PayContext;
import Messages.ShapeFactory;
import worker.RecipeGraph;
import worker.ResultRunnable;

public final class TaskRunner implements Runnable {
    public final int kind;
    public Object target;
    public Object payload;
    public Object extra;

    public TaskRunner() {
        // Leaves kind 0 and every field null; target must be set to a Handler before run, since
        // branch 0 posts through it.
        this.kind = 0;
    }

    public TaskRunner(Object target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Object callResult = null;
                try {
                    callResult = ((CallableTask)this.payload).call();
                } catch (Exception e) {
                    // a failed call is delivered as a null result
                }
                // The result is wrapped with extra and delivered on the handler's thread rather
                // than the thread running this task.
                ResultRunnable resultRunnable = new ResultRunnable(
                        (ValidationException) this.extra, callResult, 2, false);
                ((Handler)this.target).post(resultRunnable);
                break;
            }
            case 1: {
                DownloadState downloadState = ((DownloadState) this.target);
                String directory = downloadState.directory;
                File dir = new File(directory);
                // Earlier contents are removed so each download starts from an empty directory.
                if (dir.exists())  {
                    TransferCodec.deleteRecursively(directory);
                }
                dir.mkdir();

                String urlStr = ((ModelAssets) payload).url;
                // The archive is always written to downloading.zip inside the directory, and any
                // stale copy is deleted first.
                final String filePath = ShapeFactory.concat(directory, "/downloading.zip");
                RecipeGraph method = (RecipeGraph) extra;

                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    int serverCode = connection.getResponseCode();
                    // A non-200 response becomes an IOException, handled by the catch below like
                    // any other failure.
                    if (serverCode != 200) {
                        connection.disconnect();
                        throw new IOException("Server returned HTTP " + serverCode);
                    }
                    connection.getContentLength();

                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }

                    try (InputStream is = connection.getInputStream()) {
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[4096];
                            int readBytes;
                            while ((readBytes = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, readBytes);
                            }

                            // finish runs after the last write but before the streams close.
                            method.finish();
                        }

                    }
                } catch (Throwable e) {
                    // Any failure, including one thrown by finish, is logged and clears the
                    // downloading flag on method's state.
                    CompatUtils.logThrowable(e);
                    ((DownloadState) method.state).downloading = false;
                }
                break;
            }

        case 2: {
            PayContext cellDetails = ((PayContext) this.target);
            try {
                Activity currentActivity = cellDetails.activity;

                // The activity is preferred; without one the session context is used, and if that
                // is null too, nothing starts.
                if (currentActivity != null) {
                    currentActivity.startActivity((Intent) payload);
                } else {
                    // A missing activity is logged as ErrActNull2 before falling back.
                    TransferTrace.logEvent(cellDetails.session, "biz", "ErrActNull2", "");
                    Context context = ((PayContext) this.target).session.context;
                    if (context != null) {
                        context.startActivity((Intent) this.payload);
                    }
                }
            } catch (Throwable e2) {
                TransferTrace.logError(cellDetails.session, "biz", "ErrActEx2", e2);
                PayContext param = cellDetails;
                Activity currentActivity2 = param.activity;
                FileStore.report(param.session, currentActivity2, "startActivityEx");
                // notify needs the monitor of extra, or it throws IllegalMonitorStateException;
                // the woken waiter then sees resultStatus scheme_failed.
                synchronized (this.extra) {
                    try {
                        ((PayContext) this.target).resultStatus = "scheme_failed";
                        this.extra.notify();
                    } catch (Throwable e3) {
                        TransferTrace.logError(cellDetails.session, "biz", "BSAResultEx", e3);
                    }
                }
            }
            break;
        }

        case 3: {
            PayRequest request = ((PayRequest) this.payload);
            // Here payload is the request and extra is the container string.
            String container = ((String) this.extra);
            PayTask.a((PayTask) this.target, request, container);
            break;
        }
            default:
                pinchBaseColumns.ConfirmListener listener = new pinchBaseColumns.ConfirmListener(this);
                AlertDialog.Builder builder = new AlertDialog.Builder((H5PayActivity) this.payload);

                TextUtils.isEmpty(null);
                if (!TextUtils.isEmpty("确定")) {
                    builder.setNegativeButton("确定", listener);
                }

                builder.setTitle("安全警告");
                builder.setMessage("安全连接证书校验无效，将无法保证访问数据的安全性，请安装支付宝后重试。");

                Dialog dialog = builder.create();

                // Touches outside the dialog do not dismiss it, and key events go to
                // BackKeyListener.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new pinchBaseColumns.BackKeyListener());
                try {
                    dialog.show();
                } catch (Throwable th) {
                    // A failed show is caught so that run returns normally after resetState.
                    CompatUtils.resetState("mspl", "showDialog ");

                    StringWriter sw = new StringWriter();
                    th.printStackTrace(new PrintWriter(sw));
                    sw.toString();
                }
                break;
        }
    }
}
