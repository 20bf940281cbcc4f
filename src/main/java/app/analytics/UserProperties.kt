/*
 * Attaches Crashlytics custom keys describing the user, the first launch, the install date and the
 * build flavor to crash reports. Both methods return early on devices that report Firebase Test
 * Lab. Both catch exceptions and only print them, so a failure leaves the later keys unset.
 * recordFirstLaunchDates stores the first launch timestamp in shared preferences on its first run
 * and reuses it afterwards.
 */
package app.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import app.config.AppFlavor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import com.google.firebase.crashlytics.FirebaseCrashlytics

object UserProperties {

    // ----------------------------------------------------------------------------------------------------
    // === User Identity ===
    // ----------------------------------------------------------------------------------------------------

    @JvmStatic
    fun setUserIdentity(context: Context, userId: String, userName: String) {
        val isTestLab = Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true"
        if (isTestLab) return

        try {
            FirebaseCrashlytics.getInstance().setCustomKey("USER_ID", userId)
            FirebaseCrashlytics.getInstance().setCustomKey("USER_NAME", userName)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // === First Launch ===
    // ----------------------------------------------------------------------------------------------------

    @JvmStatic
    @SuppressLint("SimpleDateFormat")
    fun recordFirstLaunchDates(context: Context) {
        val isTestLab = Settings.System.getString(context.contentResolver, "firebase.test.lab") == "true"
        if (isTestLab) return

        try {
            // Uses millisecond precision and is built on each call, so this instance is not shared
            // between threads.
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

            // Data do 1° acesso, gravada na primeira execução
            var firstLaunchDate: String? = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                .getString("FIRST_LOGIN_DATE", null)
            // A missing or empty stored value counts as the first launch; the timestamp is saved
            // with a synchronous commit and kept for all later calls.
            if (firstLaunchDate.isNullOrEmpty()) {
                val calendar = Calendar.getInstance()
                firstLaunchDate = dateTimeFormat.format(calendar.time)

                val editor = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit()
                editor.putString("FIRST_LOGIN_DATE", firstLaunchDate)
                editor.commit()
            }
            // Non-null here, since the branch above fills it whenever the stored value was null or
            // empty.
            FirebaseCrashlytics.getInstance().setCustomKey("FIRST_LOGIN_DATE", firstLaunchDate!!)

            // Data de instalação 1° vez do aplicativo
            val firstInstallTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            // If the package lookup on the line above fails, control jumps to the catch, skipping
            // this key and the flavor keys.
            val installDate = dateTimeFormat.format(Date(firstInstallTime))
            if (installDate.isNotEmpty()) {
                FirebaseCrashlytics.getInstance().setCustomKey("INSTALLATION_DATE", installDate)
            }

            // Exibe qual flavor está sendo executado
            FirebaseCrashlytics.getInstance().setCustomKey("PRO", AppFlavor.isPro.toString())
            FirebaseCrashlytics.getInstance().setCustomKey("PRO_FLAVOR", false.toString())

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
