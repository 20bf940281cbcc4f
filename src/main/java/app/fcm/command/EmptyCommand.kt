/*
 * Does nothing on execute; construction throws JSONException when "message" is missing.
 */
package app.fcm.command

import android.content.Context
import org.json.JSONObject

class EmptyCommand(data: JSONObject) : Command {

    init {
        data.getString("message")
    }

    override fun execute(ctx: Context) {
    }
}
