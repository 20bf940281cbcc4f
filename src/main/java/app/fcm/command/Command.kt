package app.fcm.command

import android.content.Context

// Base command in command pattern
interface Command {
    /**
     * Runs the command's action; implementations read their data when constructed.
     */
    fun execute(ctx: Context)
}
