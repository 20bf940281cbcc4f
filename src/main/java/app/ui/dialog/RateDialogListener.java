/*
 * Handles the two buttons of the rating prompt on the detail screen and records the user's answer
 * in shared preferences. "Rate now" logs an event, marks the app as rated, and opens the app's
 * store listing. "Rate later" logs an event and stores the time of the answer. Both branches use
 * the preferences file named at the top of onClick and then dismiss the dialog. The host is cast
 * to DetailActivity at each use.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tech.torbevik.cdt.app.architecture.ui.DetailActivity;

public final class RateDialogListener implements DialogInterface.OnClickListener {
    public RateDialogListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: rate now, 1: rate later
    public final int choice;
    /**
     * Must be a DetailActivity; it supplies the Context for preferences and analytics and starts
     * the store page.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both branches read and write this one private preferences file, so the keys below must
        // match whatever code decides when to show the prompt again.
        String prefsName = "CDT_PREFS";
        // Only 0 (rate now) and 1 (rate later) are handled; other values throw
        // NullPointerException through throw null.
        if (this.choice == 0) {
            Context context = (DetailActivity) this.host;
            // Logging errors are printed and swallowed, so the preference write below still
            // happens.
            try {
                // Analytics is skipped on Firebase Test Lab devices
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_RATE_OK");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Context prefsContext = (DetailActivity) this.host;
            SharedPreferences sharedPreferences = prefsContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("APP_WAS_RATED", true);
            // commit writes synchronously before the store page opens; the flag is saved even if
            // the user leaves the store without rating.
            edit.commit();
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.countdown"));
            // Restricting the intent to this package means only that store app can handle the view
            // intent, not a browser.
            intent.setPackage("com.android.vending");
            ((DetailActivity) this.host).startActivity(intent);
            dialogInterface.dismiss();
        } else if (this.choice == 1) {
            Context context = (DetailActivity) this.host;
            try {
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_RATE_Later");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The stored text has 23 characters, in the form year-month-day
            // hour:minute:second.millis, so anything that reads it back must parse with the same
            // pattern.
            String formatDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
            Context prefsContext = (DetailActivity) this.host;
            SharedPreferences sharedPreferences = prefsContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("LAST_RATE_DIALOG_NOTIFICATION_DATE", formatDateTime);
            // Like the rate-now branch, this uses a synchronous commit, so the timestamp is stored
            // before the dialog is dismissed.
            edit.commit();
            dialogInterface.dismiss();
        } else {
            throw null;
        }
    }
}
