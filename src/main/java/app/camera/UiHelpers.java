/*
 * Static helpers that build views and bitmaps in code. They cover dp conversion, rounded
 * backgrounds, centered text views and buttons, scaled bitmap drawing, an animation-off check and
 * two bitmap factories. Sizes pass through dpToPx, so callers give density-independent values.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class UiHelpers {
    /**
     * A shared accent color, also used as the top color of the gradient bitmap.
     */
    public static final int accentColor = Color.rgb(242, 201, 76);

    public static GradientDrawable createRoundedBackground(Context context, int color, int radiusDp, int strokeColor) {
        GradientDrawable ShapeFactory = Messages.ShapeFactory.createFilledDrawable(color);
        ShapeFactory.setCornerRadius(dpToPx(context, radiusDp));
        // A nonzero stroke color adds a 1dp border. 0 means no border, so a fully transparent
        // stroke can't be requested.
        if (strokeColor != 0) {
            ShapeFactory.setStroke(dpToPx(context, 1.0f), strokeColor);
        }
        return ShapeFactory;
    }

    public static boolean areAnimationsDisabled(Context context) {
        // Only an animator scale of exactly 0 counts as disabled; the fallback of 1 applies when
        // the setting is absent.
        return Settings.Global.getFloat(context.getContentResolver(), "animator_duration_scale", 1.0f) == 0.0f;
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 44dp at density 2.75 gives 121px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void drawBitmapFit(Canvas canvas, Bitmap bitmap, RectF rectF, Paint paint, boolean fit) {
        // A null or recycled bitmap draws nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            // When fit is true, the smaller scale keeps the whole bitmap inside rectF; otherwise
            // the larger scale fills rectF and overflows it. For example, a 100x50 bitmap in a
            // 200x200 rect scales by 2 to 200x100 when fitting, or by 4 to 400x200 when filling.
            float min = fit ? Math.min(rectF.width() / bitmap.getWidth(), rectF.height() / bitmap.getHeight()) : Math.max(rectF.width() / bitmap.getWidth(), rectF.height() / bitmap.getHeight());
            float width = bitmap.getWidth() * min;
            float height = bitmap.getHeight() * min;
            float halfWidth = width / 2.0f;
            float halfHeight = height / 2.0f;
            // The scaled rect is centered on rectF; when filling, the overflow is not clipped
            // here.
            canvas.drawBitmap(bitmap, null, new RectF(rectF.centerX() - halfWidth, rectF.centerY() - halfHeight, rectF.centerX() + halfWidth, rectF.centerY() + halfHeight), paint);
        }
    }

    public static TextView createButton(Context context, String label, Runnable runnable) {
        TextView createTextView = createTextView(context, label, 14, -1, true);
        // Buttons are bold 14sp text at least 44dp tall with 8dp padding on every side.
        createTextView.setMinHeight(dpToPx(context, 44.0f));
        createTextView.setPadding(dpToPx(context, 8.0f), dpToPx(context, 8.0f), dpToPx(context, 8.0f), dpToPx(context, 8.0f));
        createTextView.setOnClickListener(new ClickAction(runnable, 3));
        createTextView.setFocusable(true);
        return createTextView;
    }

    public static ImageView createIconButton(Activity activity, Runnable runnable) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(2131165338);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setBackground(createRoundedBackground(activity, -872415232, 24, 0));
        imageView.setOnClickListener(new ClickAction(runnable, 2));
        imageView.setFocusable(true);
        return imageView;
    }

    public static TextView createTextView(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(color);
        if (bold) {
            // Style 1 is bold.
            textView.setTypeface(Typeface.DEFAULT, 1);
        }
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * The 25 x 25 dot fill: the accent color fading to a darker shade from top to bottom.
     */
    public static Bitmap legacyGradientBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // The gradient spans exactly the bitmap height, so CLAMP only matters outside it.
        paint.setShader(new LinearGradient(0f, 0f, 0f, 25f, accentColor, Color.rgb(181, 120, 30), Shader.TileMode.CLAMP));
        new Canvas(bitmap).drawRect(0f, 0f, 25f, 25f, paint);
        return bitmap;
    }

    /**
     * An empty ARGB bitmap at the activity's display density.
     */
    public static Bitmap newBitmap(int width, int height, Activity activity) {
        // Passing the display metrics gives the bitmap the display's density.
        return Bitmap.createBitmap(activity.getResources().getDisplayMetrics(), width, height, Bitmap.Config.ARGB_8888);
    }
}
