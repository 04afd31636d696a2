/*
 * Shows the settings page stack and rebuilds it after recreation from saved route names and scroll
 * offsets. onCreate loads stored preferences, builds a NavigationStackView, and replays only the
 * saved routes that still form a valid path. onSaveInstanceState writes the same route list and
 * offsets back out. A diagnostics export file is tracked across recreation by its name: stale
 * exports are deleted at startup, and the active one is deleted when the activity really finishes
 * or when result 4204 arrives. Permission and activity results are forwarded to the navigation
 * view.
 */
package com.mm.camera;

import app.sheet.PageSwitchRunnable;
import app.sheet.DispatchRunnable;

import imageStudioButton.EdgeToEdgeUtils;

import app.camera.core.WorkflowHolder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.camera.SettingsRunnable;
import app.camera.LabsSceneRow;
import app.camera.PreserveSettingsView;
import app.camera.CameraAssistSettings;
import app.camera.CaptureStyleSettingsView;
import app.camera.SettingsPageView;
import app.camera.PromptState;
import app.camera.NavigationStackView;
import app.camera.FeedbackClient;
import app.camera.SettingsRoutes;
import app.camera.DiagnosticsExports;
import app.camera.LibraryMigration;
import app.camera.CameraMediaUtils;
import app.camera.PermissionRequester;
import app.camera.SupportSceneView;
import app.camera.PrefsStore;
import app.camera.SupportContact;
import app.camera.ContactConfigLoader;
import app.camera.PaddingListener;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;
import app.camera.WatermarkSettingsView;

/**
 * Settings screen that hosts a navigable hierarchy of settings pages.
 */
public final class SettingsActivity extends LocalizedActivity {
    public static final int FLAG_NONE = 0;

