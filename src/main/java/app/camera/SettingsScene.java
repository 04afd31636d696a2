/*
 * Builds the settings screen as one custom-drawn view: rows are grouped into cards whose button
 * views receive the click actions, and the constructor checks that grouping against
 * SettingsCatalog before use. The slots list holds the vertical order of the cards, a heading text
 * panel and an identity footer. onLayout places the slots and stores each one's top and height,
 * which onDraw then reads to paint panels, labels, switches and arrows. refresh recomputes the
 * support row's presence, the account id and every row's accessibility text. It runs on attach,
 * after each toggle and when the background user-id lookup finishes. Attaching also registers a
 * Telemetry listener, which is removed on detach, and may start a support-contact fetch.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.activation.Telemetry;

import com.mm.camera.R;
import com.mm.camera.SettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SettingsScene extends CameraControlView {
    public final NavigationStackView model;
    /**
     * Cards in on-screen order; the constructor's catalog check fixes indices 0–5, and slots
     * refers to the groups by index.
     */
    public final ArrayList<PhotoList> groups = new ArrayList<>();
    /**
     * Layout order of everything drawn: each slot is a card backed by a group, the identity footer
     * (hasValue) or a text panel; onLayout writes offsetX as the slot's top and offsetY as its
     * height.
     */
    public final ArrayList<ResourceStyle> slots = new ArrayList<>();
    /**
     * Held in Telemetry's listeners only while this view is attached to a window.
     */
    public final SettingsHolder changeListener = new SettingsHolder(this);
    public final Drawable appIcon;
    public final String versionName;
    public final Telemetry supportManager;
    /**
     * Share, feedback and review rows; updateSupportRow inserts the support row here or removes
     * it.
     */
    public final PhotoList shareGroup;
    /**
     * Built once, but only present in shareGroup while model.isChineseLocale() is true; the
     * catalog check skips it.
     */
    public final SettingsRow supportRow;
    public final SettingsRow feedbackRow;
    /**
     * Child view with no drawing of its own, laid over the drawn identity block so a screen reader
     * can focus the version and UID text.
     */
    public final View identityFooter;
    /**
     * Trimmed Telemetry user id, or "-" when missing or blank; refresh sets it and the footer
     * draws it.
     */
    public String accountId;
    /**
     * True while a diagnostics submission runs; it swaps that row's label and disables the row.
     */
    public boolean diagnosticsEnabled;

    public SettingsScene(NavigationStackView model, SettingsActivity context) {
        super(context);
        this.model = model;
        setTag("settings.scene");
        appIcon = context.getDrawable(R.mipmap.ic_launcher);
        // Falls back to "-" when the package lookup fails or its versionName is null or blank.
        String version = "-";
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null || info.versionName.trim().isEmpty() ? "-" : info.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        versionName = version;
        supportManager = Telemetry.getInstance(context);
        identityFooter = new View(context);
        identityFooter.setTag("settings.identityFooter");
        identityFooter.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        identityFooter.setFocusable(true);
        addView(identityFooter);

        // Group positions and row order here must match SettingsCatalog.groups entry by entry, or
        // the check below throws.
        groups.add(createGroup(
            navigationRowWithSummary("settings.pro", R.string.settings_pro_entry, ActionType.ACTIVITY_ROUTE, new SettingLabelProvider(this, 1), model.settingsCallbacks::openPro),
            plainRow("settings.pro.restore", R.string.settings_pro_restore, ActionType.ACTIVITY_ROUTE, model.settingsCallbacks::openPro)
        ));
        groups.add(createGroup(
            navigationRowWithSummary("settings.language", R.string.common_language, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 2), () -> model.gotoLanguageSelect()),
            navigationRow("settings.permissions", R.string.settings_permissions, ActionType.ACTIVITY_ROUTE, model.settingsCallbacks::requestPermission)
        ));
        groups.add(createGroup(
            toggleRow(R.string.common_save_property, "settings.export", "exportToPhotos"),
            navigationRowWithSummary("settings.latestPhotoOrder", R.string.latest_photos_title, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 3), () -> model.gotoLatestPhotoOrderSettings()),
            toggleRow(R.string.setting_raw, "settings.original", "keepOriginalPhoto"),
            toggleRow(R.string.settings_position, "settings.location", "saveLocation"),
            toggleRow(R.string.settings_front_mirror, "settings.mirror", "mirrorFrontCamera"),
            navigationRowWithSummary("settings.manualSliders", R.string.settings_manual_sliders, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 4), () -> model.gotoManualSliderSettings()),
            navigationRowWithSummary("settings.videoFocusMode", R.string.settings_video_focus_mode, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 6), () -> model.gotoVideoFocusSettings()),
            toggleRow(R.string.settings_grid, "settings.grid", "gridEnabled"),
            toggleRow(R.string.settings_level, "settings.level", "levelEnabled"),
            toggleRow(R.string.settings_vibrate, "settings.haptics", "shutterHaptics"),
            navigationRowWithSummary("settings.timestamp", R.string.settings_timestamp, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 7), () -> model.gotoTimestampSettings()),
            navigationRow("settings.preserve", R.string.settings_preserve, ActionType.STACK_ROUTE, () -> model.gotoPreserveSettings())
        ));
        groups.add(createGroup(
            navigationRowWithSummary("settings.labs", R.string.settings_labs, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 5), () -> model.gotoLabsSettings()),
            navigationRowWithSummary("settings.creator", R.string.settings_creator, ActionType.STACK_ROUTE, new SettingLabelProvider(this, 0), () -> model.gotoCreatorProfileSettings()),
            navigationRow("settings.migration", R.string.photo_migration_entry_title, ActionType.ACTIVITY_ROUTE, model.settingsCallbacks::openPhotoMigration),
            navigationRow("settings.storage", R.string.settings_storage, ActionType.STACK_ROUTE, () -> model.gotoStorageInfo()),
            plainRow("settings.diagnostics", R.string.settings_diagnostics, ActionType.ASYNC_EXPORT, () -> model.gotoDiagnostics())
        ));
        // Built by hand with a summary that yields an empty string, so this PLAIN row is described
        // as its title followed by ", " and reserves the summary width when drawn.
        feedbackRow = new SettingsRow("settings.feedback", R.string.settings_feedback, ToolbarStyle.PLAIN, ActionType.SYSTEM_ACTION, null, (StringSupplier) () -> "");
        feedbackRow.view = createButton(R.string.settings_feedback, model.settingsCallbacks::sendFeedbackEmail, feedbackRow.key);
        // Created but not added to any group here; updateSupportRow decides whether shareGroup
        // holds it.
        supportRow = navigationRow(
            SettingsCatalog.supportItem.name,
            R.string.settings_support,
            ActionType.STACK_ROUTE,
            () -> model.gotoSupport()
        );
        shareGroup = createGroup(
            plainRow("settings.share", R.string.common_share, ActionType.SYSTEM_ACTION, model.settingsCallbacks::share),
            feedbackRow,
            plainRow("settings.review", R.string.common_rate, ActionType.SYSTEM_ACTION, model.settingsCallbacks::rateApp)
        );
        groups.add(shareGroup);
        // Runs after shareGroup is assigned, so the support row can be inserted; it also sets the
        // visibility of both the support and feedback rows.
        updateSupportRow();
        updateFeedbackVisibility();
        groups.add(createGroup(
            navigationRow("settings.privacy", R.string.settings_privacy_policy, ActionType.SYSTEM_ACTION, () -> model.settingsCallbacks.openPrivacyPolicy()),
            navigationRow("settings.terms", R.string.settings_terms_of_use, ActionType.SYSTEM_ACTION, () -> model.settingsCallbacks.openTermsOfUse())
        ));

        // Check the row layout against the shared settings catalog (the support row is left out)
        ArrayList<List<String>> keysByGroup = new ArrayList<>();
        ArrayList<List<ToolbarStyle>> stylesByGroup = new ArrayList<>();
        ArrayList<List<ActionType>> actionsByGroup = new ArrayList<>();
        // Builds parallel key, style and action lists per group without the support row, so its
        // locale-dependent insertion does not change what is compared.
        for (PhotoList group : groups) {
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<ToolbarStyle> styles = new ArrayList<>();
            ArrayList<ActionType> actions = new ArrayList<>();
            for (SettingsRow row : group.items) {
                if (row == supportRow) {
                    continue;
                }
                keys.add(row.key);
                styles.add(row.rowType);
                actions.add(row.actionType);
            }
            keysByGroup.add(keys);
            stylesByGroup.add(styles);
            actionsByGroup.add(actions);
        }
        List<List<GlobalSettingsRow>> expectedGroups = SettingsCatalog.groups;
        // The number of groups must match the catalog exactly; six are built above.
        if (keysByGroup.size() != expectedGroups.size() || stylesByGroup.size() != expectedGroups.size() || actionsByGroup.size() != expectedGroups.size()) {
            throw new IllegalStateException("Global settings group count diverged from iOS");
        }
        for (int groupIndex = 0; groupIndex < expectedGroups.size(); groupIndex++) {
            List<GlobalSettingsRow> expected = expectedGroups.get(groupIndex);
            List<String> keys = keysByGroup.get(groupIndex);
            List<ToolbarStyle> styles = stylesByGroup.get(groupIndex);
            List<ActionType> actions = actionsByGroup.get(groupIndex);
            // Within each group, the row count must match the catalog once the support row is
            // skipped.
            if (keys == null || styles == null || actions == null || keys.size() != expected.size()
                    || styles.size() != expected.size() || actions.size() != expected.size()) {
                throw new IllegalStateException("Global settings row count diverged in group " + groupIndex);
            }
            for (int rowIndex = 0; rowIndex < expected.size(); rowIndex++) {
                GlobalSettingsRow item = expected.get(rowIndex);
                // The catalog's feedback entry is replaced by the catalog support item when the
                // built key at that position equals the support name; any other mismatch in key,
                // style (item.value) or action kind (item.options) throws.
                if ("settings.feedback".equals(item.name)) {
                    GlobalSettingsRow support = SettingsCatalog.supportItem;
                    if (support.name.equals(keys.get(rowIndex))) {
                        item = support;
                    }
                }
                if (!item.name.equals(keys.get(rowIndex)) || item.value != styles.get(rowIndex) || item.options != actions.get(rowIndex)) {
                    throw new IllegalStateException("Global settings row diverged at " + groupIndex + ":" + rowIndex);
                }
            }
        }

        // Eight slots in drawing order: groups 0–3, a non-group slot, groups 4–5, then another
        // non-group slot; onLayout and onDraw tell the two non-group slots apart by hasValue, and
        // the other one becomes the heading text panel.
        slots.add(new ResourceStyle(groups.get(0)));
        slots.add(new ResourceStyle(groups.get(1)));
        slots.add(new ResourceStyle(groups.get(2)));
        slots.add(new ResourceStyle(groups.get(3)));
        slots.add(new ResourceStyle());
        slots.add(new ResourceStyle(groups.get(4)));
        slots.add(new ResourceStyle(groups.get(5)));
        slots.add(new ResourceStyle(0));
        // Sets accountId, the footer description and every row's content description before first
        // display.
        refresh();
    }

    /**
     * Returns a new group holding the rows in argument order; no arguments give an empty group.
     */
    public static PhotoList createGroup(SettingsRow... items) {
        PhotoList group = new PhotoList();
        for (SettingsRow item : items) {
            group.items.add(item);
        }
        return group;
    }

    /**
     * Each row builder pairs the catalog metadata with a button view from createButton, which gets
     * the label, the click action and the key.
     */
    public final SettingsRow navigationRow(String key, int labelResId, ActionType actionKind, Runnable action) {
        SettingsRow row = new SettingsRow(key, labelResId, ToolbarStyle.NAVIGATION, actionKind, null, null);
        row.view = createButton(labelResId, action, key);
        return row;
    }

    /**
     * Like navigationRow, but keeps a summary supplier that is added to the content description
     * and drawn before the arrow.
     */
    public final SettingsRow navigationRowWithSummary(String key, int labelResId, ActionType actionKind, StringSupplier summary, Runnable action) {
        SettingsRow row = new SettingsRow(key, labelResId, ToolbarStyle.NAVIGATION, actionKind, null, summary);
        row.view = createButton(labelResId, action, key);
        return row;
    }

    /**
     * PLAIN rows draw their label and divider only, with no arrow or switch.
     */
    public final SettingsRow plainRow(String key, int labelResId, ActionType actionKind, Runnable action) {
        SettingsRow row = new SettingsRow(key, labelResId, ToolbarStyle.PLAIN, actionKind, null, null);
        row.view = createButton(labelResId, action, key);
        return row;
    }

    /**
     * Finds the diagnostics row by its label resource rather than its key, disables it while a
     * submission runs and swaps its description; onDraw swaps the visible label from
     * diagnosticsEnabled.
     */
    public final void setDiagnosticsEnabled(boolean enabled) {
        diagnosticsEnabled = enabled;
        for (PhotoList group : groups) {
            for (SettingsRow row : group.items) {
                if (row.labelRes == R.string.settings_diagnostics) {
                    row.view.setEnabled(!enabled);
                    row.view.setContentDescription(getStringById(enabled ? R.string.settings_submitting_diagnostics : R.string.settings_diagnostics));
                }
            }
        }
        invalidate();
    }

    /**
     * The support row is visible only while it sits in shareGroup; the feedback row stays visible
     * either way.
     */
    public final void updateFeedbackVisibility() {
        boolean supportVisible = shareGroup.items.contains(supportRow);
        supportRow.view.setVisibility(supportVisible ? View.VISIBLE : View.GONE);
        feedbackRow.view.setVisibility(View.VISIBLE);
    }

    /**
     * Toggle rows keep their state only in model.prefs under prefKey, so drawing and descriptions
     * read the flag each time.
     */
    public final SettingsRow toggleRow(int labelResId, String key, String prefKey) {
        SettingsRow row = new SettingsRow(key, labelResId, ToolbarStyle.TOGGLE, ActionType.PERSISTED_TOGGLE, prefKey, null);
        // Every toggle stores the settings after the flip and the redraw; turning location on asks
        // for its permission.
        row.view = createButton(labelResId, () -> {
            model.prefs.setFlag(prefKey, !model.prefs.getFlag(prefKey));
            refresh();
            model.settingsCallbacks.notifyChanged();
            if ("saveLocation".equals(prefKey)) model.settingsCallbacks.requestLocationPermission();
        }, key);
        return row;
    }

    /**
     * Gives e.g. "<title>, <enabled text>" for a set toggle, "<title>, <summary>" for a row with a
     * summary, and otherwise just the title; toggles also get their checked state.
     */
    public final void updateRowDescription(SettingsRow row) {
        String title = getStringById(row.labelRes);
        if (row.rowType == ToolbarStyle.TOGGLE) {
            boolean value = model.prefs.getFlag(row.prefKey);
            String state = value ? getStringById(R.string.settings_enabled) : getStringById(R.string.settings_disabled);
            row.view.setContentDescription(title + ", " + state);
            setCheckedAccessibility(row.view, value);
        } else if (row.summary != null) {
            row.view.setContentDescription(title + ", " + row.summary.get());
        } else {
            row.view.setContentDescription(title);
        }
    }

    /**
     * Returns early while shareGroup is still unassigned during construction.
     */
    public final void updateSupportRow() {
        if (shareGroup == null) {
            return;
        }
        boolean shouldShow = model.isChineseLocale();
        boolean contains = shareGroup.items.contains(supportRow);
        // Changes the list only when locale and membership disagree, so repeated calls never add
        // the row twice; index 2 puts it after feedback and before review.
        if (shouldShow != contains) {
            if (shouldShow) {
                shareGroup.items.add(2, supportRow);
            } else {
                shareGroup.items.remove(supportRow);
            }
            // The share card's height depends on its row count, so layout must run again.
            requestLayout();
            invalidate();
        }
        updateFeedbackVisibility();
    }

    @Override
    public final void refresh() {
        updateSupportRow();
        String installId = supportManager.getUserId();
        accountId = installId == null || installId.trim().isEmpty() ? "-" : installId.trim();
        String versionTitle = getStringById(R.string.support_version_title);
        String idTitle = getStringById(R.string.support_id_title);
        // Yields "<version title>: <name>    <id title>: <id>", using "Version", "UID" and "-"
        // when a title or value is null or blank.
        String identity = new StringBuilder()
            .append(versionTitle == null || versionTitle.trim().isEmpty() ? "Version" : versionTitle.trim())
            .append(": ")
            .append(versionName == null || versionName.trim().isEmpty() ? "-" : versionName.trim())
            .append("    ")
            .append(idTitle == null || idTitle.trim().isEmpty() ? "UID" : idTitle.trim())
            .append(": ")
            .append(accountId == null || accountId.trim().isEmpty() ? "-" : accountId.trim())
            .toString();
        identityFooter.setContentDescription(identity);
        // Every row's description is rebuilt on each refresh, so toggle states and summaries stay
        // current.
        for (PhotoList group : groups) {
            for (SettingsRow row : group.items) {
                updateRowDescription(row);
            }
        }
        invalidate();
    }

    @Override
    public final float measureHeight(float width) {
        // width is in dp: text widths go through dpToPx, and the constants follow onLayout, with
        // 62 per row, a 28 gap per slot, 36 + 19 per heading line and 120 + 20 per note line.
        float contentWidth = Math.max(1.0f, width - 80.0f);
        int creatorLines = measureLineCount(getStringById(R.string.support_creator_heading), dpToPx(contentWidth), 14.0f);
        int identityLines = measureLineCount(getStringById(R.string.support_identity_recovery_note), dpToPx(Math.max(1.0f, width - 64.0f)), 14.0f);
        int[] rowCountByGroup = new int[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            rowCountByGroup[i] = groups.get(i).items.size();
        }
        int rowsHeight = 64;
        for (int rowCount : rowCountByGroup) {
            rowsHeight += Math.max(0, rowCount) * 62;
        }
        int creatorCardHeight = 36 + Math.max(1, creatorLines) * 19 + rowsHeight;
        // With 26 rows, 2 heading lines and 3 note lines: rows 64 + 26*62 = 1676, heading card 36
        // + 38 + 1676 = 1750, total 120 + 1750 + 6*28 + 28 + 60 = 2126.
        return 120 + creatorCardHeight + Math.max(0, groups.size()) * 28 + 28 + Math.max(1, identityLines) * 20;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (changeListener != null) {
            // Paired with the removal in onDetachedFromWindow, so the listener is held only while
            // attached.
            supportManager.listeners.add(changeListener);
        }
        refresh();
        Context context = getContext();
        Runnable onContactLoaded = () -> model.settingsCallbacks.applySupportProfile();
        AtomicBoolean refreshing = ContactConfigLoader.fetchInProgress;
        if (context != null) {
            Context appContext = context.getApplicationContext();
            SharedPreferences contactPrefs = appContext.getApplicationContext()
                .getSharedPreferences("mm-support-contact-v1", 0);
            // The TTL in seconds is clamped to 60–3600 before conversion: a stored 30 gives 60000
            // ms, 7200 gives 3600000 ms, and a missing value gives 3600000 ms.
            long ttlMillis = Math.max(60L, Math.min(3600L, contactPrefs.getLong("ttlSeconds", 3600L))) * 1000L;
            long fetchedAt = contactPrefs.getLong("fetchedAtMillis", 0L);
            long now = System.currentTimeMillis();
            // Refetch the support contact when it was never fetched, the clock went back or the cache expired
            if (fetchedAt <= 0L || now < fetchedAt || now - fetchedAt >= ttlMillis) {
                // A fetch needs a non-blank install id; without one nothing starts and the stale
                // cache stays.
                String supportKey = Telemetry.getInstance(appContext).getInstallIdOrNull();
                if (supportKey != null && !supportKey.trim().isEmpty()) {
                    // The shared static flag lets only one fetch start while it is set, across all
                    // instances; if the executor rejects the task the flag is cleared so a later
                    // attach can try again.
                    if (refreshing.compareAndSet(false, true)) {
                        try {
                            ContactConfigLoader.fetchExecutor.execute(() -> ContactConfigLoader.fetchBootstrapConfig(appContext, supportKey, onContactLoaded));
                        } catch (RejectedExecutionException e) {
                            refreshing.set(false);
                        }
                    }
                }
            }
        }
        Runnable onUserIdLoaded = () -> refresh();
        // Reads the user id on Telemetry's executor, then posts refresh to this view's thread to
        // redraw with the result.
        supportManager.executor.execute(() -> { supportManager.getUserId(); post(onUserIdLoaded); });
    }

    @Override
    public final void onDetachedFromWindow() {
        // Removes the listener added on attach.
        supportManager.listeners.remove(changeListener);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // y is each slot's top in pixels; each slot adds its height plus a 28dp gap, e.g. a
        // two-row card at 24dp is 124dp tall and the next slot starts at 176dp.
        float y = dpToPx(24.0f);
        for (ResourceStyle slot : slots) {
            slot.offsetX = y;
            if (slot.theme != null) {
                // The card is 62dp per row; each row's button gets a 62dp band inset 20dp on both
                // sides, stacked from the card's top.
                slot.offsetY = dpToPx(slot.theme.items.size() * 62);
                float rowY = y;
                for (SettingsRow row : slot.theme.items) {
                    RectF bounds = new RectF(dpToPx(20.0f), rowY, getWidth() - dpToPx(20.0f), rowY + dpToPx(62.0f));
                    setActionBounds(row.view, bounds);
                    rowY += dpToPx(62.0f);
                }
            } else if (slot.hasValue) {
                // The footer block is 120dp plus 20dp per note line (at least one); the
                // accessibility view sits 70dp plus 20dp per line below the slot top, 64dp tall
                // and 20dp in from each side.
                float identityWidth = getWidth() - dpToPx(64.0f);
                int identityLines = measureLineCount(getStringById(R.string.support_identity_recovery_note), identityWidth, 14.0f);
                slot.offsetY = dpToPx(120 + Math.max(1, identityLines) * 20);
                int top2 = Math.round(y + dpToPx(70 + identityLines * 20));
                int left2 = Math.round(dpToPx(20.0f));
                int right2 = getWidth() - Math.round(dpToPx(20.0f));
                int bottom2 = top2 + Math.round(dpToPx(64.0f));
                identityFooter.layout(left2, top2, right2, bottom2);
            } else {
                float creatorWidth = getWidth() - dpToPx(80.0f);
                // The pixel width is divided by the display density back to dp, then converted to
                // pixels again before the heading is measured.
                int creatorLines = measureLineCount(getStringById(R.string.support_creator_heading), dpToPx(Math.max(1.0f, creatorWidth / getResources().getDisplayMetrics().density)), 14.0f);
                slot.offsetY = dpToPx(36 + Math.max(1, creatorLines) * 19);
            }
            y += slot.offsetY + dpToPx(28.0f);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ResourceStyle slot : slots) {
            if (slot.hasValue) {
                float identityX = dpToPx(32.0f);
                float identityWidth = getWidth() - dpToPx(64.0f);
                String identity = getStringById(R.string.support_identity_recovery_note);
                int identityLines = measureLineCount(identity, identityWidth, 14.0f);
                drawText(canvas, identity, identityX, slot.offsetX, identityWidth, 14.0f, Color.argb(148, 255, 255, 255), 20.0f);
                float logoY = slot.offsetX + dpToPx(18 + identityLines * 20);
                String wordmark = "MM Cam";
                Paint paint = textPaint;
                paint.setTextSize(dpToPx(20.0f));
                paint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
                float textWidth = paint.measureText(wordmark);
                // The group is the 44dp icon plus a 12dp gap plus the measured wordmark, so both
                // are centered together.
                float groupWidth = dpToPx(56.0f) + textWidth;
                float logoLeft = (getWidth() - groupWidth) / 2.0f;
                RectF iconBounds = new RectF(logoLeft, logoY, logoLeft + dpToPx(44.0f), logoY + dpToPx(44.0f));
                if (appIcon != null) {
                    // The icon is clipped to an 8dp rounded square; save and restoreToCount keep
                    // the clip from affecting later drawing.
                    Path clip = new Path();
                    clip.addRoundRect(iconBounds, dpToPx(8.0f), dpToPx(8.0f), Path.Direction.CW);
                    int saveCount = canvas.save();
                    canvas.clipPath(clip);
                    appIcon.setBounds(Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom));
                    appIcon.draw(canvas);
                    canvas.restoreToCount(saveCount);
                }
                drawText(iconBounds.right + dpToPx(12.0f), logoY + dpToPx(31.0f), 20.0f, Color.WHITE, canvas, Paint.Align.LEFT, "MM Cam", true);
                String versionLabel = getStringById(R.string.support_version_title);
                drawFittedText(
                    canvas,
                    versionLabel + ": " + versionName,
                    getWidth() / 2.0f,
                    logoY + dpToPx(72.0f),
                    13.0f,
                    10.0f,
                    getWidth() - dpToPx(40.0f),
                    ActionSceneView.MUTED_TEXT_COLOR,
                    Paint.Align.CENTER,
                    false
                );
                drawFittedText(
                    canvas,
                    getStringById(R.string.support_id_title) + ": " + accountId,
                    getWidth() / 2.0f,
                    logoY + dpToPx(96.0f),
                    13.0f,
                    10.0f,
                    getWidth() - dpToPx(40.0f),
                    ActionSceneView.MUTED_TEXT_COLOR,
                    Paint.Align.CENTER,
                    true
                );
            } else if (slot.theme != null) {
                RectF card = new RectF(dpToPx(20.0f), slot.offsetX, getWidth() - dpToPx(20.0f), slot.offsetX + slot.offsetY);
                drawRoundedPanel(28.0f, ActionSceneView.PANEL_COLOR, canvas, card);
                for (int i = 0; i < slot.theme.items.size(); i++) {
                    SettingsRow row = slot.theme.items.get(i);
                    RectF bounds = getViewBounds(row.view);
                    if (row.view.isPressed()) {
                        drawPressOverlay(canvas, bounds, card);
                    }
                    // While diagnostics are being submitted, this row shows the submitting label.
                    int labelResId = row.labelRes == R.string.settings_diagnostics && diagnosticsEnabled
                        ? R.string.settings_submitting_diagnostics
                        : row.labelRes;
                    boolean toggle = row.rowType == ToolbarStyle.TOGGLE;
                    // Space kept free at the end for the trailing control: 105dp for a switch,
                    // 142dp for a summary plus arrow, and 48dp for an arrow alone; the label width
                    // never drops below 72dp.
                    float trailingInset = dpToPx(toggle ? 20.0f + 85.0f : row.summary == null ? 48.0f : 142.0f);
                    float labelRight = Math.max(dpToPx(72.0f), bounds.width() - dpToPx(20.0f) - trailingInset);
                    drawFittedText(
                        canvas,
                        getStringById(labelResId),
                        insetFromEnd(bounds, 20.0f),
                        centerTextY(bounds, 18.0f),
                        18.0f,
                        12.0f,
                        labelRight,
                        -1,
                        getTextAlign(),
                        false
                    );
                    if (toggle) {
                        // The switch sits on the end edge, left in right-to-left layouts and right
                        // otherwise; its position comes from getProgress for the current flag.
                        float switchX = isRtl() ? bounds.left : bounds.right;
                        float railX = switchX;
                        RectF rect = bounds;
                        float progress = getProgress(row.prefKey, model.prefs.getFlag(row.prefKey));
                        drawToggleSwitch(canvas, railX, rect.centerY(), progress, true);
                    } else if (row.rowType == ToolbarStyle.NAVIGATION) {
                        if (row.summary != null) {
                            // A summary is at most 92dp wide and ends 43dp from the end edge,
                            // leaving room for the arrow at 20dp.
                            drawFittedText(
                                canvas,
                                row.summary.get(),
                                insetFromStart(bounds, 43.0f),
                                centerTextY(bounds, 16.0f),
                                16.0f,
                                11.0f,
                                dpToPx(92.0f),
                                Color.argb(122, 255, 255, 255),
                                isRtl() ? Paint.Align.LEFT : Paint.Align.RIGHT,
                                false
                            );
                        }
                        drawArrow(canvas, insetFromStart(bounds, 20.0f), bounds.centerY(), Color.argb(184, 255, 255, 255));
                    }
                    // A divider is drawn under each row, inset 20dp, including the last row of the
                    // card.
                    drawDivider(canvas, bounds.left + dpToPx(20.0f), bounds.right - dpToPx(20.0f), bounds.bottom);
                }
            } else {
                // Heading slot: a dark red panel inset 20dp on each side, showing the text of
                // slot.resId.
                RectF title = new RectF(dpToPx(20.0f), slot.offsetX, getWidth() - dpToPx(20.0f), slot.offsetX + slot.offsetY);
                drawRoundedPanel(22.0f, Color.rgb(87, 25, 20), canvas, title);
                drawText(canvas, getStringById(slot.resId), title.left + dpToPx(20.0f), title.top + dpToPx(18.0f), title.width() - dpToPx(40.0f), 14.0f, Color.argb(209, 255, 255, 255), 19.0f);
            }
        }
    }
}
