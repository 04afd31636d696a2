/*
 * Runs one settings-screen action picked by an integer code, as a Runnable posted or invoked with
 * a WorkflowHolder whose context every case except 6 casts to SettingsActivity. Codes 0 to 3 and
 * the default finish the screen or open another activity, 4 shares a text message through a
 * chooser, 5 records the time of a manual request and opens the app market, and 6 hands off to the
 * holder's openPro. Cases 4 and 5 report whether anything launched through the screen's
 * navigationView.showMessageIfFailed.
 */
package app.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.MigrationActivity;
import com.mm.camera.PermissionManagementActivity;
import com.mm.camera.SettingsActivity;
import com.mm.camera.TwoInOneStudioActivity;

import app.camera.core.WorkflowHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionHandler implements Runnable {
   public final int action;
   public final WorkflowHolder host;

   public ActionHandler(WorkflowHolder host, int action) {
      this.action = action;
      this.host = host;
   }

   @Override
   public final void run() {
      // Any code outside 0 to 6 falls to the default branch, which opens the permission management
      // screen.
      switch(this.action) {
      case 0:
         ((SettingsActivity)this.host.context).finish();
         return;
      case 1: {
         WorkflowHolder host = this.host;
         // getClass() is called only for its side effect: it throws NullPointerException before
         // any activity is started if the holder is null.
         host.getClass();
         SettingsActivity settings = (SettingsActivity)host.context;
         settings.startActivity(new Intent(settings, TwoInOneStudioActivity.class));
         // The custom enter and exit transition is applied only below API level 34; on newer
         // systems the launch uses the default animation.
         if (Build.VERSION.SDK_INT < 34) {
            settings.overridePendingTransition(2130772015, 2130772016);
         }
         return;
      }
      case 2: {
         WorkflowHolder host = this.host;
         host.getClass();
         SettingsActivity settings = (SettingsActivity)host.context;
         settings.startActivity(new Intent(settings, MigrationActivity.class));
         if (Build.VERSION.SDK_INT < 34) {
            settings.overridePendingTransition(2130772015, 2130772016);
         }
         return;
      }
      case 3: {
         WorkflowHolder host = this.host;
         host.getClass();
         Context context = (SettingsActivity)host.context;
         context.startActivity(new Intent(context, FeedbackActivity.class));
         return;
      }
      // Builds a plain-text SEND intent whose text is one string, a newline, and a second string
      // that must pass MediaPublisher.requireHttpsUrl, then wraps it in a system chooser.
      case 4: {
         SettingsActivity settings = (SettingsActivity)this.host.context;
         NavigationStackView navigationStack = settings.navigationView;
         LibraryMigration migration = settings.migration;
         migration.getClass();
         Intent send = new Intent("android.intent.action.SEND");
         send.setType("text/plain");
         Context context = (SettingsActivity)migration.context;
         send.putExtra("android.intent.extra.TEXT", context.getString(2131690829) + "\n" + MediaPublisher.requireHttpsUrl(context.getString(2131690415)));
         Intent chooser = Intent.createChooser(send, context.getString(2131690828));
         if (chooser == null) {
            throw new IllegalArgumentException("Missing primary external route");
         }

         // Each route is tried in list order; here the list holds just the chooser, so it is the
         // one route launched.
         ArrayList<Intent> candidates = new ArrayList<>(2);
         candidates.add(chooser);
         if (candidates.isEmpty()) {
            throw new IllegalArgumentException("An external action needs at least one route");
         }

         // Copy every non-null route so launching never touches the originals
         ArrayList<Intent> copies = new ArrayList<>(candidates.size());
         int count = candidates.size();
         for(int i = 0; i < count; i++) {
            Intent candidate = candidates.get(i);
            if (candidate != null) {
               copies.add(new Intent(candidate));
            }
         }

         if (copies.isEmpty()) {
            throw new IllegalArgumentException("An external action needs at least one route");
         }

         // Routes are launched from fresh copies, so the intents in this list stay unchanged
         // whatever the started activity does with its intent.
         List<Intent> routes = Collections.unmodifiableList(copies);
         Intent primary = routes.get(0);
         if (routes.size() > 1) {
            ConstantLookups.getFromEnd(routes, 1);
         }

         boolean launched = false;
         // Stops at the first route that starts; ActivityNotFoundException or SecurityException
         // moves on to the next, and if all fail launched stays false.
         for(Intent route : routes) {
            try {
               settings.startActivity(new Intent(route));
               launched = true;
            } catch (ActivityNotFoundException | SecurityException e) {
               // try the next route
               continue;
            }
            break;
         }

         // The navigation view is told whether a route started so it can show a message when none
         // did.
         navigationStack.showMessageIfFailed(launched);
         return;
      }
      case 5: {
         WorkflowHolder host = this.host;
         SettingsActivity settings = (SettingsActivity)host.context;
         PromptState promptState = new PromptState(settings);
         // The timestamp is written under PromptState.LOCK so it does not interleave with other
         // writers holding the same lock; apply() stores it asynchronously.
         synchronized(PromptState.LOCK) {
            ((SharedPreferences)promptState.secondary).edit().putLong("lastManualRequestAt", System.currentTimeMillis()).apply();
         }

         SettingsActivity current = (SettingsActivity)host.context;
         // Builds the app-market targets from the migration's context, launches them from the
         // current screen, and passes the launch result to showMessageIfFailed.
         current.navigationView.showMessageIfFailed(CameraMediaUtils.buildAppMarketTargets((SettingsActivity)current.migration.context).tryLaunch((SettingsActivity)host.context));
         return;
      }
      case 6:
         this.host.openPro();
         return;
      default: {
         WorkflowHolder host = this.host;
         host.getClass();
         Context context = (SettingsActivity)host.context;
         context.startActivity(new Intent(context, PermissionManagementActivity.class));
         return;
      }
      }
   }
}