    public LibraryMigration migration;
    public NavigationStackView navigationView;
    public PromptState diagnosticsExport;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The window background is set before super.onCreate so the window is black from its first
        // frame.
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        super.onCreate(savedInstanceState);
        // Edge-to-edge setup through EdgeToEdgeUtils applies only from API 34; setupEdgeToEdge at
        // the end of onCreate runs on every version.
        if (Build.VERSION.SDK_INT >= 34) {
            EdgeToEdgeUtils.enableEdgeToEdge(this);
            EdgeToEdgeUtils.applyInsets(this);
        }
        PrefsStore prefs = new PrefsStore((Context) this);
        // The loaded settings and the new LibraryMigration on the next line are separate
        // instances, and both are handed to the navigation view.
        LibraryMigration settings = prefs.load();
        migration = new LibraryMigration(this);
        // A non-null name only exists after recreation, when onSaveInstanceState recorded an
        // active export.
        String exportName = savedInstanceState == null
                ? null
                : savedInstanceState.getString("com.mm.camera.state.SETTINGS_DIAGNOSTICS_EXPORT");
        if (exportName != null) {
            try {
                diagnosticsExport = DiagnosticsExports.resolveExport(this, exportName);
            } catch (IOException e) {
                // An export that can no longer be resolved is dropped, so it is also not kept by
                // the stale cleanup below.
                diagnosticsExport = null;
            }
        }
        try {
            PromptState activeExport = diagnosticsExport;
            // Every stale export is deleted except the one still active; passing null keeps none.
            DiagnosticsExports.deleteStale(
                    this, activeExport != null ? ((File) activeExport.primary).getName() : null);
        } catch (IOException ignored) {
            // Cleanup failures are ignored.
        }
        // A one-element array gives the WorkflowHolder a slot whose element can be replaced later,
        // seeded with the current language selection.
        final String[] language = new String[]{
                settings.getSelection("language")
        };
        navigationView = new NavigationStackView(this, settings, migration,
                new WorkflowHolder(this, prefs, settings, language));
        if (savedInstanceState != null) {
            List<String> restoredRoutes = savedInstanceState.getStringArrayList(
                    "com.mm.camera.state.SETTINGS_NAVIGATION_ROUTES");
            CameraAssistSettings assistSettings = navigationView.settingsFlags;
            boolean captureStyleEnabled = assistSettings.enabled;
            // Keep only the saved routes that still form a valid path from the root page.
            ArrayList<String> routes = new ArrayList<>();
            if (restoredRoutes != null) {
                // Each route must be a child of the one before it in settingsRoutes, starting from
                // root. For saved routes ["creator", "creator.captureStyle"], both are kept only
                // if root lists creator, creator lists captureStyle, and capture style is enabled;
                // otherwise restoring stops after creator. A parent with no map entry allows no
                // children.
                String parent = "root";
                for (String route : restoredRoutes) {
                    if (route == null) {
                        break;
                    }
                    List<?> children = (List<?>) SettingsRoutes.settingsRoutes.get(parent);
                    if (children == null) {
                        children = Collections.emptyList();
                    }
                    if (!children.contains(route)
                            || ("creator.captureStyle".equals(route) && !captureStyleEnabled)) {
                        break;
                    }
                    routes.add(route);
                    parent = route;
                }
            }
            // Pages are rebuilt in saved order, and every handled route ends in continue. An
            // unmatched route, support while it is unavailable, or captureStyle while disabled
            // falls through to break and drops the rest. Support with neither email nor QQ is
            // skipped without a page, but later routes still restore.
            for (String route : routes) {
                if (SettingsRoutes.selectionRoute("language").equals(route)) {
                    navigationView.pushLanguagePage();
                    continue;
                }
                if (SettingsRoutes.selectionRoute("latestPhotoPlacement").equals(route)) {
                    navigationView.pushOptionsPage(2131690794, "latestPhotoPlacement",
                            new int[]{2131690792, 2131690793}, new String[]{"top", "bottom"});
                    continue;
                }
                if (SettingsRoutes.selectionRoute("manualSliderStyle").equals(route)) {
                    navigationView.pushOptionsPage(2131690801, "manualSliderStyle",
                            new int[]{2131690802, 2131690799}, new String[]{"stepped", "continuous"});
                    continue;
                }
                if (SettingsRoutes.selectionRoute("videoFocusMode").equals(route)) {
                    navigationView.pushOptionsPage(2131690875, "videoFocusMode",
                            new int[]{2131690874, 2131690876}, new String[]{"continuous", "tap"});
                    continue;
                }
                SettingsActivity activity = navigationView.activity;
                LibraryMigration pageSettings = navigationView.prefs;
                if (SettingsRoutes.selectionRoute("timestampFormat").equals(route)) {
                    navigationView.pushPage(SettingsRoutes.selectionRoute("timestampFormat"), 2131690936,
                            new WatermarkSettingsView(activity, pageSettings,
                                    new SettingsRunnable(navigationView, 6)));
                    continue;
                }
                WorkflowHolder workflow = navigationView.settingsCallbacks;
                if ("preserve".equals(route)) {
                    navigationView.pushPage("preserve", 2131690813,
                            new PreserveSettingsView(activity, pageSettings, workflow));
                    continue;
                }
                if ("labs".equals(route)) {
                    navigationView.pushPage("labs", 2131690790,
                            new LabsSceneRow(activity, pageSettings, workflow));
                    continue;
                }
                if ("creator".equals(route)) {
                    navigationView.pushCreatorPage();
                    continue;
                }
                if ("creator.captureStyle".equals(route)) {
                    if (assistSettings.enabled) {
                        if (!assistSettings.enabled) {
                            continue;
                        }
                        navigationView.pushPage("creator.captureStyle", 2131690765,
                                new CaptureStyleSettingsView(activity, assistSettings,
                                        navigationView.settingsStore, workflow));
                        continue;
                    }
                } else {
                    if ("storage".equals(route)) {
                        navigationView.showStorageDialog();
                        continue;
                    }
                    if ("support".equals(route) && navigationView.isChineseLocale()) {
                        SupportContact contact = ContactConfigLoader.loadContact(activity);
                        if (contact.email.isEmpty() && contact.qq.isEmpty()) {
                            continue;
                        }
                        navigationView.pushPage("support", 2131690766,
                                new SupportSceneView(activity, contact));
                        continue;
                    }
                }
                break;
            }
            // Offsets line up with pages in deque order, the same order onSaveInstanceState wrote
            // them in. Missing or negative values become 0: with 3 pages and saved [120, -5], the
            // offsets are [120, 0, 0].
            int[] savedOffsets = savedInstanceState.getIntArray(
                    "com.mm.camera.state.SETTINGS_NAVIGATION_SCROLL_OFFSETS");
            ArrayDeque<SettingsPageView> pages = navigationView.pageStack;
            // At least one slot is allocated, so an empty stack still gets a valid array.
            int count = Math.max(1, pages.size());
            int[] offsets = new int[count];
            if (savedOffsets != null) {
                int limit = Math.min(count, savedOffsets.length);
                for (int i = 0; i < limit; i++) {
                    offsets[i] = Math.max(0, savedOffsets[i]);
                }
            }
            int index = 0;
            for (SettingsPageView page : pages) {
                int offset = Math.max(0, offsets[index]);
                // Posted to each page's scroll view, so the scroll is applied on a later UI-thread
                // pass instead of during onCreate.
                page.scrollView.post(new PageSwitchRunnable(page, offset, 5));
                index++;
            }
        }
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xFF000000);
        layout.addView(navigationView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        CameraPhotoUtils.setupEdgeToEdge(getWindow(), new PaddingListener(layout, 2), true);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The saved language is reapplied on every configuration change, and page titles are then
        // refreshed to use it.
        CameraMediaUtils.applyLocaleConfiguration(this, CameraMediaUtils.getLanguage(this));
        if (navigationView != null) {
            navigationView.refreshTitles();
        }
    }

    @Override
    public final void finish() {
        // Before API 34 the closing animation is overridden with a slide down; from 34 on the
        // default transition is used.
        super.finish();
        if (Build.VERSION.SDK_INT < 34) {
            overridePendingTransition(R.anim.mm_hold, R.anim.mm_slide_out_down);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (navigationView != null) {
            // Resync after returning, for instance from another screen opened from settings.
            navigationView.syncSettingsFlag();
        }
        FeedbackClient.sendIfDue(this, true, new DispatchRunnable(29, this));
    }

    @Override
    public final void onDestroy() {
        PermissionRequester.dismissOverlay(this);
        // The export is deleted only when the activity is really finishing; on recreation it
        // survives, and its name is saved so the new instance can find it.
        if (isFinishing()) {
            clearDiagnosticsExport();
        }
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (navigationView != null) {
            ArrayList<String> routes = new ArrayList<>();
            for (SettingsPageView page : navigationView.pageStack) {
                // The root page is left out because restoring always starts from root, but every
                // page, root included, gets a scroll offset, so offsets can hold one more entry
                // than routes.
                if (!"root".equals(page.title)) {
                    routes.add(page.title);
                }
            }
            outState.putStringArrayList("com.mm.camera.state.SETTINGS_NAVIGATION_ROUTES", routes);
            ArrayDeque<SettingsPageView> pages = navigationView.pageStack;
            int[] offsets = new int[pages.size()];
            Iterator<SettingsPageView> iterator = pages.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                offsets[i] = Math.max(0, iterator.next().scrollView.getScrollY());
                i++;
            }
            outState.putIntArray("com.mm.camera.state.SETTINGS_NAVIGATION_SCROLL_OFFSETS", offsets);
        }
        PromptState export = diagnosticsExport;
        // Only the file name is saved, and onCreate resolves it again through DiagnosticsExports.
        if (export != null && export.primary != null) {
            outState.putString("com.mm.camera.state.SETTINGS_DIAGNOSTICS_EXPORT",
                    ((File) export.primary).getName());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4202 refreshes the settings flag, and 4204 discards the current diagnostics export.
        if (requestCode == 4202 && navigationView != null) {
            navigationView.syncSettingsFlag();
        } else if (requestCode == 4204) {
            clearDiagnosticsExport();
        }
    }

    @Override
    public final void onBackPressed() {
        if (navigationView != null && navigationView.handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.dismissOverlayFor(this, requestCode);
        if (requestCode == 4201 && navigationView != null) {
            // Either fine or coarse location counts as granted.
            boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            navigationView.handleLocationResult(granted);
        } else if (requestCode == 4203 && navigationView != null) {
            // Above API 28 the storage result is reported as granted without checking
            // WRITE_EXTERNAL_STORAGE.
            boolean granted = Build.VERSION.SDK_INT > 28
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            navigationView.onDialogResult(granted);
        }
    }

    public final void clearDiagnosticsExport() {
        // The field is cleared before deleting, so a second call, for example from onDestroy after
        // result 4204, deletes nothing.
        PromptState export = diagnosticsExport;
        diagnosticsExport = null;
        if (export != null) {
            try {
                DiagnosticsExports.deleteExport(this, export);
            } catch (IOException ignored) {
                // Cleanup failures are ignored.
            }
        }
    }

}
