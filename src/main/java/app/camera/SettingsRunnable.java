/*
 * Runs one settings action on a NavigationStackView, chosen by mode. The actions are applying
 * language and refreshing pages, switching diagnostics, going back, and removing the message view.
 * Others push sub-pages and option pickers, or open the privacy or terms page in an external
 * browser. Modes 0, 1 and 6 perform the same language-then-refresh steps, and mode 17 gives a mode
 * 6 instance to the watermark page as its callback. Only modes 11 and 12 use the launched flag,
 * which reaches showMessageIfFailed.
 */
package app.camera;

import com.mm.camera.R;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.mm.camera.SettingsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SettingsRunnable implements Runnable {
    public final int mode;
    public final NavigationStackView owner;

    public SettingsRunnable(NavigationStackView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Starts false, so any exception in modes 11 and 12 counts as a failed launch.
        boolean launched = false;
        NavigationStackView that = this.owner;
        switch (mode) {
            case 0:
                // The changed settings are stored (and a new language applied) before the pages
                // refresh.
                that.settingsCallbacks.applyLanguage();
                that.refreshPages();
                return;
            case 1:
                that.settingsCallbacks.applyLanguage();
                that.refreshPages();
                return;
            case 2: {
                // Mode 2 turns diagnostics off and shows a message made of the diagnostics-mode
                // title and its closed text.
                that.edgeSwipeHelper.setDiagnosticsEnabled(false);
                Context context = that.activity;
                that.showMessage(
                        context.getString(R.string.settings_diagnostics_mode),
                        context.getString(R.string.settings_diagnostics_closed));
                return;
            }
            case 3:
                // Mode 3 delegates back navigation to handleBack.
                that.handleBack();
                return;
            case 4:
                // Mode 4 finds the message view by its "settings.message" tag and removes it with
                // animation.
                that.removeViewAnimated(
                        that.findViewWithTag("settings.message"), null);
                return;
            case 5:
                // The capture style page is pushed only when settingsFlags is enabled; otherwise
                // this mode does nothing.
                if (that.settingsFlags.enabled) {
                    CameraAssistSettings settings = that.settingsFlags;
                    that.pushPage(
                            "creator.captureStyle",
                            R.string.settings_title_capture_style,
                            new CaptureStyleSettingsView(
                                    that.activity,
                                    settings,
                                    that.settingsStore,
                                    that.settingsCallbacks));
                }
                return;
            case 6:
                that.settingsCallbacks.applyLanguage();
                that.refreshPages();
                return;
            case 7:
                // Mode 7 refreshes titles only, without applying the language or refreshing pages.
                that.refreshTitles();
                return;
            case 8:
                that.showStorageDialog();
                return;
            case 9: {
                SettingsScene scene = that.edgeSwipeHelper;
                // Only a switch from off to on acts, so repeated triggers while diagnostics are on
                // do nothing; turning it on passes a fresh newToken(null) token and an
                // ActionRunnable of kind 4 to runIfValid.
                if (!scene.diagnosticsEnabled) {
                    scene.setDiagnosticsEnabled(true);
                    EncryptedFrameCache token = that.newToken(null);
                    that.runIfValid(token, new ActionRunnable(4, that, token));
                }
                return;
            }
            case 10: {
                SettingsActivity activity = that.activity;
                SupportContact contact = ContactConfigLoader.loadContact(activity);
                // The support page is pushed only when contact.qq or contact.email is non-empty;
                // with both empty, the stack is unchanged.
                if (!contact.qq.isEmpty() || !contact.email.isEmpty()) {
                    that.pushPage(
                            "support",
                            R.string.settings_title_support,
                            new SupportSceneView(activity, contact));
                }
                return;
            }
            case 11:
                try {
                    // The activity is cast from secondaryPrefs.context; a ClassCastException there
                    // is caught below and counts as a failed launch.
                    SettingsActivity activity =
                            (SettingsActivity) that.secondaryPrefs.context;
                    // The chooser is built from the title, the activity and the HTTPS-checked URL;
                    // a null chooser is turned into an exception so it takes the failure path.
                    Intent intent = ColorTools.buildBrowserChooser(
                            R.string.settings_title_privacy,
                            activity,
                            ColorTools.requireHttpsUrl(
                                    activity.getString(R.string.pro_url_privacy)));
                    if (intent == null) {
                        throw new IllegalArgumentException(
                                "Missing primary external route");
                    }
                    // Only the chooser intent is added, so the list holds exactly one route here.
                    ArrayList<Intent> routes =
                            new ArrayList<>(2);
                    routes.add(intent);
                    if (routes.isEmpty()) {
                        throw new IllegalArgumentException(
                                "An external action needs at least one route");
                    }
                    ArrayList<Intent> routeCopies =
                            new ArrayList<>(routes.size());
                    // Non-null routes are copied with the Intent copy constructor into an
                    // unmodifiable list, and each launch passes another copy.
                    for (Intent route : routes) {
                        if (route != null) {
                            routeCopies.add(new Intent(route));
                        }
                    }
                    if (routeCopies.isEmpty()) {
                        throw new IllegalArgumentException(
                                "An external action needs at least one route");
                    }
                    List<Intent> externalRoutes =
                            Collections.unmodifiableList(routeCopies);
                    Intent primaryRoute = externalRoutes.get(0);
                    Intent alternateRoute = externalRoutes.size() > 1
                            ? externalRoutes.get(externalRoutes.size() - 1) : null;
                    Context launcher = that.activity;
                    if (launcher != null) {
                        // Routes are tried in order: ActivityNotFoundException or
                        // SecurityException moves on to the next, and the first success sets
                        // launched and stops.
                        for (Intent route : externalRoutes) {
                            try {
                                launcher.startActivity(new Intent(route));
                                launched = true;
                                break;
                            } catch (ActivityNotFoundException
                                    | SecurityException ignored) {
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                }
                // Called on every path of this mode, with launched true only after a successful
                // startActivity.
                that.showMessageIfFailed(launched);
                return;
            // Mode 12 repeats mode 11 with the terms title and URL.
            case 12:
                try {
                    SettingsActivity activity =
                            (SettingsActivity) that.secondaryPrefs.context;
                    Intent intent = ColorTools.buildBrowserChooser(
                            R.string.settings_title_terms,
                            activity,
                            ColorTools.requireHttpsUrl(
                                    activity.getString(R.string.pro_url_terms)));
                    if (intent == null) {
                        // As in mode 11, a missing chooser is turned into an exception so the
                        // failure is reported.
                        throw new IllegalArgumentException(
                                "Missing primary external route");
                    }
                    ArrayList<Intent> routes =
                            new ArrayList<>(2);
                    routes.add(intent);
                    if (routes.isEmpty()) {
                        throw new IllegalArgumentException(
                                "An external action needs at least one route");
                    }
                    ArrayList<Intent> routeCopies =
                            new ArrayList<>(routes.size());
                    for (Intent route : routes) {
                        if (route != null) {
                            routeCopies.add(new Intent(route));
                        }
                    }
                    if (routeCopies.isEmpty()) {
                        throw new IllegalArgumentException(
                                "An external action needs at least one route");
                    }
                    List<Intent> externalRoutes =
                            Collections.unmodifiableList(routeCopies);
                    Intent primaryRoute = externalRoutes.get(0);
                    Intent alternateRoute = externalRoutes.size() > 1
                            ? externalRoutes.get(externalRoutes.size() - 1) : null;
                    Context launcher = that.activity;
                    if (launcher != null) {
                        // Same fallback loop as mode 11: the first route that starts sets
                        // launched.
                        for (Intent route : externalRoutes) {
                            try {
                                launcher.startActivity(new Intent(route));
                                launched = true;
                                break;
                            } catch (ActivityNotFoundException
                                    | SecurityException ignored) {
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                }
                // Reached after success or after any caught RuntimeException.
                that.showMessageIfFailed(launched);
                return;
            case 13:
                // Mode 13 opens the language page.
                that.pushLanguagePage();
                return;
            case 14: {
                // Modes 14 to 16 each push an option page for one preference key, with two stored
                // string values listed in the same order as their label resources.
                String[] values = new String[]{"top", "bottom"};
                that.pushOptionsPage(
                        R.string.settings_title_latest_photo,
                        "latestPhotoPlacement",
                        new int[]{
                                R.string.settings_latest_photo_top,
                                R.string.settings_latest_photo_bottom,
                        },
                        values);
                return;
            }
            case 15: {
                // Stores "stepped" or "continuous" under manualSliderStyle.
                String[] values = new String[]{"stepped", "continuous"};
                that.pushOptionsPage(
                        R.string.settings_title_manual_slider,
                        "manualSliderStyle",
                        new int[]{
                                R.string.settings_manual_slider_stepped,
                                R.string.settings_manual_slider_continuous,
                        },
                        values);
                return;
            }
            case 16: {
                // Stores "continuous" or "tap" under videoFocusMode.
                String[] values = new String[]{"continuous", "tap"};
                that.pushOptionsPage(
                        R.string.settings_title_video_focus,
                        "videoFocusMode",
                        new int[]{
                                R.string.settings_video_focus_continuous,
                                R.string.settings_video_focus_tap,
                        },
                        values);
                return;
            }
            case 17:
                // The watermark view gets a mode 6 runnable as its callback, which stores the
                // settings and refreshes the pages.
                that.pushPage(
                        SettingsRoutes.selectionRoute("timestampFormat"),
                        R.string.settings_watermark_date_format,
                        new WatermarkSettingsView(
                                that.activity,
                                that.prefs,
                                new SettingsRunnable(that, 6)));
                return;
            case 18:
                // Mode 18 pushes the preserve page, backed by prefs and the shared settings
                // callbacks.
                that.pushPage(
                        "preserve",
                        R.string.settings_title_preserve,
                        new PreserveSettingsView(
                                that.activity,
                                that.prefs,
                                that.settingsCallbacks));
                return;
            // Any mode not listed, including values above 18, pushes the labs page.
            default:
                that.pushPage(
                        "labs",
                        R.string.settings_title_labs,
                        new LabsSceneRow(
                                that.activity,
                                that.prefs,
                                that.settingsCallbacks));
        }
    }
}
