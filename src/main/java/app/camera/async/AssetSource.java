/*
 * Holds the settings for reading one asset and for passing results to a diagnostics callback on a
 * given executor. The eight-argument constructor stores every value exactly as given. The other
 * constructor keeps the executor, callback, path and file, starts disabled, and picks a byte array
 * for format according to the running API level. openInputStream reads the asset through an asset
 * file descriptor and tells the callback when the asset is stored compressed. dispatch wraps a
 * result code and payload in a mode-0 TaskRunnable on the executor, which then calls the
 * callback's onResultReceived; both methods cast owner and executor, so they need an object built
 * by the second constructor.
 */
package app.camera.async;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetSource {
    public final Serializable format;
    public boolean enabled;
    public final Object owner;
    public final String path;
    public final Object file;
    public final Object executor;
    public Serializable offset;
    public Serializable weight;


    public AssetSource(String path, String executor, String owner, String format, Float weight, String file, Float offset, boolean enabled) {
        this.path = path;
        this.executor = executor;
        this.owner = owner;
        this.format = format;
        this.weight = weight;
        this.file = file;
        this.offset = offset;
        this.enabled = enabled;
    }
    public AssetSource(AssetManager paramAssets, Executor executor, DiagnosticsCallback action, String paramString, File file) {
        enabled = false;
        this.executor = executor;
        owner = action;
        path = paramString;
        this.file = file;

        byte[] format; // Variable for storing the selected format

        // Levels 24 through 30 each map to an array and level 31 or higher takes the newest one,
        // so only levels below 24 reach the default branch and leave format null.
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= 31) { // Android 12+
            format = Anchor2.formatApi31;
        } else {
            switch (apiLevel) {
                case 24: // Nougat
                case 25: // Nougat
                    format = Anchor2.formatApi24;
                    break;
                case 26: // Oreo
                    format = Anchor2.formatApi26;
                    break;
                case 27: // Oreo
                    format = Anchor2.formatApi27;
                    break;
                case 28: // Pie
                case 29: // Q
                case 30: // R
                    format = Anchor2.formatApi28;
                    break;
                default:
                    format = null;
                    break;
            }
        }

        this.format = format;
    }

    public FileInputStream openInputStream(AssetManager assetManager, String assetPath) throws IOException {
        try {
            AssetFileDescriptor fd = assetManager.openFd(assetPath);
            return fd.createInputStream();
        } catch (FileNotFoundException ex) {
            String message = ex.getMessage();
            if (message != null && message.contains("compressed")) {
                // Report that the asset is stored compressed
                ((DiagnosticsCallback) owner).onProfileCompressed();
            }
            return null;
        }
    }

    public void dispatch(int paramInt, Serializable paramSerializable) {
        TaskRunnable taskRunnable =
                new TaskRunnable(
                        this,
                        paramInt,
                        paramSerializable,
                        (0));
        ((Executor) executor).execute(taskRunnable);
    }
}
