/*
 * Handles the confirm and cancel buttons of the main screen's dialog that asks the user to turn on
 * notifications. An instance is built per button with a choice code and the host, which is cast to
 * MainActivity at each use. Both buttons log an analytics event named after the button. Confirm
 * then sends the user to this app's notification settings, picking the screen by platform version.
 * A host that is not a MainActivity fails with ClassCastException on click.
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

import tech.torbevik.cdt.app.architecture.ui.main.MainActivity;

public final class NotificationSettingsMainListener implements DialogInterface.OnClickListener {
    public NotificationSettingsMainListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: confirm button, 1: cancel button
    public final int choice;
    /**
     * Expected to be a MainActivity; it serves as the Context for analytics and as the activity
     * that starts the settings screen.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only 0 and 1 are handled; the default branch throws NullPointerException through throw
        // null.
        switch (this.choice) {
            case 0:
                Context context = (MainActivity) this.host;
                // Analytics errors are printed and swallowed, so the settings screen still opens
                // even if logging fails.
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
                MainActivity mainActivity = (MainActivity) this.host;
                // API 26 (O) and later can open the notification settings page directly for a
                // package given as an extra; the return keeps the older-release path from also
                // running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                    mainActivity.startActivity(intent);
                    return;
                }
                // Below O the nearest screen is the app details page, selected by a package: URI
                // built from this app's package name.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                mainActivity.startActivity(intent);
                return;
            case 1:
                // Reuses the context variable declared in case 0, because both cases share the
                // scope of the switch block.
                context = (MainActivity) this.host;
                try {
                    if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_name", "ACTION_TurnOnNotifications_Cancelled");
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cancel records its event and opens nothing.
                return;
            default:
                throw null;
        }
    }
}
