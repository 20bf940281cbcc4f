/*
 * Wraps one SharedPreferences file named CDT_PREFS, opened in private mode, with typed getters and
 * setters keyed either by a raw string or by a PrefKey. Every method reopens the file through the
 * Context instead of keeping it, so an instance holds no state and can be created freely. PrefKey
 * supplies the stored key through toString, which returns its key string, not the enum name.
 * Writes use commit, so they run synchronously and return whether the data was written.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * PREFERENCES MANAGER
 */

class PrefsManager {
    /**
     * The default comes back only when the key is absent; a value stored under the key with
     * another type makes SharedPreferences throw ClassCastException.
     */
    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        return prefs.getInt(key, defaultValue)
    }

    /**
     * Passes the key string on, so this reads the same entry as getInt called with that raw
     * string.
     */
    fun getIntForKey(context: Context, objPrefsKey: PrefKey, defaultValue: Int): Int {
        return getInt(context, objPrefsKey.toString(), defaultValue)
    }

    /**
     * Returns null when the key was never written; subscribeTopics reads null as no earlier
     * subscription to drop.
     */
    fun getStringForKey(context: Context, objPrefsKey: PrefKey): String? {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        return prefs.getString(objPrefsKey.toString(), null)
    }

    /**
     * defValue is returned only when the key is absent, so a stored empty string still wins over
     * it.
     */
    fun getStringForKeyOrDefault(context: Context, objPrefsKey: PrefKey, defValue: String): String? {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        return prefs.getString(objPrefsKey.toString(), defValue)
    }

    fun getBooleanForKey(context: Context, objPrefsKey: PrefKey, defaultValue: Boolean): Boolean {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        return prefs.getBoolean(objPrefsKey.toString(), defaultValue)
    }

    fun putInt(context: Context, key: String, value: Int): Boolean {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(key, value)
        return editor.commit()
    }

    fun putIntForKey(context: Context, objPrefsKey: PrefKey, value: Int): Boolean {
        return putInt(context, objPrefsKey.toString(), value)
    }

    /**
     * Writes to the same file the getters read, so getStringForKey sees the new value once this
     * returns.
     */
    fun putStringForKey(context: Context, objPrefsKey: PrefKey, value: String): Boolean {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(objPrefsKey.toString(), value)
        return editor.commit()
    }

    fun putBooleanForKey(context: Context, objPrefsKey: PrefKey, value: Boolean): Boolean {
        val key = objPrefsKey.toString()
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(key, value)
        return editor.commit()
    }

    /**
     * PREFERENCES Enum
     */
    enum class PrefKey private constructor(val key: String) {
        LAST_APP_START_DATE("LAST_APP_START_DATE"),

        LAST_NEW_VERSION_NOTIFICATION_DATE("LAST_NEW_VERSION_NOTIFICATION_DATE"),

        LAST_RATE_SATISFACTION_VOTE("LAST_RATE_SATISFACTION_VOTE"),

        LAST_RATE_DIALOG_NOTIFICATION_DATE("LAST_RATE_DIALOG_NOTIFICATION_DATE"),
        APP_WAS_RATED("APP_WAS_RATED"),

        APP_CURRENT_THEME("APP_CURRENT_THEME"),
        LAST_PROGRESS_NOTIFICATION("LAST_PROGRESS_NOTIFICATION"),
        APP_LANGUAGE("APP_LANGUAGE"),

        USER_LOCATION("USER_LOCATION"),
        /**
         * Holds the location topic last subscribed; subscribeTopics compares it with USER_LOCATION
         * to drop the old LOC_ topic.
         */
        USER_PREV_LOCATION("USER_PREV_LOCATION"),
        APP_TYPE("APP_TYPE"),
        WIDGET_UPDATE_MODE("WIDGET_UPDATE_MODE"),

        // LAST TIME WHEN PRO DIALOG WAS SHOWN
        LAST_PRO_DIALOG_SHOWN("LAST_PRO_DIALOG_SHOWN"),

        FIRST_LOAD("FIRST_LOAD"),
        WELCOME_DIALOG_SHOWN("WELCOME_DIALOG_SHOWN"),

        PRO_APP_FLAVOR_LICENSE_OK("PRO_APP_FLAVOR_LICENSE_OK"),
        SENT_TOKEN_FCM_TO_SERVER("SENT_TOKEN_FCM_TO_SERVER"),
        /**
         * Its key string also serves as the broadcast action that FcmTokenManager.register filters
         * on for RegistrationReceiver.
         */
        REGISTRATION_COMPLETE("REGISTRATION_COMPLETE"),
        /**
         * The stored key differs from the constant name, so this value sits under
         * ASK_4_NOTIFICATION_ON_DATE and a raw-string read must use that text.
         */
        LAST_ASK_4_NOTIFICATION_ON_DATE("ASK_4_NOTIFICATION_ON_DATE"),
        RESEARCH_NOTIFICATIONS_OFF_DONE("RESEARCH_NOTIFICATIONS_OFF_DONE"),
        FIRST_LOGIN("FIRST_LOGIN"),
        FIRST_LOGIN_DATE("FIRST_LOGIN_DATE"),
        PRO_PACK_BOUGHT("PRO_PACK_BOUGHT"),
        // Data for widgets
        CURRENT_EVENT_WIDGET_01("CURRENT_EVENT_WIDGET_01"),
        CURRENT_EVENT_WIDGET_02("CURRENT_EVENT_WIDGET_02"),
        CURRENT_EVENT_ID_WIDGET_01("CURRENT_EVENT_ID_WIDGET_01"),
        CURRENT_EVENT_ID_WIDGET_02("CURRENT_EVENT_ID_WIDGET_02"),
        // Enable / Disable widgets 1 to 4
        WIDGET_1_ENABLED("WIDGET_1_ENABLED"),
        WIDGET_2_ENABLED("WIDGET_2_ENABLED"),
        WIDGET_3_ENABLED("WIDGET_3_ENABLED"),
        WIDGET_4_ENABLED("WIDGET_4_ENABLED"),
        // User name
        USER_NAME("USER_NAME"),
        USER_NAME_SIMPLE("USER_NAME_SIMPLE");


        /**
         * Every keyed method stores under this string, so renaming a constant keeps stored data
         * while changing its key string leaves old values unreachable.
         */
        override fun toString(): String {
            return key
        }
    }
}
