/*
 * Runs a collage screen that gathers picked images and a main photo, then builds the collage on a
 * background job. onCreate checks the frozen request in the intent, and buildLayout draws the
 * setup screen. Picker results in onActivityResult and generateCollage queue tasks on one
 * single-thread executor. While a task runs, busy and the progress overlay block further input.
 * Tasks share the bitmap lists and main photo with the UI, and checkCancelled stops them once back
 * press or onDestroy sets cancelled. onDestroy queues bitmap cleanup behind any running task on
 * that same executor.
 */
package com.mm.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.task.CameraTask;

import app.camera.PromptState;
import app.camera.CollageTask;
import app.camera.LocalizedActivity;
import app.camera.CollageClickListener;
import app.camera.CollageView;
import app.camera.CameraPhotoUtils;

import com.google.gson.JsonParser;

public final class CameraCollageActivity extends LocalizedActivity {
    public static final int DEFAULT_INDEX = 0;
    public FrameLayout rootLayout;
    public LinearLayout contentLayout;
    /**
     * One worker thread, so tasks run one at a time in submission order. onDestroy relies on this
     * to run its cleanup after the current task.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onBackPressed while busy and by onDestroy, cleared before each picker task is queued,
     * and read through checkCancelled.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Holds Bitmap items, since recycleAll casts each one. A non-empty list is one of the two
     * conditions for creating a collage.
     */
    public final ArrayList personBitmaps = new ArrayList();
    public final ArrayList candidates = new ArrayList();
    /**
     * Holds Float items, unboxed by weightsArray.
     */
    public final ArrayList weights = new ArrayList();
    public CollageView collageView;
    public Bitmap mainPhoto;
    public Button createButton;
    /**
     * True while a task runs. It drops picker results, makes generateCollage return early, and
     * turns back press into a cancel request.
     */
    public boolean busy;
    public LinearLayout progressOverlay;
    public Button mainPhotoButton;
    public TextView progressText;
    public Button peopleButton;
    public boolean destroyed;
    public JsonObject frozenRequest;
    /**
     * Kept in the unsigned 32-bit range 0..4294967295 by masking wherever it is assigned.
     */
    public long randomSeed;
    public boolean exportToPhotos;
    public boolean saveNegative;
    public double timestampSeconds;

    /**
     * Only the first face counts. A missing or empty faces array and a first face with no
     * boundingBox both raise PERSON_NOT_DETECTED, so callers see one failure for "no usable face".
     * The result is {x, y, width, height} as floats.
     */
    public static float[] faceBoundingBox(JsonObject jsonObject) throws IOException {
        JsonArray faces = jsonObject.getAsJsonArray("faces");
        if (faces == null || faces.size() == 0) {
            throw new IOException("PERSON_NOT_DETECTED");
        }
        JsonObject box = faces.get(0).getAsJsonObject().getAsJsonObject("boundingBox");
        if (box != null) {
            return new float[]{box.get("x").getAsFloat(), box.get("y").getAsFloat(), box.get("width").getAsFloat(), box.get("height").getAsFloat()};
        }
        throw new IOException("PERSON_NOT_DETECTED");
    }

