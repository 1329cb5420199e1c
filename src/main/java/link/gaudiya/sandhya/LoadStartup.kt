/*
 * Reads saved preferences, initializes the native engine, and only then parses its preset places;
 * both results return as a pair.
 */
package link.gaudiya.sandhya

import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.core.NativeEngine

internal fun SandhyaModel.loadStartup(): Pair<AppPreferences, List<CalendarPlace>> {
    val startupPreferences = store.load()
    NativeEngine.initialize(getApplication())
    val startupPlaces = NativeEngine.presets().map { CalendarPlace.parse(it) }
    return startupPreferences to startupPlaces
}
