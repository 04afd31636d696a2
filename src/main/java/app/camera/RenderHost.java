/*
 * Shows a bottom sheet with a paged sample image, a description, an optional rail of profile
 * options, a community author row, a submit link and done/try actions, and lets the user drag the
 * sheet down to dismiss it. The constructor loads the community catalog from bundled JSON, builds
 * every child view and then shows the catalog's author. Page images live in entries:
 * loadVisibleImages decodes the selected page and its neighbours on a single background thread,
 * and refreshState then picks a spinner, the image or a status text and updates the badge, dots
 * and author row. Touch handling is split between onInterceptTouchEvent and onTouchEvent. Both
 * share the down position, velocity tracker and dragMode through beginDrag and updateDragMode.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mm.camera.CameraPickerActivity;
import com.mm.camera.R;

import app.input.CallbackDispatcher;
import app.listeners.ClickActionListener;
import app.strings.StringResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class RenderHost extends ActionSceneView {
    /**
     * When a release does not dismiss the sheet, onTouchEvent uses this curve to animate
     * translationY back to 0.
     */
    public static final PathInterpolator settleInterpolator =
            new PathInterpolator(0.32f, 0.72f, 0f, 1f);

    /**
     * Passed to the click listeners. On a dismissing release, its delegate is cast to
     * CameraSampleDialog.
     */
    public final UiContract callbacks;
    public final String title;
    /**
     * With more than one option the profile rail is built; selectedProfile indexes into this
     * array.
     */
    public final CameraOption[] profileOptions;
    public final boolean hasTryAction;
    public final String doneLabel;
    public final String tryLabel;
    public final String profileLabel;
    /**
     * Holds either the parsed JSON catalog or the built-in fallback, so it is non-null once
     * construction ends; updateAuthor reads its author and extraLinks.
     */
    public final AuthorIndex catalog;
    public final TextView descriptionView;
    public final TextView inspirationView;
    public final TextView statusView;
    public final PagerView imageView;
    public final ProgressBar progressView;
    public final PressableView doneButton;
    public final PressableView tryButton;
    public final HorizontalScrollView profileScroll;
    public final LinearLayout profileRail;
    /**
     * Filled in profileOptions order, so view i belongs to profileOptions[i]. It stays empty when
     * the rail is not built.
     */
    public final ArrayList<TextView> profileOptionViews = new ArrayList<>();
    public final LinearLayout communityRow;
    public final ImageView communityAvatar;
    public final TextView communityText;
    public final LinearLayout platformRow;
    public final TextView submitButton;
    public final LabelView authorBadge;
    public final PageIndicatorView dotIndicator;
    /**
     * Pages shown by the pager. selectedIndex points into this list, and findEntry looks pages up
     * by key.
     */
    public final ArrayList<PageSlot> entries = new ArrayList<>();
    /**
     * A single thread runs decode tasks one at a time, in the order loadVisibleImages submits
     * them.
     */
    public final ExecutorService imageExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * These rectangles are reused by onDraw on every frame instead of being allocated there.
     */
    public final RectF backgroundRect = new RectF();
    public final RectF handleRect = new RectF();
    public final RectF tryButtonRect = new RectF();

    /**
     * May lie outside entries. Each reader either checks the range or clamps the value before use.
     */
    public int selectedIndex;
    public int selectedProfile;
    /**
     * These are fields of this class, separate from the View's own padding; measure, layout and
     * draw all inset the content by them.
     */
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    /**
     * While true, loadVisibleImages returns without touching any page.
     */
    public boolean imageLoadingPaused;
    /** Set once the sheet is dismissed; late decode results are then dropped. */
    public boolean released;
    /**
     * Set when the page collection could not be loaded. refreshState reads it to choose between
     * the spinner and a status text, updateIndicators copies it into dotIndicator.showDots, and
     * clearEntries resets it.
     */
    public boolean loadFailed;
    /**
     * Each DecodeImageTask receives this size when it is created.
     */
    public int targetWidth;
    public int targetHeight;
    /**
     * When loadFailed is set and there are no pages, a value above 0 shows the retry text instead
     * of the empty text.
     */
    public int failureCount;
    /** How many times the pager moved to another page (PagerView counts them). */
    public int pageChanges;
    /**
     * Key of the author the community row currently shows. It starts as null, so the first
     * updateAuthor call always builds the row.
     */
    public String shownAuthorId;

    /**
     * Distance, in raw pixels, the finger must move before updateDragMode picks a direction.
     */
    public final int touchSlop;
    /**
     * Upper bound passed to computeCurrentVelocity on release.
     */
    public final int maxFlingVelocity;
    /**
     * Pointer id taken from the down event. It is reset on up and cancel, and the release velocity
     * is read only while it is valid.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Raw screen coordinates. They are re-based when the drag switches into escape mode.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * Translation at the start of the drag, so a drag that begins while the sheet is offset
     * continues from that offset.
     */
    public float dragStartTranslationY;

    /**
     * updateDragMode handles this mode the same way as DRAG_MODE_UNDECIDED.
     */
    private static final int DRAG_MODE_NONE = 0;
    private static final int DRAG_MODE_UNDECIDED = 1;
    // The gesture is left to the child views (horizontal or upward movement).
    private static final int DRAG_MODE_PASS = 2;
    // The sheet follows the finger downwards and may be dismissed.
    private static final int DRAG_MODE_ESCAPE = 3;

    public int dragMode = DRAG_MODE_UNDECIDED;
    /**
     * Obtained in beginDrag, recycled on up or cancel, and null between gestures.
     */
    public VelocityTracker velocityTracker;

    public RenderHost(
            CameraPickerActivity activity,
            String title,
            String description,
            CameraOption[] profileOptions,
            boolean hasTryAction,
            UiContract callbacks
    ) {
        super(activity);
        this.title = title;
        this.profileOptions = profileOptions;
        this.hasTryAction = hasTryAction;
        this.callbacks = callbacks;
        // Scaled values follow the display density, so slop and fling limits match the platform's
        // gesture thresholds.
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        doneLabel = activity.getString(R.string.sample_done);
        tryLabel = activity.getString(R.string.sample_try_style);
        profileLabel = activity.getString(R.string.sample_profiles);

        // Community data comes from the bundled JSON; any failure falls back to the built-in author.
        AuthorIndex loadedCatalog;
        // Every step below that fails, such as a missing key making root.get return null, a value
        // of the wrong JSON type or an explicit IOException, is caught together, and the catch
        // builds the fallback catalog.
        try (InputStream stream = ProtectedResources.openResource(
                activity,
                "CCDCamera/Resources/Recipes/sample_community.json"
        );
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Only schema version 1 is accepted; any other version goes to the fallback.
            if (root.get("schemaVersion").getAsInt() != 1) {
                throw new IOException("schema");
            }
            HashMap<String, ChoiceOption> authors = AuthorIndex.parseAuthors(I1.q_2.fromGson(root.get("authors")).getAsJsonArray());
            // The default author must be one of the parsed authors, otherwise the fallback is
            // used.
            ChoiceOption defaultAuthor = authors.get(root.get("defaultAuthorID").getAsString());
            if (defaultAuthor == null) {
                throw new IOException("default author");
            }
            JsonObject submission = root.getAsJsonObject("submission");
            // The hashtag is trimmed before the check. For example, " #shots " becomes "#shots",
            // while "shots" is replaced by the fixed tag.
            String hashtag = submission.get("hashtag").getAsString().trim();
            if (!hashtag.startsWith("#")) {
                hashtag = "#LumenShots";
            }
            // Submission platforms are taken from the default author's platforms in platformIDs
            // order. An ID with no matching platform key is skipped, and a key the author lists
            // twice is added twice.
            ArrayList<AuthorPlatform> platforms = new ArrayList<>();
            for (JsonElement platformId : submission.getAsJsonArray("platformIDs")) {
                String id = platformId.getAsString();
                for (AuthorPlatform platform : (List<AuthorPlatform>) defaultAuthor.platforms) {
                    if (id.equals(platform.key)) {
                        platforms.add(platform);
                    }
                }
            }
            // Maps each JSON key to a parsed author. Entries whose author ID is unknown are
            // dropped rather than failing the load.
            HashMap<String, ChoiceOption> sampleAuthors = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry
                    : root.getAsJsonObject("sampleAuthorIDs").entrySet()) {
                ChoiceOption author = authors.get(entry.getValue().getAsString());
                if (author != null) {
                    sampleAuthors.put(entry.getKey(), author);
                }
            }
            loadedCatalog = new AuthorIndex(hashtag, defaultAuthor, platforms, sampleAuthors);
        } catch (IOException | RuntimeException exception) {
            // The fallback author uses one list of two platforms both as its own platforms and as
            // the submission platforms, and there are no sample authors.
            ArrayList<AuthorPlatform> platforms = new ArrayList<>();
            platforms.add(new AuthorPlatform("instagram", "Instagram",
                    "https://community.example/instagram"));
            platforms.add(new AuthorPlatform("xiaohongshu", "\u5c0f\u7ea2\u4e66",
                    "https://community.example/xiaohongshu"));
            ChoiceOption officialAuthor = new ChoiceOption("mm_cam_official", "Lumen Shots",
                    "UIAssets/Branding/AppIcon_Assets__Group 4.png", true, platforms);
            loadedCatalog = new AuthorIndex("#LumenShots", officialAuthor, platforms,
                    Collections.emptyMap());
        }
        catalog = loadedCatalog;
        setTag("camera.sample.sheet");

        descriptionView = new TextView(activity);
        descriptionView.setTag("camera.sample.description");
        descriptionView.setText(description);
        descriptionView.setTextColor(Color.argb(184, 255, 255, 255));
        descriptionView.setTextSize(15);
        descriptionView.setLineSpacing(dpToPx(3), 1f);
        addView(descriptionView);

        inspirationView = new TextView(activity);
        inspirationView.setTag("camera.sample.profileInspiration");
        inspirationView.setTextColor(Color.argb(158, 255, 255, 255));
        inspirationView.setTextSize(13);
        inspirationView.setLineSpacing(dpToPx(2), 1f);
        inspirationView.setMaxLines(3);
        inspirationView.setEllipsize(TextUtils.TruncateAt.END);
        addView(inspirationView);
        // profileOptions and inspirationView are already set at this point, and selectedProfile is
        // still 0, so the first option's text is shown.
        updateInspirationText();

        statusView = new TextView(activity);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(Color.argb(184, 255, 255, 255));
        statusView.setTextSize(16);
        // The status text starts hidden; refreshState later decides whether it shows and whether
        // it can be clicked.
        statusView.setVisibility(INVISIBLE);
        statusView.setOnClickListener(new ClickActionListener(
                4,
                callbacks
        ));
        addView(statusView);

        imageView = new PagerView(activity);
        imageView.setTag("camera.sample.image");
        imageView.listener = new Animations.WindowOps(
                11,
                this
        );
        imageView.controller = new SourceHolder(callbacks);
        imageView.secondaryController = new SourceHolder(callbacks);
        imageView.setAccessibilityDelegate(new PagerAccessibilityDelegate(
                this,
                activity
        ));
        addView(imageView);

        progressView = new ProgressBar(activity);
        progressView.setTag("camera.sample.loading");
        progressView.setIndeterminate(true);
        addView(progressView);

        // The done button always exists. The try button exists only when hasTryAction is set, and
        // measure, layout and draw all check tryButton for null.
        doneButton = addActionButton(
                "camera.sample.done",
                doneLabel,
                new DeferredAction2(callbacks, 1)
        );
        tryButton = hasTryAction
                ? addActionButton(
                "camera.sample.try",
                tryLabel,
                new DeferredAction2(callbacks, 2)
        )
                : null;

        // With zero or one option, the rail and its scroll view stay null and the layout reserves
        // no height for them.
        if (profileOptions.length > 1) {
            profileRail = new LinearLayout(activity);
            profileRail.setOrientation(LinearLayout.HORIZONTAL);
            profileRail.setGravity(Gravity.CENTER_HORIZONTAL);
            profileScroll = new HorizontalScrollView(activity);
            profileScroll.setTag("camera.sample.profileRail");
            profileScroll.setHorizontalScrollBarEnabled(false);
            profileScroll.setFillViewport(true);
            profileScroll.setOverScrollMode(OVER_SCROLL_NEVER);
            // Both dimensions are MATCH_PARENT. Together with setFillViewport, this stretches the
            // rail to the scroll width so that Gravity.CENTER_HORIZONTAL can centre a short row of
            // options.
            profileScroll.addView(
                    profileRail,
                    new FrameLayout.LayoutParams(-1, -1)
            );

            for (int i = 0; i < profileOptions.length; i++) {
                CameraOption option = profileOptions[i];
                TextView optionView = new TextView(activity);
                optionView.setTag("camera.sample.profileOption.".concat(option.key));
                optionView.setContentDescription(
                        StringResources.getString(
                                activity,
                                option.titleKey
                        )
                );
                optionView.setText(StringResources.getString(
                        activity,
                        option.titleKey
                )
                );
                optionView.setTextSize(11);
                optionView.setGravity(Gravity.CENTER);
                optionView.setMaxLines(1);
                optionView.setEllipsize(TextUtils.TruncateAt.END);
                optionView.setPadding(
                        Math.round(dpToPx(3)),
                        Math.round(dpToPx(3)),
                        Math.round(dpToPx(3)),
                        Math.round(dpToPx(3))
                );
                // loadIcon subsamples the file towards this 34dp size. A null result leaves the
                // option as text only.
                int iconSize = Math.round(dpToPx(34));
                Drawable icon = loadIcon(option, iconSize);
                if (icon != null) {
                    icon.setBounds(0, 0, iconSize, iconSize);
                    optionView.setCompoundDrawables(null, icon, null, null);
                    optionView.setCompoundDrawablePadding(
                            Math.round(dpToPx(2))
                    );
                }
                // A copy of the loop index is handed to the click action so that each option
                // reports its own position.
                final int index = i;
                optionView.setOnClickListener(new ClickAction2(
                        this,
                        index,
                        0
                ));
                profileOptionViews.add(optionView);
                // Each option is a fixed 68dp wide and as tall as the rail.
                LinearLayout.LayoutParams optionParams =
                        new LinearLayout.LayoutParams(Math.round(dpToPx(68)), -1);
                profileRail.addView(optionView, optionParams);
            }
            // Runs once all option views exist, so each one gets its selected or unselected style.
            updateProfileSelection();
            addView(profileScroll);
        } else {
            profileRail = null;
            profileScroll = null;
        }

        communityRow = new LinearLayout(activity);
        communityRow.setOrientation(LinearLayout.HORIZONTAL);
        communityRow.setGravity(Gravity.CENTER_VERTICAL);
        communityRow.setTag("camera.sample.community");
        communityAvatar = new ImageView(activity);
        communityAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        communityRow.addView(
                communityAvatar,
                new LinearLayout.LayoutParams(
                        Math.round(dpToPx(38)),
                        Math.round(dpToPx(38))
                )
        );
        communityText = new TextView(activity);
        communityText.setTextColor(Color.WHITE);
        communityText.setTextSize(13);
        communityText.setMaxLines(2);
        communityText.setLineSpacing(dpToPx(1), 1f);
        communityText.setPadding(
                Math.round(dpToPx(10)),
                0,
                Math.round(dpToPx(8)),
                0
        );
        // A width of 0 with weight 1 lets the text take whatever width the avatar and platform row
        // leave.
        communityRow.addView(communityText, new LinearLayout.LayoutParams(
                0,
                -2,
                1f
        ));
        platformRow = new LinearLayout(activity);
        platformRow.setOrientation(LinearLayout.HORIZONTAL);
        platformRow.setGravity(Gravity.CENTER_VERTICAL);
        // The platform row wraps its pills in width and fills the height of the community row.
        communityRow.addView(platformRow, new LinearLayout.LayoutParams(-2, -1));
        addView(communityRow);

        submitButton = new TextView(activity);
        submitButton.setTag("camera.sample.submit");
        submitButton.setText(R.string.sample_submit_inspiration);
        submitButton.setContentDescription(
                activity.getString(R.string.sample_submit_inspiration)
        );
        submitButton.setTextColor(Color.argb(158, 255, 255, 255));
        submitButton.setTextSize(12);
        submitButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setMaxLines(1);
        submitButton.setEllipsize(TextUtils.TruncateAt.END);
        submitButton.setBackground(null);
        submitButton.setOnClickListener(new ClickActionListener(
                5,
                this
        ));
        addView(submitButton);

        authorBadge = new LabelView(activity);
        dotIndicator = new PageIndicatorView(activity);
        addView(authorBadge);
        addView(dotIndicator);
        // entries is still empty here, so the catalog's own author is shown.
        updateAuthor();
    }

    /**
     * Marks the page with the given key as failed and refreshes the visible state.
     */
    public final void markEntryLoadFailed(String key) {
        // A null or unknown key is ignored. Clearing loading and cancelled leaves the slot only in
        // the failed state, which loadVisibleImages skips.
        PageSlot slot = findEntry(key);
        if (slot == null) return;
        slot.loading = false;
        slot.cancelled = false;
        slot.failed = true;
        refreshState();
    }

    /**
     * Drops every page and resets the loaded state.
     */
    public final void clearEntries() {
        // Bitmaps are dropped by reference only. Neither selectedIndex nor failureCount is reset,
        // and the views are not refreshed here.
        for (PageSlot slot : entries) {
            slot.bitmap = null;
            slot.loading = false;
        }
        entries.clear();
        loadFailed = false;
    }

    @Override
    public final void onSceneLayout(int left, int top, int right, int bottom) {
        // The content box is relative to this view's own origin. Controls are stacked from the top
        // (title area, description, inspiration) and from the bottom (try space, rail, submit,
        // community), and the image fills the gap between them.
        int contentLeft = paddingLeft;
        int contentRight = right - left - paddingRight;
        int contentTop = paddingTop;
        int contentBottom = bottom - top - paddingBottom;

        // The description starts 68dp below the content top, leaving room for the handle and the
        // title drawn in onDraw.
        int y = contentTop + Math.round(dpToPx(68));
        descriptionView.layout(contentLeft + Math.round(dpToPx(24)), y,
                contentRight - Math.round(dpToPx(24)), y + descriptionView.getMeasuredHeight());
        y = descriptionView.getBottom() + Math.round(dpToPx(6));
        inspirationView.layout(contentLeft + Math.round(dpToPx(24)), y,
                contentRight - Math.round(dpToPx(24)), y + inspirationView.getMeasuredHeight());

        // The image starts at least 176dp down, or 12dp below the inspiration text when that text
        // reaches further.
        int imageTop = Math.max(
                contentTop + Math.round(dpToPx(176)),
                inspirationView.getBottom() + Math.round(dpToPx(12))
        );
        // Example at density 1 with a try button and a rail, and contentBottom 1000: profileTop =
        // 1000 - 92 - 82 = 826, submitBottom = 818, submitTop = 776, communityTop = 724. With
        // imageTop 176 the image bottom is min(716, 696) = 696.
        int bottomControlsSpace = Math.round(dpToPx(hasTryAction ? 92 : 24));
        int profileHeight = profileScroll == null ? 0 : Math.round(dpToPx(82));
        int controlsGap = profileScroll == null ? 0 : Math.round(dpToPx(8));
        int profileTop = contentBottom - bottomControlsSpace - profileHeight;
        int submitBottom = profileTop - controlsGap;
        int submitTop = submitBottom - Math.round(dpToPx(42));
        int communityTop = submitTop - Math.round(dpToPx(52));
        int maxImageBottom = Math.round(dpToPx(520)) + imageTop;
        int imageBottom = Math.min(
                communityTop - Math.round(dpToPx(8)),
                maxImageBottom
        );

        imageView.layout(contentLeft + Math.round(dpToPx(24)), imageTop,
                contentRight - Math.round(dpToPx(24)), imageBottom);
        statusView.layout(contentLeft + Math.round(dpToPx(24)), imageTop,
                contentRight - Math.round(dpToPx(24)), imageBottom);
        // The badge overlays the top edge of the image area, and the dots overlay its bottom edge.
        authorBadge.layout(contentLeft + Math.round(dpToPx(24)), imageTop,
                contentRight - Math.round(dpToPx(24)), imageTop + authorBadge.getMeasuredHeight());
        dotIndicator.layout(contentLeft + Math.round(dpToPx(24)), imageBottom - dotIndicator.getMeasuredHeight(),
                contentRight - Math.round(dpToPx(24)), imageBottom);

        // The spinner is centered inside the image area.
        int progressSize = progressView.getMeasuredWidth();
        // progressView is measured as a 52dp square, so its measured width also serves as its
        // height.
        int centerX = (contentLeft + contentRight) / 2;
        int halfSize = progressSize / 2;
        int imageHeight = imageBottom - imageTop;
        progressView.layout(centerX - halfSize, (imageHeight - progressSize) / 2 + imageTop,
                centerX + halfSize, (imageHeight + progressSize) / 2 + imageTop);

        if (profileScroll != null) {
            // The rail starts 18dp below profileTop, so its height is 82 - 18 = 64dp, which
            // matches its measure spec. The gap above it holds the label that onDraw paints 5dp
            // above the rail.
            int railTop = profileTop + Math.round(dpToPx(18));
            profileScroll.layout(contentLeft + Math.round(dpToPx(16)), railTop,
                    contentRight - Math.round(dpToPx(16)),
                    contentBottom - bottomControlsSpace);
        }

        // The community row is 44dp tall, which leaves an 8dp gap above submitTop.
        int communityBottom = communityTop + Math.round(dpToPx(44));
        communityRow.layout(contentLeft + Math.round(dpToPx(24)), communityTop,
                contentRight - Math.round(dpToPx(24)), communityBottom);
        submitButton.layout(contentLeft + Math.round(dpToPx(24)), submitTop,
                contentRight - Math.round(dpToPx(24)), submitBottom);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // contentWidth removes 24dp on each side, matching the horizontal insets used in
        // onSceneLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int contentWidth = Math.max(
                1,
                width - paddingLeft - paddingRight - Math.round(dpToPx(48))
        );
        int maxContentHeight = Math.round(dpToPx(520));
        // The image height is what remains after the fixed chrome (432dp with a try button, 364dp
        // without) and 86dp for a rail, clamped to between 1px and 520dp. For example, at density
        // 1 a 900dp height gives 900 - 432 - 86 = 382dp.
        int fixedHeight = Math.round(dpToPx(hasTryAction ? 432 : 364));
        int profileRailHeight = profileScroll == null ? 0 : Math.round(dpToPx(86));
        int contentHeight = Math.max(
                1,
                height - paddingTop - paddingBottom - fixedHeight - profileRailHeight
        );
        contentHeight = Math.min(maxContentHeight, contentHeight);

        imageView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );
        statusView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        );
        // AT_MOST lets short texts measure smaller than these caps, and onSceneLayout uses the
        // measured heights.
        descriptionView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(76)), MeasureSpec.AT_MOST)
        );
        inspirationView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(58)), MeasureSpec.AT_MOST)
        );
        progressView.measure(
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(52)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(52)), MeasureSpec.EXACTLY)
        );
        authorBadge.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(56)), MeasureSpec.EXACTLY)
        );
        dotIndicator.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(32)), MeasureSpec.EXACTLY)
        );
        if (profileScroll != null) {
            // The rail is inset by 16dp on each side, as in onSceneLayout.
            profileScroll.measure(
                    MeasureSpec.makeMeasureSpec(
                            Math.max(1, width - paddingLeft - paddingRight - Math.round(dpToPx(32))),
                            MeasureSpec.EXACTLY
                    ),
                    MeasureSpec.makeMeasureSpec(Math.round(dpToPx(64)), MeasureSpec.EXACTLY)
            );
        }
        communityRow.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(44)), MeasureSpec.EXACTLY)
        );
        submitButton.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(dpToPx(42)), MeasureSpec.EXACTLY)
        );
    }

    /**
     * Feeds a copy of the event to the velocity tracker in raw screen coordinates.
     */
    public final void addVelocityMovement(MotionEvent event) {
        // Does nothing when no gesture is being tracked.
        VelocityTracker tracker = velocityTracker;
        if (tracker == null) return;
        // The copy is shifted by the raw-minus-local offset. Local coordinates move as
        // setTranslationY drags the view with the finger, so only raw coordinates give the real
        // finger speed. The copy is recycled afterwards, and the caller's event is left unchanged.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        trackedEvent.offsetLocation(
                event.getRawX() - event.getX(),
                event.getRawY() - event.getY()
        );
        tracker.addMovement(trackedEvent);
        trackedEvent.recycle();
    }

    /**
     * Starts tracking a new touch sequence.
     */
    public final void beginDrag(MotionEvent event) {
        // Called on ACTION_DOWN from both onInterceptTouchEvent and onTouchEvent. It records the
        // raw position and current translation and puts the mode back to undecided.
        touchDownX = event.getRawX();
        touchDownY = event.getRawY();
        dragStartTranslationY = getTranslationY();
        activePointerId = event.getPointerId(0);
        dragMode = DRAG_MODE_UNDECIDED;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        // Any tracker left from an unfinished gesture has been recycled first, so each gesture
        // starts with a fresh tracker.
        velocityTracker = VelocityTracker.obtain();
        addVelocityMovement(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // The down event is never intercepted, so children still receive taps.
            case MotionEvent.ACTION_DOWN:
                beginDrag(event);
                return false;
            // Horizontal and upward moves stay with the children, such as the pager and the rail.
            // Once the mode becomes escape, the gesture is taken over and later events go to
            // onTouchEvent.
            case MotionEvent.ACTION_MOVE:
                addVelocityMovement(event);
                updateDragMode(event);
                return dragMode == DRAG_MODE_ESCAPE;
            // Ends tracking without moving the sheet; any settling is done by onTouchEvent.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                dragMode = DRAG_MODE_UNDECIDED;
                return false;
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning true on down keeps the rest of the gesture here when no child consumed it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                addVelocityMovement(event);
                updateDragMode(event);
                if (dragMode == DRAG_MODE_ESCAPE) {
                    // Only in escape mode does the sheet follow the finger. The offset is the
                    // start translation plus the raw vertical travel since the (re-based) down
                    // point.
                    float rawDeltaY = dragStartTranslationY
                            + (event.getRawY() - touchDownY);
                    float viewHeight = Math.max(1f, (float) getHeight());
                    float resistanceDistance = dpToPx(24);
                    // Rubber-band resistance above the resting position and beyond the sheet height.
                    float translationY = rawDeltaY;
                    // Upward example at density 1 with height 1000 and raw offset -100: overshoot
                    // = 55, 55 * 1000 / 1055 ≈ 52.1, which is capped at 24, giving -24.
                    if (translationY < 0f) {
                        float overshoot = Math.max(0f, -translationY) * 0.55f;
                        translationY = -Math.min(
                                Math.max(0f, resistanceDistance),
                                overshoot * viewHeight / (viewHeight + overshoot)
                        );
                    } else if (!(translationY <= viewHeight)) {
                        // Example with height 1000 and raw offset 1200: overshoot = 110, 110 *
                        // 1000 / 1110 ≈ 99.1, giving a translation of about 1099.1.
                        float overshoot = Math.max(0f, translationY - viewHeight) * 0.55f;
                        translationY = overshoot * viewHeight / (overshoot + viewHeight) + viewHeight;
                    }
                    setTranslationY(translationY);
                    return true;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final event is added before the velocity is computed, in pixels per second
                // and capped at maxFlingVelocity.
                addVelocityMovement(event);
                float velocityY = 0f;
                if (velocityTracker != null
                        && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    velocityY = velocityTracker.getYVelocity(activePointerId);
                }
                // Dismiss when the position projected by the fling passes 28% of the sheet height.
                boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                        && dragMode == DRAG_MODE_ESCAPE
                        && 0.2f * velocityY + getTranslationY()
                        >= Math.max(1f, Math.max(1, getHeight())) * 0.28f;
                // Example with height 1000 (threshold 280): translation 150 and velocity 800 give
                // 150 + 160 = 310, which dismisses; velocity -500 gives 50, which settles back. A
                // cancel never dismisses.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                dragMode = DRAG_MODE_UNDECIDED;
                // A dismissing release passes its velocity to the dialog's dismiss animation.
                if (dismiss) {
                    ((CameraSampleDialog) callbacks.delegate)
                            .animateDismiss(
                                    null,
                                    velocityY
                            );
                } else if (getTranslationY() != 0f) {
                    // The duration depends on the current offset, the target 0, the release
                    // velocity and the sheet height.
                    long duration = CameraPhotoUtils.computeSnapDurationMillis(
                            getTranslationY(),
                            0f,
                            velocityY,
                            Math.max(1, getHeight())
                    );
                    // The running animation is cancelled so that the new one starts from the
                    // current offset. Clearing the listener keeps a listener from an earlier
                    // animation from firing on this one.
                    animate()
                            .cancel();
                    animate()
                            .translationY(0f)
                            .setDuration(duration)
                            .setInterpolator(settleInterpolator)
                            .setListener(null)
                            .start();
                }
                return true;
            default:
                return true;
        }
    }

    public final void updateDragMode(MotionEvent event) {
        // Only the none and undecided modes are re-evaluated, so escape or pass stays fixed until
        // up or cancel resets the mode.
        int previousMode = dragMode;
        float dragDistanceX = event.getRawX() - touchDownX;
        float dragDistanceY = event.getRawY() - touchDownY;
        if (previousMode == DRAG_MODE_NONE || previousMode == DRAG_MODE_UNDECIDED) {
            float horizontalDistance = Math.abs(dragDistanceX);
            float verticalDistance = Math.abs(dragDistanceY);
            // Example with slop 16: dx 10, dy 30 exceeds the slop, points down and 30 ≥ 12, so the
            // mode becomes escape. dx 30, dy 27 is down but neither ratio holds (27 < 36, 30 <
            // 32.4), so it stays undecided.
            float touchSlopDistance = Math.max(0f, (float) touchSlop);
            boolean touchSlopExceeded = Math.max(horizontalDistance, verticalDistance)
                    > touchSlopDistance;
            if (!touchSlopExceeded) {
                dragMode = DRAG_MODE_UNDECIDED;
            } else {
                boolean escapeIntent = dragDistanceY > 0f
                        && verticalDistance >= horizontalDistance * 1.2f;
                if (escapeIntent) {
                    dragMode = DRAG_MODE_ESCAPE;
                } else if (horizontalDistance >= verticalDistance * 1.2f || dragDistanceY <= 0f) {
                    // Example: dx 40, dy 20 fails the escape test (20 < 48) but 40 ≥ 24, so the
                    // mode becomes pass. Any move that is not downward also becomes pass.
                    dragMode = DRAG_MODE_PASS;
                } else {
                    dragMode = DRAG_MODE_UNDECIDED;
                }
            }
        }
        // Entering escape stops any settle animation and re-bases the start point, so the sheet
        // does not jump by the slop distance already travelled.
        if (previousMode == DRAG_MODE_UNDECIDED && dragMode == DRAG_MODE_ESCAPE) {
            animate().cancel();
            dragStartTranslationY = getTranslationY();
            touchDownX = event.getRawX();
            touchDownY = event.getRawY();
        }
    }

    @Override
    public final void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
    ) {
        float contentLeft = paddingLeft;
        float contentTop = paddingTop;
        float contentRight = right - left - paddingRight;
        float contentBottom = bottom - top - paddingBottom;
        // The done button takes a 66×44dp area at the top right. The try button spans the content
        // width, 52dp tall, ending 24dp above the content bottom, inside the 92dp that
        // onSceneLayout reserves.
        setActionBounds(doneButton, new RectF(contentRight - dpToPx(78),
                contentTop + dpToPx(20),
                contentRight - dpToPx(12),
                contentTop + dpToPx(64)));
        if (tryButton != null) {
            setActionBounds(tryButton, new RectF(contentLeft + dpToPx(24),
                    contentBottom - dpToPx(76),
                    contentRight - dpToPx(24),
                    contentBottom - dpToPx(24)));
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The superclass draws first, and the panel, handle and texts below are painted after it.
        super.onDraw(canvas);
        float left = paddingLeft;
        float top = paddingTop;
        float right = getWidth() - paddingRight;
        float centerX = (left + right) / 2f;

        // The background reaches 20dp past the bottom edge, so its lower rounded corners fall
        // below the view and only the top corners are visible.
        backgroundRect.set(0f, 0f, getWidth(), getHeight() + dpToPx(20));
        drawRoundedPanel(16f, Color.rgb(10, 10, 10), canvas, backgroundRect);
        // A 38×5dp handle is centred horizontally, 8dp below the content top.
        handleRect.set(centerX - dpToPx(19), top + dpToPx(8), centerX + dpToPx(19),
                top + dpToPx(13));
        drawRoundedPanel(3f, Color.rgb(92, 92, 92), canvas, handleRect);

        drawText(centerX, top + dpToPx(49), 17, Color.WHITE, canvas, Paint.Align.CENTER, title, true);
        // The done label's alpha follows the button's pressed state through withPressedAlpha.
        drawText(right - dpToPx(20), top + dpToPx(49), 15,
                withPressedAlpha(doneButton, Color.WHITE), canvas, Paint.Align.RIGHT, doneLabel, true);
        if (profileScroll != null) {
            drawText(left + dpToPx(24), profileScroll.getTop() - dpToPx(5),
                    13, Color.argb(132, 255, 255, 255), canvas,
                    Paint.Align.LEFT, profileLabel, true);
        }
        // The pill uses the try button's bounds from onLayout, with dark text on a light fill, and
        // both colours follow the pressed state.
        if (tryButton != null) {
            tryButtonRect.set(tryButton.getLeft(), tryButton.getTop(),
                    tryButton.getRight(), tryButton.getBottom());
            drawRoundedPanel(26f,
                    withPressedAlpha(tryButton, Color.WHITE), canvas, tryButtonRect);
            drawText(tryButtonRect.centerX(), tryButtonRect.centerY() + dpToPx(6), 17,
                    withPressedAlpha(tryButton, Color.BLACK), canvas, Paint.Align.CENTER,
                    tryLabel, true);
        }
    }

    /**
     * Decodes the selected page and its neighbours and releases bitmaps of pages further away.
     */
    public final void loadVisibleImages() {
        // Example: with five pages and selectedIndex 2, pages 1 to 3 are kept or decoded and the
        // bitmaps of pages 0 and 4 are released.
        if (imageLoadingPaused || entries.isEmpty()) {
            return;
        }
        int width = targetWidth;
        int height = targetHeight;
        for (int index = 0; index < entries.size(); index++) {
            PageSlot slot = entries.get(index);
            boolean nearSelected = isSelectedOrNeighbor(index, selectedIndex, entries.size());
            // A far page's bitmap is dropped by reference. The pager's copy is cleared only if it
            // is the same object, so a different bitmap the pager holds at that index is left
            // alone.
            if (!nearSelected && slot.bitmap != null) {
                Bitmap recycledBitmap = slot.bitmap;
                slot.bitmap = null;
                ArrayList<?> pages = imageView.pages;
                if (index < pages.size() && pages.get(index) == recycledBitmap) {
                    pages.set(index, null);
                    imageView.invalidate();
                }
            }
            // A page is skipped if it is far away, already decoded, being decoded, failed or
            // cancelled.
            if (!nearSelected || slot.bitmap != null || slot.loading
                    || slot.failed || slot.cancelled) {
                continue;
            }
            // loading is set before submitting, so a repeated call cannot queue the same slot
            // twice.
            slot.loading = true;
            try {
                imageExecutor.execute(new DecodeImageTask(
                        this,
                        slot,
                        index,
                        width,
                        height
                ));
            } catch (RejectedExecutionException exception) {
                // A rejected task clears loading, so a later call can submit this slot again.
                slot.loading = false;
            }
        }
    }

    /**
     * Whether an index is the selected page or directly next to it.
     */
    private static boolean isSelectedOrNeighbor(int index, int selectedIndex, int size) {
        // selectedIndex is clamped into the list first. For example, selectedIndex 7 with five
        // pages clamps to 4, so indices 3 and 4 count as near; -1 clamps to 0, so indices 0 and 1
        // count.
        return index >= 0
                && index < size
                && size > 0
                && Math.abs(
                index - Math.max(
                        0,
                        Math.min(size - 1, selectedIndex)
                )
        ) <= 1;
    }

    private Drawable loadIcon(CameraOption option, int targetSize) {
        // An empty iconPath means the option has no icon.
        if (option.iconPath.isEmpty()) {
            return null;
        }
        String path = "CCDCamera/Resources/".concat(option.iconPath);
        // The first pass decodes bounds only. The stream is opened a second time for the real
        // decode because the first pass has consumed it.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream inputStream = ProtectedResources.openResource(
                getContext(),
                path
        )) {
            BitmapFactory.decodeStream(inputStream, null, bounds);
        } catch (IOException exception) {
            Log.w("MMSamplePerf", "profile_icon_bounds_missing path=" + path, exception);
            return null;
        }
        int sampleSize = CameraMediaUtils.calculateSampleSize(
                bounds.outWidth,
                bounds.outHeight,
                Math.max(1, targetSize)
        );
        // Any sample size below 1 gives no icon.
        if (sampleSize < 1) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sampleSize;
        // inScaled is off so that density scaling does not change the subsampled size.
        options.inScaled = false;
        try (InputStream inputStream = ProtectedResources.openResource(
                getContext(),
                path
        )) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // A decode that yields no bitmap also gives no icon.
            return bitmap == null
                    ? null
                    : new BitmapDrawable(getResources(), bitmap);
        } catch (IOException exception) {
            Log.w("MMSamplePerf", "profile_icon_missing path=".concat(path), exception);
            return null;
        }
    }

    public final void updateProfileSelection() {
        // If selectedProfile is out of range, every option is drawn unselected.
        for (int i = 0; i < profileOptionViews.size(); i++) {
            TextView optionView = profileOptionViews.get(i);
            boolean selected = i == selectedProfile;
            optionView.setTextColor(
                    selected
                            ? Color.WHITE
                            : Color.argb(148, 255, 255, 255)
            );
            optionView.setTypeface(Typeface.create("sans-serif", selected
                    ? Typeface.BOLD
                    : Typeface.NORMAL));
            // Each view gets its own background on every call, so options never share one
            // drawable.
            GradientDrawable panel = new GradientDrawable();
            optionView.setSelected(selected);
            panel.setColor(Color.TRANSPARENT);
            panel.setCornerRadius(dpToPx(6));
            // The selected option has a 2dp white stroke with bold white text; the others have a
            // 1dp faint stroke and dimmed text.
            panel.setStroke(
                    Math.round(dpToPx(selected ? 2 : 1)),
                    selected
                            ? Color.WHITE
                            : Color.argb(38, 255, 255, 255)
            );
            optionView.setBackground(panel);
        }
    }

    public final void updateInspirationText() {
        // With no options there is nothing to describe, so the text is cleared.
        if (profileOptions.length == 0) {
            inspirationView.setText("");
            return;
        }
        // Example: selectedProfile 5 with three options clamps to index 2.
        int safeIndex = Math.max(
                0,
                Math.min(profileOptions.length - 1, selectedProfile)
        );
        CameraOption option = profileOptions[safeIndex];
        // The resource string is formatted with the option's label and its description text.
        inspirationView.setText(getContext().getString(
                R.string.sample_profile_inspiration,
                CameraPhotoUtils.getLabel(getContext(), option.titleKey),
                StringResources.getString(
                        getContext(),
                        option.descriptionKey
                )
        )
        );
    }

    public final PageSlot findEntry(String key) {
        // A null key never matches.
        if (key == null) {
            return null;
        }
        // This is a linear scan, so when keys repeat the first page in list order is returned.
        for (PageSlot slot : entries) {
            if (key.equals(slot.key)) {
                return slot;
            }
        }
        return null;
    }

    public final void updateContentDescription() {
        // With no pages the pager has no position to announce.
        if (entries.isEmpty()) {
            imageView.setContentDescription(null);
            return;
        }
        // The position is 1-based: selectedIndex 0 of three pages gives the arguments 1 and 3.
        imageView.setContentDescription(getContext().getString(
                R.string.sample_image_position,
                selectedIndex + 1,
                entries.size()
        )
        );
    }

    public final void updateIndicators() {
        // The badge shows the selected page's title, or null when selectedIndex is out of range.
        String label = null;
        if (selectedIndex >= 0 && selectedIndex < entries.size()) {
            label = entries.get(selectedIndex).title;
        }
        boolean imageVisible = imageView.getVisibility() == VISIBLE;
        // Both indicators are invalidated only when a value they draw has changed.
        boolean labelChanged = authorBadge.visible != imageVisible
                || !Objects.equals(authorBadge.text, label);
        authorBadge.text = label;
        authorBadge.visible = imageVisible;
        if (labelChanged) {
            authorBadge.invalidate();
        }
        int pageCount = Math.max(0, entries.size());
        // Example: with no pages, pageCount is 0 and currentPage clamps to 0; with four pages and
        // selectedIndex 9, currentPage is 3.
        int currentPage = Math.max(0, Math.min(Math.max(0, pageCount - 1), selectedIndex));
        boolean indicatorVisible = imageView.getVisibility() == VISIBLE;
        // Visibility comes from imageView, so this must run after the image's visibility is set,
        // as refreshState does.
        boolean indicatorChanged = dotIndicator.selectedIndex != currentPage
                || dotIndicator.pageCount != pageCount
                || dotIndicator.showDots != loadFailed
                || dotIndicator.visible != indicatorVisible;
        dotIndicator.selectedIndex = currentPage;
        dotIndicator.pageCount = pageCount;
        dotIndicator.showDots = loadFailed;
        dotIndicator.visible = indicatorVisible;
        if (indicatorChanged) {
            dotIndicator.invalidate();
        }
    }

    public final void updateAuthor() {
        ImageView avatar = communityAvatar;
        // The selected page's authorKey picks a sample author. A missing page, a null key or an
        // unknown key falls back to the catalog's author.
        String authorKey = selectedIndex >= 0 && selectedIndex < entries.size()
                ? entries.get(selectedIndex).authorKey
                : null;
        AuthorIndex authors = catalog;
        ChoiceOption author = authorKey == null ? null : (ChoiceOption) authors.extraLinks.get(authorKey);
        if (author == null) {
            author = authors.author;
        }
        // When the chosen author is already shown, the row is not rebuilt, so the avatar is not
        // decoded again.
        if (author.key.equals(shownAuthorId)) return;
        shownAuthorId = author.key;

        // The label has two lines: the community heading, then the author's title, with a suffix
        // for official authors.
        StringBuilder label = new StringBuilder();
        label.append(getContext().getString(R.string.sample_community))
                .append("\n").append(author.title);
        if (author.official) {
            label.append(" \u00b7 ")
                    .append(getContext().getString(R.string.sample_author_optional));
        }
        communityText.setText(label.toString());

        String path = "CCDCamera/Resources/".concat(author.iconPath);
        // The avatar path is taken relative to the same resource folder as the icons. An
        // IOException clears the image, and a null drawable from createFromStream also leaves it
        // empty.
        try (InputStream inputStream = ProtectedResources.openResource(
                getContext(), path)) {
            Drawable avatarDrawable = Drawable.createFromStream(inputStream, null);
            avatar.setImageDrawable(avatarDrawable);
        } catch (IOException failure) {
            avatar.setImageDrawable(null);
        }

        // The pills are rebuilt from scratch, one per platform in list order, and each click
        // listener receives its platform.
        platformRow.removeAllViews();
        for (AuthorPlatform platform : (List<AuthorPlatform>) author.platforms) {
            TextView platformView = new TextView(getContext());
            platformView.setTag("camera.sample.authorPlatform." + platform.key);
            platformView.setText(platform.title);
            platformView.setContentDescription(platform.title);
            platformView.setTextColor(Color.WHITE);
            platformView.setTextSize(11);
            platformView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            platformView.setGravity(Gravity.CENTER);
            platformView.setMaxLines(1);
            platformView.setEllipsize(TextUtils.TruncateAt.END);
            platformView.setPadding(
                    Math.round(dpToPx(8)), 0, Math.round(dpToPx(8)), 0
            );
            GradientDrawable pillBackground = new GradientDrawable();
            pillBackground.setColor(Color.argb(24, 255, 255, 255));
            pillBackground.setCornerRadius(dpToPx(7));
            platformView.setBackground(pillBackground);
            platformView.setOnClickListener(new ItemClickListener(
                    2,
                    this,
                    platform
            ));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    -2,
                    Math.round(dpToPx(34))
            );
            // Only pills after the first get a 6dp left margin.
            if (platformRow.getChildCount() > 0) params.leftMargin = Math.round(dpToPx(6));
            platformRow.addView(platformView, params);
        }
    }

    /**
     * Chooses between spinner, image and status text for the selected page.
     */
    public final void refreshState() {
        // The state codes are 1 = spinner, 2 = image, 3 = empty text and 4 = retry text. A
        // recycled bitmap counts as not ready.
        PageSlot selected = selectedIndex >= 0 && selectedIndex < entries.size()
                ? entries.get(selectedIndex)
                : null;
        boolean selectedReady = selected != null && selected.bitmap != null
                && !selected.bitmap.isRecycled();
        boolean selectedFailed = selected != null && selected.failed;
        int state;
        boolean collectionFailed = loadFailed;
        int entryCount = entries.size();
        int failureCount = this.failureCount;
        if (selectedReady) {
            state = 2;
        } else if (collectionFailed) {
            // When the collection failed with no pages, failureCount chooses retry over empty.
            // When pages exist, only a failed selected page shows retry, and otherwise the spinner
            // stays.
            if (entryCount <= 0) {
                state = failureCount > 0 ? 4 : 3;
            } else {
                state = selectedFailed ? 4 : 1;
            }
        } else {
            state = 1;
        }
        boolean showStatus = state == 3 || state == 4;
        progressView.setVisibility(state == 1 ? VISIBLE : INVISIBLE);
        imageView.setVisibility(state == 2 ? VISIBLE : INVISIBLE);
        statusView.setVisibility(showStatus ? VISIBLE : INVISIBLE);
        // The status is first reset to not clickable, not focusable and not underlined, so only
        // state 4 below turns these back on.
        statusView.setClickable(false);
        statusView.setFocusable(false);
        statusView.setPaintFlags(statusView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

        if (!showStatus) {
            statusView.setTag(null);
            statusView.setText("");
        } else if (state == 4) {
            // The tags distinguish the retry and empty texts by string.
            statusView.setTag("camera.sample.loadFailed");
            statusView.setText(R.string.sample_load_retry);
            statusView.setClickable(true);
            statusView.setFocusable(true);
            statusView.setPaintFlags(
                    statusView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
            );
        } else {
            statusView.setTag("camera.sample.empty");
            statusView.setText(R.string.sample_empty);
        }

        // Both helpers run after the visibilities above are set, because updateIndicators reads
        // the image's visibility.
        updateIndicators();
        updateAuthor();
    }
}
