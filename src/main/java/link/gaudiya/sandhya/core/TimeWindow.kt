/*
 * Holds a span of instants whose end may be null.
 */
package link.gaudiya.sandhya.core

import java.time.Instant

data class TimeWindow(val start: Instant, val end: Instant?)
