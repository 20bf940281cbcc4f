package tech.torbevik.cdt.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import tech.torbevik.cdt.R

/**
 * The view binding of activity_settings.xml that Android's build would generate; this build has
 * none.
 */
class ActivitySettingsBinding private constructor(val root: View) {

    val toolbar: Toolbar = root.findViewById(R.id.toolbar)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
