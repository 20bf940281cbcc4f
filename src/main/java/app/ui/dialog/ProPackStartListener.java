/*
 * Handles the confirm and cancel buttons of the start screen's dialog that says a PRO pack is
 * needed. Each button logs an analytics event named after itself and then dismisses the dialog.
 * Confirm goes on to the purchase screen, while cancel stays on the start screen. The host is cast
 * to StartActivity at each use.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import tech.torbevik.cdt.app.architecture.ui.StartActivity;
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity;

public final class ProPackStartListener implements DialogInterface.OnClickListener {
    public ProPackStartListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: confirm button, 1: cancel button
    public final int choice;
    /**
     * Must be a StartActivity; any other type fails the casts in onClick with ClassCastException.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Choice 0 leads to purchase and choice 1 only closes the dialog; any other value throws
        // NullPointerException via throw null.
        if (this.choice == 0) {
            Context context = (StartActivity) this.host;
            // Logging errors are caught and printed so that they never block the dismiss and
            // purchase steps.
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
            Intent intent = new Intent((StartActivity) this.host, PurchaseActivity.class);
            // Origin is "Main" here as well, the same value sent from the main and detail screens,
            // so the purchase screen sees these entry points alike.
            intent.putExtra("Origin", "Main");
            ((StartActivity) this.host).startActivity(intent);
        } else if (this.choice == 1) {
            Context context = (StartActivity) this.host;
            try {
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_PROPackNeeded_Cancelled");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancel only dismisses; the start activity keeps running.
            dialogInterface.dismiss();
        } else {
            throw null;
        }
    }
}
