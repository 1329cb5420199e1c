package link.gaudiya.sandhya.core

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Times are shown in the place's own zone, whatever the device's zone is.
 */
object CalendarFormat {
    private val clock = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

    fun time(instant: Instant, place: CalendarPlace): String = clock.format(instant.atZone(place.zone))

    fun timeWithDay(instant: Instant, place: CalendarPlace, language: String): String =
        DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.forLanguageTag(language))
            .format(instant.atZone(place.zone))
}
