/*
 * Groups one practice instant with the start and end of its window.
 */
package link.gaudiya.sandhya.core

import java.time.Instant

data class PracticeTime(
    val kind: Int,
    val time: Instant,
    val windowStart: Instant,
    val windowEnd: Instant,
)
