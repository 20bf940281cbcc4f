/*
 * Reads four stored widget flags and queues one unit of background work for each enabled widget
 * type. Each unit is tagged with an action string that the worker maps back to a widget class. The
 * worker then either broadcasts an update to the placed instances of that class or, if none are
 * placed, turns the flag off. Every enqueue uses job ID 1234, so JobIntentService handles the
 * items one after another in a single queue. An optional result receiver taken from the intent is
 * kept in a field and answered after a one-second pause.
 */
package tech.torbevik.cdt.app.services

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log

import app.prefs.PrefsManager
import app.prefs.PrefsManager.PrefKey

import androidx.core.app.JobIntentService

import java.util.ArrayList


import tech.torbevik.cdt.app.architecture.ui.widgets.Widget01
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget02
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget03
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget04

class WidgetUpdateJobIntentService : JobIntentService() {

    companion object {

        private const val TAG = "WidUpdJobIntentSvc"

        // 설정에 따라 작업 등록
        fun enqueueEnabledWidgets(context: Context): Boolean {
            val prefsManager = PrefsManager()

            // Widget 1
            val widget1Enabled = prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_1_ENABLED, false)
            // Any enabled widget sets this. For example, with only widget 3 enabled, one item is
            // queued and the method returns true.
            var isEnable = false
            if (widget1Enabled) {
                val intent = Intent(context, WidgetUpdateJobIntentService::class.java)
                intent.action = "action.NOTIFICATION_WIDGET_UPDATE"
                // All four blocks reuse job ID 1234. JobIntentService expects one ID per service
                // class, so the items are added to the same job's work queue.
                JobIntentService.enqueueWork(context, WidgetUpdateJobIntentService::class.java, 1234, intent)
                Log.d(TAG, "WidgetUpdateJobIntentService (WIDGET 1) work enqueued.")
                isEnable = true
            }

            // Widget 2
            val widget2Enabled = prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_2_ENABLED, false)
            if (widget2Enabled) {
                val intent = Intent(context, WidgetUpdateJobIntentService::class.java)
                intent.action = "action.NOTIFICATION_WIDGET_2_UPDATE"
                JobIntentService.enqueueWork(context, WidgetUpdateJobIntentService::class.java, 1234, intent)
                Log.d(TAG, "WidgetUpdateJobIntentService (WIDGET 2) work enqueued.")
                isEnable = true
            }

            // Widget 3
            val widget3Enabled = prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_3_ENABLED, false)
            if (widget3Enabled) {
                val intent = Intent(context, WidgetUpdateJobIntentService::class.java)
                intent.action = "action.NOTIFICATION_WIDGET_3_UPDATE"
                JobIntentService.enqueueWork(context, WidgetUpdateJobIntentService::class.java, 1234, intent)
                Log.d(TAG, "WidgetUpdateJobIntentService (WIDGET 3) work enqueued.")
                isEnable = true
            }

            // Widget 4
            val widget4Enabled = prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_4_ENABLED, false)
            if (widget4Enabled) {
                val intent = Intent(context, WidgetUpdateJobIntentService::class.java)
                intent.action = "action.NOTIFICATION_WIDGET_4_UPDATE"
                JobIntentService.enqueueWork(context, WidgetUpdateJobIntentService::class.java, 1234, intent)
                Log.d(TAG, "WidgetUpdateJobIntentService (WIDGET 4) work enqueued.")
                isEnable = true
            }
            return isEnable
        }
    }

    /**
     * Kept across work items and never cleared. Once a "receiver" extra has been seen, later items
     * without one still answer that earlier receiver.
     */
    private var resultReceiver: ResultReceiver? = null

    // Widget 업데이트 실행
    override fun onHandleWork(intent: Intent) {
        Log.d(TAG, "WidgetUpdateJobIntentService handling work.")

        try {
            Log.e(TAG, "################################### onHandleWork() called with: intent = [$intent]")
            // 인텐트의 액션이 널이 아니면 처리
            if (intent.action != null) {
                // Actions other than these four are ignored without a log entry. Any exception
                // from an update is caught below and only logged.
                when (intent.action) {
                    "action.NOTIFICATION_WIDGET_UPDATE" -> updateWidget(intent, Widget01::class.java, PrefKey.WIDGET_1_ENABLED, "WIDGET 1")
                    "action.NOTIFICATION_WIDGET_2_UPDATE" -> updateWidget(intent, Widget02::class.java, PrefKey.WIDGET_2_ENABLED, "WIDGET 2")
                    "action.NOTIFICATION_WIDGET_3_UPDATE" -> updateWidget(intent, Widget03::class.java, PrefKey.WIDGET_3_ENABLED, "WIDGET 3")
                    "action.NOTIFICATION_WIDGET_4_UPDATE" -> updateWidget(intent, Widget04::class.java, PrefKey.WIDGET_4_ENABLED, "WIDGET 4")
                }
            }

        } catch (ex: Exception) {
            Log.e(TAG, "Error generating notification", ex)
        }
    }

    // 위젯 업데이트
    private fun updateWidget(intent: Intent, widgetClass: Class<*>, prefKey: PrefKey, widgetLabel: String) {
        // The receiver is replaced only when the intent carries one under the key "receiver".
        if (intent.hasExtra("receiver")) {
            resultReceiver = intent.getParcelableExtra("receiver")
        }

        val i = Intent(this, widgetClass)
        i.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        // Returns the IDs of every placed instance of this provider; an empty array means none is
        // on screen.
        val ids = AppWidgetManager.getInstance(this).getAppWidgetIds(ComponentName(this, widgetClass))

        if (ids.isNotEmpty()) {
            Log.d(TAG, "WidgetUpdateJobIntentService sending broadcast for widget update ($widgetLabel).")
            // The IDs are copied into an ArrayList because putIntegerArrayListExtra takes that
            // type. For example, ids [7, 12] become the list [7, 12] under "appWidgetIds".
            val idList = ArrayList<Int>()
            ids.toCollection(idList)
            i.putIntegerArrayListExtra("appWidgetIds", idList)
            // The broadcast names the widget class explicitly and carries the standard
            // widget-update action.
            sendBroadcast(i)
        } else {
            Log.d(TAG, "WidgetUpdateJobIntentService no widget for updating ($widgetLabel). Cancelling reminder and setting $prefKey to false.")
            // No instance is placed, so the flag is set to false. The next enqueueEnabledWidgets
            // call then skips this type, provided it reads the same preferences.
            val key = prefKey.key
            val sharedPreferences = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean(key, false)
            // commit writes synchronously on the worker thread before the reply step runs.
            editor.commit()
        }

        if (resultReceiver != null) {
            try {
                // Waits one second on the worker thread before replying. An interrupt skips the
                // reply and only prints the stack trace.
                Thread.sleep(1000)
                val bundle = Bundle()
                bundle.putString("data", "Showing From WidgetUpdateJobIntentService")
                // Replies with result code 123 and a fixed text under "data".
                resultReceiver?.send(123, bundle)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
