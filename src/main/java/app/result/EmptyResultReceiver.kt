package app.result

import android.os.ResultReceiver

/**
 * Result receiver created without a handler.
 */
class EmptyResultReceiver protected constructor() : ResultReceiver(null)