    public final String peopleLabel() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(2131689781));
        String str = "";
        // With 3 people bitmaps the label is the base text plus " (3)"; with none it is the base
        // text alone.
        if (!this.personBitmaps.isEmpty()) {
            str = new StringBuilder(" (").append(this.personBitmaps.size()).append(")").toString();
        }
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    public final String mainPhotoLabel() {
        if (this.mainPhoto == null) {
            return getString(2131689936);
        }
        return new StringBuilder().append(getString(2131690689)).append(" (").append(getString(2131689541)).append(")").toString();
    }

    public static void recycleAll(ArrayList arrayList) {
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = (Bitmap) arrayList.get(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Returns the empty string for an absent key and for any non-primitive value, including JSON
     * null, objects and arrays. Numbers and booleans come back in their string form.
     */
    public static String optStringField(JsonObject jsonObject, String str) {
        if (!jsonObject.has(str)) {
            return "";
        }
        JsonElement element = jsonObject.get(str);
        element.getClass();
        if (element instanceof JsonPrimitive) {
            return jsonObject.get(str).getAsString();
        }
        return "";
    }

    public final Button makeButton(String str) {
        Button button = new Button(this);
        button.setText(str);
        // -1 is opaque white as an ARGB int.
        button.setTextColor(-1);
        button.setTextSize(14.0f);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setBackgroundColor(Color.rgb(30, 30, 34));
        return button;
    }

    public final Button makeLargeButton(String str) {
        Button button = makeButton(str);
        button.setTextSize(16.0f);
        button.setTextColor(-1);
        button.setBackgroundColor(Color.rgb(38, 38, 42));
        return button;
    }

    /**
     * Converts dp to pixels, rounding to nearest. At density 2.75, dp(42) is 115.5, which rounds
     * to 116.
     */
    public final int dp(int i) {
        return Math.round(((float) i) * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads, hashes, decodes and orients the image at uri. It returns an ARGB_8888 bitmap whose
     * longest side is at most i, paired with the hex SHA-256 of the raw bytes. Failures surface as
     * IOExceptions rethrown unchecked through sneakyThrow.
     */
    public final PromptState loadSource(Uri uri, int i) {
        try {
            byte[] toByteArray;
            try (InputStream openInputStream = getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                if (openInputStream == null) {
                    throw new IOException("UNREADABLE_IMAGE");
                }
                // Reads in 64 KiB chunks. It aborts with IMAGE_TOO_LARGE as soon as the running
                // total passes 64 MiB (67108864 bytes), before that chunk is buffered.
                byte[] bArr = new byte[65536];
                int i2 = 0;
                int read = openInputStream.read(bArr);
                while (read >= 0) {
                    if (read != 0) {
                        i2 += read;
                        if (i2 > 67108864) {
                            throw new IOException("IMAGE_TOO_LARGE");
                        }
                        byteArrayOutputStream.write(bArr, 0, read);
                    }
                    read = openInputStream.read(bArr);
                }
                toByteArray = byteArrayOutputStream.toByteArray();
            }
            String hash;
            try {
                MessageDigest instance = MessageDigest.getInstance("SHA-256");
                StringBuilder stringBuilder = new StringBuilder(64);
                byte[] digest = instance.digest(toByteArray);
                int length = digest.length;
                for (int i3 = 0; i3 < length; i3++) {
                    // Masking with 255 makes negative bytes print as two hex digits, so byte -1
                    // gives "ff" and the 32-byte digest always yields 64 characters.
                    stringBuilder.append(String.format("%02x", new Object[]{Integer.valueOf(digest[i3] & 255)}));
                }
                hash = stringBuilder.toString();
            } catch (NoSuchAlgorithmException e3) {
                throw new IOException("SHA-256 is unavailable", e3);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads width and height without allocating pixels. A
            // non-positive size means the bytes aren't a decodable image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(toByteArray, 0, toByteArray.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("INVALID_IMAGE");
            }
            int sampleSize = 1;
            // Doubles the sample size until the sampled longest side is at most 2*i. For 4000x3000
            // and i=1024, 4000 exceeds 2048, so size 2 gives 2000 and the loop stops. Exact sizing
            // happens later by scaling, so this step only bounds decode memory.
            while (Math.max(options.outWidth / sampleSize, options.outHeight / sampleSize) > i * 2) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decodeByteArray = BitmapFactory.decodeByteArray(toByteArray, 0, toByteArray.length, options2);
            if (decodeByteArray == null) {
                throw new IOException("INVALID_IMAGE");
            }
            Bitmap bitmap = null;
            try {
                // Orientation is read from the same bytes. A missing tag defaults to 1, and 1 or
                // any value outside 2..8 keeps the decoded bitmap as is.
                int orientation = new ExifInterface(new ByteArrayInputStream(toByteArray)).getAttributeInt("Orientation", 1);
                Matrix matrix = new Matrix();
                switch (orientation) {
                    // Values 2 to 8 follow the EXIF orientation codes: horizontal mirror,
                    // 180-degree rotation, vertical flip, and the four 90-degree variants with and
                    // without mirroring.
                    case 2:
                        matrix.setScale(-1.0f, 1.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    case 3:
                        matrix.setRotate(180.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    case 4:
                        matrix.setScale(1.0f, -1.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    case 5:
                        matrix.setRotate(90.0f);
                        matrix.postScale(-1.0f, 1.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    case 6:
                        matrix.setRotate(90.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    case 7:
                        matrix.setRotate(-90.0f);
                        matrix.postScale(-1.0f, 1.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    case 8:
                        matrix.setRotate(-90.0f);
                        bitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, true);
                        break;
                    default:
                        bitmap = decodeByteArray;
                        break;
                }
                // When orientation produced a separate bitmap, the decoded one is freed. In the
                // default case both names refer to one bitmap, which must stay alive.
                if (bitmap != decodeByteArray) {
                    decodeByteArray.recycle();
                }
                int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (max > i) {
                    // Scales so the longest side equals i: 2000x1500 with i=1024 gives scale 0.512
                    // and 1024x768. Math.max(1, ...) keeps a very thin image from rounding to zero
                    // width or height.
                    float scale = ((float) i) / ((float) max);
                    Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(((float) bitmap.getWidth()) * scale)), Math.max(1, Math.round(((float) bitmap.getHeight()) * scale)), true);
                    bitmap.recycle();
                    bitmap = createScaledBitmap;
                }
                // Ensures the ARGB_8888 config set on the decode options still holds for the
                // returned bitmap, copying when the bitmap has another config.
                if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    bitmap.recycle();
                    bitmap = copy;
                }
                return new PromptState(bitmap, hash);
            } catch (Exception e2) {
                Exception exception = e2;
                // Recycles whichever bitmaps are still live. The isRecycled check keeps the
                // decoded bitmap from being freed a second time after it was released above.
                if (bitmap != null && bitmap != decodeByteArray && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (!decodeByteArray.isRecycled()) {
                    decodeByteArray.recycle();
                }
                // IOExceptions such as INVALID_IMAGE keep their message; anything else is wrapped.
                if (exception instanceof IOException) {
                    throw (IOException) exception;
                }
                throw new IOException("Unable to orient Camera Collage source", exception);
            }
        } catch (Throwable th) {
            // Rethrows every failure, checked or not, without declaring it on the method.
            throw sneakyThrow(th);
        }
    }

    /**
     * Also honours thread interrupts.
     */
    public final void checkCancelled() throws IOException {
        // Turns a cancel request from onBackPressed or onDestroy into an IOException with
        // EXPORT_CANCELLED, so a caller unwinds through its usual error path.
        if (this.cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }

    public final void refreshButtons() {
        // peopleButton is null until buildLayout has run, and all three buttons are created there
        // together, so one check covers them. The enabled rule matches the guard in
        // generateCollage.
        if (this.peopleButton != null) {
            this.peopleButton.setText(peopleLabel());
            this.mainPhotoButton.setText(mainPhotoLabel());
            this.createButton.setEnabled(!this.personBitmaps.isEmpty() && this.mainPhoto != null);
        }
    }

    public final float[] weightsArray() {
        ArrayList arrayList = this.weights;
        int size = arrayList.size();
        float[] fArr = new float[size];
        // Unboxes each Float; a null entry would throw.
        for (int i = 0; i < size; i++) {
            fArr[i] = ((Float) arrayList.get(i)).floatValue();
        }
        return fArr;
    }

    /**
     * Must run after rootLayout and contentLayout exist. Being added last to the FrameLayout, the
     * overlay draws above the content. It starts visible if busy is already set.
     */
    public final void buildProgressOverlay() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundColor(Color.argb(220, 0, 0, 0));
        linearLayout.addView(new ProgressBar(this), new LinearLayout.LayoutParams(dp(42), dp(42)));
        this.progressText = createTextView(14.0f, -1, "");
        this.progressText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(dp(24), dp(14), dp(24), 0);
        linearLayout.addView(this.progressText, layoutParams);
        this.progressOverlay = linearLayout;
        this.progressOverlay.setVisibility(this.busy ? View.VISIBLE : View.GONE);
        this.rootLayout.addView(this.progressOverlay, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Works before the overlay exists, because busy is stored anyway and buildProgressOverlay
     * reads it. Null text shows as empty.
     */
    public final void setBusy(String str, boolean z) {
        this.busy = z;
        if (this.progressOverlay != null) {
            this.progressOverlay.setVisibility(z ? View.VISIBLE : View.GONE);
        }
        if (this.progressText != null) {
            TextView textView = this.progressText;
            if (str == null) {
                str = "";
            }
            textView.setText(str);
        }
    }

    public final TextView createTextView(float f, int i, String str) {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setTextSize(f);
        textView.setTextColor(i);
        return textView;
    }

    public final void showError(int i) {
        // After onDestroy, errors reported late by a task are dropped instead of touching the
        // screen.
        if (!this.destroyed) {
            setBusy(null, false);
            Toast.makeText(this, i, Toast.LENGTH_LONG).show();
        }
    }

    public final void generateCollage(boolean z) {
        // Ignored without at least one people bitmap and a main photo, or while a task runs.
        if (this.personBitmaps.isEmpty() || this.mainPhoto == null || this.busy) {
            return;
        }
        if (z) {
            // Advances the seed by one, wrapping in 32 bits, so 4294967295 becomes 0.
            this.randomSeed = (this.randomSeed + 1) & 4294967295L;
        }
        // busy is set before the task is queued, so a second call before it starts is already
        // rejected.
        setBusy(getString(2131689771), true);
        this.executor.execute(new CollageTask(this, 2));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            String stringExtra = getIntent().getStringExtra("camera.collage.frozenRequest");
            // The frozen request must parse to a JSON object whose cameraIdentifier is
            // mm_camera_mosaic and whose recipeIdentifier is collage. Any RuntimeException from a
            // missing or malformed request, including Gson's parse and type errors, ends the
            // activity before a layout is built.
            JsonObject request = JsonParser.parseString(stringExtra == null ? "" : stringExtra).getAsJsonObject();
            this.frozenRequest = request;
            String optStringField = optStringField(request, "cameraIdentifier");
            String optStringField2 = optStringField(this.frozenRequest, "recipeIdentifier");
            if (!"mm_camera_mosaic".equals(optStringField) || !"collage".equals(optStringField2)) {
                throw new IllegalArgumentException("Invalid Camera Collage frozen request");
            }
            this.saveNegative = getIntent().getBooleanExtra("camera.collage.saveNegative", false);
            this.exportToPhotos = getIntent().getBooleanExtra("camera.collage.exportToPhotos", false);
            // Masking to 32 bits turns a passed -1 into 4294967295.
            this.randomSeed = getIntent().getLongExtra("camera.collage.randomSeed", 0) & 4294967295L;
            // Defaults to the current time in fractional seconds.
            this.timestampSeconds = getIntent().getDoubleExtra("camera.collage.timestampSeconds", ((double) System.currentTimeMillis()) / 1000.0d);
        } catch (RuntimeException e) {
            finish();
            return;
        }
        buildLayout();
    }

    @Override
    public final void onBackPressed() {
        // While busy, back only requests cancellation and the screen stays. A shown collage
        // returns to the setup layout; otherwise back is handled normally.
        if (this.busy) {
            this.cancelled.set(true);
        } else if (this.collageView != null) {
            this.collageView = null;
            buildLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // -1 is RESULT_OK. Results that arrive while a task runs are dropped.
        if (i2 == -1 && intent != null && !this.busy) {
            AtomicBoolean atomicBoolean = this.cancelled;
            ExecutorService executorService = this.executor;
            if (i == 4101) {
                // LinkedHashSet drops duplicate URIs while keeping pick order, and the loop stops
                // at 15 distinct URIs. Without clip data, the single getData URI is used.
                LinkedHashSet linkedHashSet = new LinkedHashSet();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    for (int i3 = 0; i3 < clipData.getItemCount() && linkedHashSet.size() < 15; i3++) {
                        Uri uri = clipData.getItemAt(i3).getUri();
                        if (uri != null) {
                            linkedHashSet.add(uri);
                        }
                    }
                } else if (intent.getData() != null) {
                    linkedHashSet.add(intent.getData());
                }
                ArrayList arrayList2 = new ArrayList(linkedHashSet);
                if (!arrayList2.isEmpty()) {
                    // Clearing cancelled before queueing keeps an earlier cancel from stopping the
                    // new task at its first check.
                    atomicBoolean.set(false);
                    setBusy(getString(2131689771), true);
                    executorService.execute(new CameraTask(11, this, arrayList2));
                }
            } else if (i == 4102) {
                if (intent.getData() != null) {
                    Uri data = intent.getData();
                    atomicBoolean.set(false);
                    setBusy(getString(2131689771), true);
                    executorService.execute(new CameraTask(8, this, data));
                }
            }
        }
    }

    public final void buildLayout() {
        // Rebuilds the whole view tree from current state and discards any collage view, so the
        // labels and the create button reflect the lists as they are now.
        this.collageView = null;
        FrameLayout frameLayout = new FrameLayout(this);
        this.rootLayout = frameLayout;
        frameLayout.setBackgroundColor(Color.rgb(12, 11, 13));
        this.contentLayout = new LinearLayout(this);
        this.contentLayout.setOrientation(1);
        this.contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.contentLayout.setPadding(dp(24), dp(24), dp(24), dp(24));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        Button cancelButton = makeButton(getString(2131689564));
        cancelButton.setOnClickListener(new CollageClickListener(this, 4));
        linearLayout.addView(cancelButton, new LinearLayout.LayoutParams(dp(86), dp(48)));
        TextView titleView = createTextView(20.0f, -1, getString(2131689785));
        titleView.setGravity(Gravity.CENTER);
        linearLayout.addView(titleView, new LinearLayout.LayoutParams(0, dp(54), 1.0f));
        // An empty view as wide as the cancel button balances the row so the title stays centred.
        // The title takes the remaining width through weight 1 with width 0.
        linearLayout.addView(new View(this), new LinearLayout.LayoutParams(dp(86), dp(48)));
        this.contentLayout.addView(linearLayout, new LinearLayout.LayoutParams(-1, -2));
        // The format arguments 1 and 15 match the 15-URI limit applied in onActivityResult.
        String description = getString(2131689780, Integer.valueOf(1), Integer.valueOf(15));
        TextView descriptionView = createTextView(15.0f, Color.argb(190, 255, 255, 255), description);
        descriptionView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, dp(44), 0, dp(24));
        this.contentLayout.addView(descriptionView, layoutParams);
        this.peopleButton = makeLargeButton(peopleLabel());
        this.peopleButton.setTag("camera.collage.peoplePicker");
        this.peopleButton.setOnClickListener(new CollageClickListener(this, 5));
        this.contentLayout.addView(this.peopleButton, new LinearLayout.LayoutParams(-1, dp(58)));
        this.mainPhotoButton = makeLargeButton(mainPhotoLabel());
        this.mainPhotoButton.setOnClickListener(new CollageClickListener(this, 6));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, dp(58));
        layoutParams2.setMargins(0, dp(14), 0, 0);
        this.contentLayout.addView(this.mainPhotoButton, layoutParams2);
        this.createButton = makeLargeButton(getString(2131690896));
        this.createButton.setEnabled(!this.personBitmaps.isEmpty() && this.mainPhoto != null);
        this.createButton.setOnClickListener(new CollageClickListener(this, 7));
        layoutParams2 = new LinearLayout.LayoutParams(-1, dp(58));
        layoutParams2.setMargins(0, dp(32), 0, 0);
        this.contentLayout.addView(this.createButton, layoutParams2);
        this.rootLayout.addView(this.contentLayout, new FrameLayout.LayoutParams(-1, -1));
        buildProgressOverlay();
        // The overlay is already in the tree when it becomes the content view.
        CameraPhotoUtils.setContentViewFullscreen(this, this.rootLayout, true);
    }

    @Override
    public final void onDestroy() {
        // destroyed and cancelled are set before shutdown so a running job stops at its next
        // check. The bitmaps are recycled afterwards on the worker, once that job has let go of
        // them.
        this.destroyed = true;
        this.cancelled.set(true);
        this.executor.execute(() -> {
            recycleAll(this.personBitmaps);
            this.personBitmaps.clear();
            if (!(this.mainPhoto == null || this.mainPhoto.isRecycled())) {
                this.mainPhoto.recycle();
            }
            this.mainPhoto = null;
        });
        // shutdown still runs the cleanup queued above but refuses any later tasks.
        this.executor.shutdown();
        super.onDestroy();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is unchecked and the
        // original throwable propagates unchanged. The RuntimeException return type lets callers
        // write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
