/*
 * Runs one native calculation for the place's local date before saving preferences, so a throwing
 * calculation stops the save.
 */
package link.gaudiya.sandhya

import java.time.Instant

import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.core.NativeEngine

internal fun SandhyaModel.savePlace(place: CalendarPlace, next: AppPreferences) {
    val instant = referenceInstant ?: Instant.now()
    val date = instant.atZone(place.zone).toLocalDate().toString()
    NativeEngine.calculate(date, place.toJson())
    store.save(next)
}
