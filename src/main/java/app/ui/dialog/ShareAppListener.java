/*
 * Handles the two buttons of the main screen's dialog that offers to share the app. Share builds a
 * plain-text send intent from string resources and opens the system chooser. It then logs an
 * analytics event. Cancel only logs its own event. Both buttons finish by setting the static
 * CountDownView.enabled flag to true and writing a log line, so either answer leaves that flag
 * true.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import tech.torbevik.cdt.R;
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity;
import tech.torbevik.countview.CountDownView;

public final class ShareAppListener implements DialogInterface.OnClickListener {
    public ShareAppListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: share button, 1: cancel button
    public final int choice;
    /**
     * Must be a MainActivity, because every use casts it to one for strings, the chooser and
     * analytics.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Choice 0 shares and choice 1 cancels; any other value throws NullPointerException from
        // throw null.
        if (this.choice == 0) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // The subject joins two string resources with ": " between them, for example the app
            // title and the main title.
            intent.putExtra("android.intent.extra.SUBJECT",
                    ((MainActivity) this.host).getString(R.string.title_activity_main) + ": "
                    + ((MainActivity) this.host).getString(R.string.main_title));
            intent.putExtra("android.intent.extra.TEXT", ((MainActivity) this.host).getString(R.string.share_app_extra_text));
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Activity activity = (MainActivity) this.host;
            // Wrapping the intent in createChooser asks the user to pick a target app, using the
            // share string as the chooser title.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
            Context context = (MainActivity) this.host;
            // Here the event is logged after the chooser is started; a logging failure is printed
            // and does not undo the share.
            try {
                // Analytics is skipped on Firebase Test Lab devices
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_ShareApp");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is set only after the chooser and logging steps, and it is set the same way
            // in the cancel branch below.
            CountDownView.enabled = true;
            Log.e("CDT", "Update counter = true");
        } else if (this.choice == 1) {
            // Cancel shares nothing; it only logs its event before setting the same flag.
            Context context = (MainActivity) this.host;
            try {
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_ShareApp_Cancelled");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CountDownView.enabled = true;
            Log.e("CDT", "Update counter = true");
        } else {
            throw null;
        }
    }
}
