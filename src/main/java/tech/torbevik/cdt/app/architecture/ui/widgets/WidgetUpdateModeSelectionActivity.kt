/*
 * Lets the user choose how home-screen widgets are refreshed and stores the choice as an int under
 * WIDGET_UPDATE_MODE in the CDT_PREFS preferences: 1 for the silent option and 2 for anything
 * else. On open, the stored value picks which radio button is checked. Pressing OK saves the
 * choice, shows a toast on the app's current activity and asks WidgetUpdateScheduler to update the
 * widgets. If the background option was chosen, a warning must then be acknowledged before the
 * screen closes; otherwise the screen closes at once. Cancel and the Up arrow leave without
 * saving.
 */
package tech.torbevik.cdt.app.architecture.ui.widgets

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.firebase.analytics.FirebaseAnalytics

import app.theme.ThemeActivity
import app.ui.dialog.SafeAlertDialogBuilder
import app.scheduling.WidgetUpdateScheduler

import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application

class WidgetUpdateModeSelectionActivity : ThemeActivity() {

    /**
     * Sending Up through the back dispatcher makes it act like the system back gesture; returning
     * true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_update_selection)

        // The analytics call is wrapped so that any failure there is only printed and never stops
        // the rest of the screen from being set up.
        try {
            // Analytics are skipped on Firebase Test Lab devices
            if ("true" != Settings.System.getString(contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_WidgetUpdateSelection")
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The !! relies on setSupportActionBar having just installed the toolbar, so the layout
        // must contain R.id.toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        val lblMsg04 = findViewById<TextView>(R.id.lblMsg04)
        // Without LinkMovementMethod, links in this label would be drawn but would not respond to
        // taps.
        lblMsg04.movementMethod = LinkMovementMethod.getInstance()
        // The contact line is appended to the text that comes from the layout on every onCreate,
        // so a recreated activity shows it once, not twice.
        findViewById<TextView>(R.id.lblMsg05).text =
            findViewById<TextView>(R.id.lblMsg05).text.toString() + "\n" + "support@app.example"

        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnOK).setOnClickListener {
            val prefs = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Only the silent button maps to 1; the background button, or no selection at all
            // (checkedRadioButtonId is -1), stores 2.
            editor.putInt(
                "WIDGET_UPDATE_MODE",
                if (findViewById<RadioGroup>(R.id.radioWidgetUpdateType).checkedRadioButtonId == findViewById<RadioButton>(
                        R.id.radioWUSilentMode
                    ).id
                ) 1 else 2
            )
            // commit writes synchronously, so the new mode is already on disk when the widgets are
            // updated a few lines below.
            editor.commit()

            // Confirms the change on the current activity while it is still showing
            val activity = Application.currentActivity
            // The toast targets whichever activity Application.currentActivity holds, which may
            // not be this one, and is skipped when that activity is null or finishing.
            if (activity != null && !activity.isFinishing) {
                val toastActivity = Application.currentActivity
                val message = activity.resources.getString(R.string.lbl_changes_done)
                if (toastActivity != null && !toastActivity.isFinishing) {
                    try {
                        toastActivity.runOnUiThread {
                            Toast.makeText(toastActivity, message, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                    }
                }
            }
            // The activity passes true here, while WidgetsUpdateReceiver passes false for its
            // periodic refresh.
            WidgetUpdateScheduler.updateWidgets(this, true)

            // The dialog is not cancelable, so only its OK button can dismiss it, and that button
            // also finishes the activity.
            if (findViewById<RadioGroup>(R.id.radioWidgetUpdateType).checkedRadioButtonId == findViewById<RadioButton>(
                    R.id.radioWUBGSvc
                ).id
            ) {
                SafeAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_warning)
                    .setTitle(getString(R.string.lbl_warning))
                    .setMessage(getString(R.string.lbl_widget_update_selection_msg_part06_notice))
                    .setPositiveButton(
                        getString(R.string.answer_ok),
                        DialogInterface.OnClickListener { dialog, which ->
                            finish()
                            dialog.dismiss()
                        })
                    .create()
                    .show()
            } else {
                finish()
            }
        }

        // The default of 1 means a user who has never saved a choice sees the silent option
        // checked; any stored value other than 1 checks the background option.
        val prefs = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val updateType = prefs.getInt("WIDGET_UPDATE_MODE", 1)
        if (updateType == 1)
            findViewById<RadioGroup>(R.id.radioWidgetUpdateType).check(findViewById<RadioButton>(R.id.radioWUSilentMode).id)
        else
            findViewById<RadioGroup>(R.id.radioWidgetUpdateType).check(findViewById<RadioButton>(R.id.radioWUBGSvc).id)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_basic, menu)
        return true
    }
}
