/*
 * Handles the confirm and cancel buttons of the dialog on the detail screen that says a PRO pack
 * is needed. Both buttons log an analytics event named after the button, then dismiss the dialog.
 * Confirm also opens the purchase screen with "Main" as its origin. Cancel leaves the detail
 * screen open. The host is cast to DetailActivity wherever it is used.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import tech.torbevik.cdt.app.architecture.ui.DetailActivity;
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity;

public final class ProPackDetailListener implements DialogInterface.OnClickListener {
    public ProPackDetailListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: confirm button, 1: cancel button
    public final int choice;
    /**
     * Must be a DetailActivity, or the casts in onClick throw ClassCastException.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only choices 0 and 1 are handled; any other value throws NullPointerException through
        // throw null.
        if (this.choice == 0) {
            Context context = (DetailActivity) this.host;
            // Errors from the settings lookup or logging are printed and swallowed, so the
            // purchase flow below still runs.
            try {
                // Analytics is skipped on Firebase Test Lab devices
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_PROPackNeeded_OK");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogInterface.dismiss();
            Intent intent = new Intent((DetailActivity) this.host, PurchaseActivity.class);
            // Sends the same "Main" origin as the main and start screen listeners, so the purchase
            // screen cannot tell this source from those two.
            intent.putExtra("Origin", "Main");
            ((DetailActivity) this.host).startActivity(intent);
        } else if (this.choice == 1) {
            Context context = (DetailActivity) this.host;
            try {
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_PROPackNeeded_Cancelled");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancel only dismisses; unlike the backup and widget listeners, the host activity is
            // not finished.
            dialogInterface.dismiss();
        } else {
            throw null;
        }
    }
}
