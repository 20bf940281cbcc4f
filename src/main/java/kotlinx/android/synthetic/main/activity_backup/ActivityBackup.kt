/*
 * The view properties that the Kotlin Android Extensions plugin generates for activity_backup.xml; this
 * build has no such plugin.
 */
package kotlinx.android.synthetic.main.activity_backup

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import tech.torbevik.cdt.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.btnBackup: Button
    get() = findViewById(R.id.btnBackup)

val Activity.btnRestore: Button
    get() = findViewById(R.id.btnRestore)

val Activity.progressBar: ProgressBar
    get() = findViewById(R.id.progressBar)
