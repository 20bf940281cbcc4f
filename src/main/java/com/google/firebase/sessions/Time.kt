/*
 * Holds a millisecond timestamp, derives microsecond and whole-second values from it, and
 * subtracts two instances into a Duration.
 */
package com.google.firebase.sessions

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.serialization.Serializable

@Serializable
internal data class Time(
    val ms: Long,
) {
    val us: Long = ms * 1000
    val seconds: Long = ms / 1000

    operator fun minus(time: Time): Duration = (ms - time.ms).milliseconds
}
