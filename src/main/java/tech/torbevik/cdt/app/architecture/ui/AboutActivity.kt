/*
 * Shows the about screen: it sets up the toolbar with an up button, logs an analytics view event,
 * fills in the app version and turns taps on the logo into a spinning animation and a dialog.
 * onResume picks the logo drawable. Inside a fixed date window it uses a seasonal image, otherwise
 * a launcher icon that depends on the flavor. It shows the upgrade button only in the free flavor.
 * The tap counter is the only state kept between callbacks.
 */
package tech.torbevik.cdt.app.architecture.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import androidx.appcompat.content.res.AppCompatResources
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_about.*
import app.ui.event.edit.DismissDialogListener
import app.theme.ThemeActivity
import app.config.AppFlavor
import app.ui.dialog.SafeAlertDialogBuilder
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity

class AboutActivity : ThemeActivity() {

    /**
     * Starts at 1 so that the third tap, not the fourth, starts the rotation.
     */
    private var easterEggTaps = 1

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_basic, menu)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val preferences : SharedPreferences = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // The stored name is sent below as the search term of the view event.
        val prefUsername = preferences.getString("USER_NAME", "Unknown")!!


        try {
            val testLabSetting : String? = Settings.System.getString(contentResolver, "firebase.test.lab")
            // Analytics is skipped when the system setting "firebase.test.lab" reads "true". Any
            // exception from the lookup or the logging is printed, and the screen still opens.
            if ("true" != testLabSetting) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.TERM, "$prefUsername")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_About")
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        imgLogo.setOnClickListener {
            // Tap cycle traced: the first tap moves 1 to 2 and the second moves 2 to 3. The third
            // tap sees 3, resets to 0, starts an endless spin and logs the event. The next tap
            // sees 0, shows the dialog, stops the spin and moves to 1, so two more plain taps
            // bring the next spin.
            if (easterEggTaps >= 3) {
                easterEggTaps = 0
                val rotate = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotate)
                // Without INFINITE the rotation would run once; the other two branches call
                // clearAnimation to stop it.
                rotate.setRepeatCount(Animation.INFINITE)
                imgLogo.startAnimation(rotate)

                // Log
                try {
                    val testLabSetting : String? = Settings.System.getString(contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ACTION_EasterEggActivated_AboutScreen")
                        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (easterEggTaps == 0) {
                SafeAlertDialogBuilder(this)
                        .setTitle(getString(R.string.dialog_title_easter_egg))
                        .setMessage(getString(R.string.dialog_msg_easter_egg))
                        .setPositiveButton(getString(R.string.answer_ok), DismissDialogListener)
                        .create().show()

                easterEggTaps++
                imgLogo.clearAnimation()
            } else {
                easterEggTaps++
                imgLogo.clearAnimation()
            }
        }

            // If the package lookup fails, the version label is left empty rather than showing a
            // bare prefix.
            try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            // The label string resource serves as a format pattern into which the version name is
            // filled.
            txtVersion.text = String.format(getString(R.string.lbl_version_prefix), version)

        } catch (e: Exception) {
            txtVersion.text = ""
        }
    }

    override fun onResume() {
        super.onResume()

        // Set to false once the seasonal logo is applied, so the flavor branches below do not
        // overwrite it.
        var shouldUpdateIcon = true

        // Christmas
        val today = Date()
        val formatter = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Both bounds are exclusive, and each is parsed with the day/month/year pattern set just
        // above.
        if(today.after(formatter.parse("01/12/2019")) && today.before(formatter.parse("30/12/2019"))){
            imgLogo.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.logo_192_white_christmas))
            shouldUpdateIcon = false
        }

        // Pro builds hide the upgrade button. The free branch shows it and opens the purchase
        // screen with the extra "Origin" set to "About".
        if(AppFlavor.isPro){
            // Pro Version
            if(shouldUpdateIcon){ imgLogo.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.ic_launcher_white_pro)) }
            btnGetPROVersion.visibility = Button.GONE
        }
        else {
            // Free version
            if(shouldUpdateIcon){ imgLogo.setImageDrawable(AppCompatResources.getDrawable(this, R.mipmap.ic_launcher_white)) }
            btnGetPROVersion.visibility = Button.VISIBLE
            btnGetPROVersion.setOnClickListener {
                val intent = Intent(this, PurchaseActivity::class.java)
                intent.putExtra("Origin", "About")
                startActivity(intent)
            }
        }
    }
}
