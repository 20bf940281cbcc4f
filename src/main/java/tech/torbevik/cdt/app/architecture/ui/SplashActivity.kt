package tech.torbevik.cdt.app.architecture.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.theme.ThemeActivity
import app.ui.event.edit.LicenseDialogRunnable
import app.ui.event.edit.SplashStartRunnable
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.StrictPolicy
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity

/**
 * The launcher: checks the licence, then opens the main screen, or the new-event screen when there
 * is no event yet. A refused licence shows the unlicensed dialog instead.
 */
class SplashActivity : ThemeActivity() {

    /** False once the splash is gone, so a late licence answer opens nothing. */
    var isSplashActive = false

    var licenseChecker: LicenseChecker? = null

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        isSplashActive = true
        // The store's public key is not part of this source.
        licenseChecker = LicenseChecker(this, StrictPolicy(), "")
        startLicenseCheck()
    }

    fun startLicenseCheck() {
        licenseChecker?.checkAccess(LicenseCallback())
    }

    override fun onDestroy() {
        isSplashActive = false
        licenseChecker?.onDestroy()
        super.onDestroy()
    }

    private inner class LicenseCallback : LicenseCheckerCallback {
        override fun allow(reason: Int) {
            handler.post(SplashStartRunnable(this@SplashActivity))
        }

        override fun dontAllow(reason: Int) {
            if (!isFinishing) handler.post(LicenseDialogRunnable(this@SplashActivity, reason == Policy.RETRY))
        }

        override fun applicationError(errorCode: Int) {
            dontAllow(Policy.NOT_LICENSED)
        }
    }

    companion object {
        @JvmStatic
        fun startMainActivity(activity: Activity) {
            val noEvent = AppDatabase.getInstance(activity)!!.settingsDao().getFirst() == null
            val intent = if (noEvent) {
                Intent(activity, StartActivity::class.java).putExtra("FromSplash", true)
            } else {
                Intent(activity, MainActivity::class.java)
            }
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
