/*
 * Handles the confirm and cancel buttons of a dialog on the detail screen that asks the user to
 * turn on notifications. Each instance is built for one button, with a choice code and the hosting
 * activity. onClick logs an analytics event named after that button. For confirm, it then opens
 * the system notification settings for this app. The host is stored as Object and cast to
 * DetailActivity at each use, so any other host type fails with ClassCastException when the button
 * is clicked.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import tech.torbevik.cdt.app.architecture.ui.DetailActivity;

public final class NotificationSettingsDetailListener implements DialogInterface.OnClickListener {
    public NotificationSettingsDetailListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: confirm button, 1: cancel button
    public final int choice;
    /**
     * Must be a DetailActivity; it is the Context for the settings lookup, for analytics and for
     * startActivity.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Choice 0 logs and then opens settings, while choice 1 only logs; any other value reaches
        // throw null, which throws NullPointerException.
        if (this.choice == 0) {
            Context context = (DetailActivity) this.host;
            // A failure while reading the setting or logging is printed and swallowed, so the
            // settings screen below still opens.
            try {
                // Analytics is skipped on Firebase Test Lab devices
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_TurnOnNotifications_OK");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DetailActivity detailActivity = (DetailActivity) this.host;
            // From API 26 (O) the per-app notification screen exists and takes the package name as
            // an extra; the return stops the fallback from opening a second screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", detailActivity.getPackageName());
                detailActivity.startActivity(intent);
                return;
            }
            // Older releases get the app details screen instead, addressed by a URI of the form
            // package: plus this app's package name.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + detailActivity.getPackageName()));
            detailActivity.startActivity(intent);
        } else if (this.choice == 1) {
            // Cancel only records the event and starts no screen.
            Context context = (DetailActivity) this.host;
            try {
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_TurnOnNotifications_Cancelled");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw null;
        }
    }
}
