/*
 * Handles the two buttons of the dialog shown on the backup and restore screen when a PRO pack is
 * required. Each button first logs an analytics event, then dismisses the dialog. Confirm opens
 * the purchase screen, tagged with where the user came from. Cancel closes the backup screen
 * unless the app flavor is already PRO. The host is cast to BackupRestoreActivity at each use.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.config.AppFlavor;
import tech.torbevik.cdt.app.architecture.ui.BackupRestoreActivity;
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity;

public final class ProPackBackupRestoreListener implements DialogInterface.OnClickListener {
    public ProPackBackupRestoreListener(int choice, Object host) {
        this.choice = choice;
        this.host = host;
    }

    // 0: confirm button, 1: cancel button
    public final int choice;
    /**
     * Must be a BackupRestoreActivity; it is used as the Context and is the activity that starts
     * the purchase screen or is finished.
     */
    public final Object host;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Choice 0 leads to purchase and choice 1 to leaving; any other value throws
        // NullPointerException via throw null.
        if (this.choice == 0) {
            Context context = (BackupRestoreActivity) this.host;
            // Logging failures are printed and swallowed so the purchase screen still opens.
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
            Intent intent = new Intent((BackupRestoreActivity) this.host, PurchaseActivity.class);
            // The Origin extra tells the purchase screen the request came from backup and restore,
            // unlike the "Main" value the other PRO-pack listeners send.
            intent.putExtra("Origin", "Backup/Restore");
            ((BackupRestoreActivity) this.host).startActivity(intent);
        } else if (this.choice == 1) {
            Context context = (BackupRestoreActivity) this.host;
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
            // Without PRO the backup screen is finished on cancel; a PRO flavor keeps the user on
            // it.
            if (!AppFlavor.isPro) {
                ((BackupRestoreActivity) this.host).finish();
            }
        } else {
            throw null;
        }
    }
}
