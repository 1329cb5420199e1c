/*
 * Converts fractional epoch seconds to Instants: floor turns -0.5 into second -1 plus 500,000,000
 * ns. A null end gives an open window.
 */
package link.gaudiya.sandhya.core

import java.time.Instant
import kotlin.math.floor
import org.json.JSONObject

internal fun JSONObject.instant(key: String): Instant {
    val seconds = getDouble(key)
    val whole = floor(seconds).toLong()
    return Instant.ofEpochSecond(whole, ((seconds - whole) * 1_000_000_000L).toLong())
}

internal fun JSONObject.window(): TimeWindow =
    TimeWindow(
        start = instant("start"),
        end = if (isNull("end")) null else instant("end")
    )
