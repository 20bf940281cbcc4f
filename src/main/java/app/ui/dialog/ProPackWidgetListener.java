/*
 * Handles the two buttons of the dialog shown during widget event selection when a PRO pack is
 * needed. Each button logs an analytics event for itself. Confirm opens the purchase screen and
 * then closes both the dialog and the selection screen. Cancel closes the dialog, and also the
 * selection screen unless the flavor is already PRO. The host is cast to
 * WidgetEventSelectionActivity at every use.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.config.AppFlavor;
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity;
import tech.torbevik.cdt.app.architecture.ui.widgets.WidgetEventSelectionActivity;

public final class ProPackWidgetListener implements DialogInterface.OnClickListener {
    public ProPackWidgetListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: confirm button, 1: cancel button
    public final int choice;
    /**
     * Must be a WidgetEventSelectionActivity; it provides the Context and is the activity that
     * starts the purchase screen and may be finished.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Choices 0 and 1 are the only handled values; anything else throws NullPointerException
        // through throw null.
        if (this.choice == 0) {
            Context context = (WidgetEventSelectionActivity) this.host;
            // Analytics failures are printed and swallowed so the purchase step still runs.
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
            // The purchase screen is started before the selection activity finishes, so the
            // purchase screen is launched from a live activity.
            Intent intent = new Intent((WidgetEventSelectionActivity) this.host, PurchaseActivity.class);
            intent.putExtra("Origin", "PRO Widget event selection");
            ((WidgetEventSelectionActivity) this.host).startActivity(intent);
            // After confirm the selection activity is always finished, so the user does not come
            // back to an unfinished widget selection.
            dialogInterface.dismiss();
            ((WidgetEventSelectionActivity) this.host).finish();
        } else if (this.choice == 1) {
            Context context = (WidgetEventSelectionActivity) this.host;
            try {
                if (!"true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"))) {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_name", "ACTION_PROPackNeeded_Cancelled");
                    FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialogInterface.dismiss();
            // A PRO flavor keeps the selection screen open after cancel; otherwise it is closed.
            if (!AppFlavor.isPro) {
                ((WidgetEventSelectionActivity) this.host).finish();
            }
        } else {
            throw null;
        }
    }
}
