/*
 * Stand-in for the maker's counter view library, which no registry here serves: a text view that
 * shows the time left and ticks down each second after start(ms), until stop().
 */
package tech.torbevik.countview

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.TextView
import java.util.Locale

class CountDownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    private var endAt = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (enabled) show(endAt - SystemClock.elapsedRealtime())
            if (endAt > SystemClock.elapsedRealtime()) postDelayed(this, 1000)
        }
    }

    /** Counts down the given milliseconds from now. */
    fun start(millis: Long) {
        removeCallbacks(tick)
        endAt = SystemClock.elapsedRealtime() + millis
        running = true
        show(millis)
        postDelayed(tick, 1000)
    }

    fun stop() {
        running = false
        removeCallbacks(tick)
    }

    private fun show(millis: Long) {
        val seconds = maxOf(0L, millis / 1000)
        text = String.format(Locale.getDefault(), "%dd %02d:%02d:%02d",
            seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60)
    }

    companion object {
        /** While false, every counter keeps its time but stops updating what it shows. */
        @JvmField
        var enabled = true
    }
}
