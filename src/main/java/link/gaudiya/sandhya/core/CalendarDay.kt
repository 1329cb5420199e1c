/*
 * Turns one JSON day record into an immutable CalendarDay, parsing nested place, localized texts,
 * practice times and events through their own parsers and the shared instant helpers. Required
 * fields use throwing getters, so any missing or mistyped one aborts the whole parse instead of
 * yielding a partial day; only a few fields tolerate absence and become null.
 */
package link.gaudiya.sandhya.core

import java.time.LocalDate
import org.json.JSONObject

/**
 * brahma and parana are null when their JSON key is absent or null.
 */
data class CalendarDay(
    val date: LocalDate,
    val place: CalendarPlace,
    val available: Boolean,
    val dateText: LocalizedText,
    val practices: List<PracticeTime>,
    val brahma: TimeWindow?,
    val parana: TimeWindow?,
    val events: List<CalendarEvent>,
) {
    companion object {
        /**
         * List(n) builds each list by index, keeping JSON order.
         */
        fun parse(json: JSONObject): CalendarDay {
            // Both arrays are required keys, so a day with nothing to list still needs empty
            // arrays.
            val practicesJson = json.getJSONArray("practices")
            val eventsJson = json.getJSONArray("events")
            return CalendarDay(
                date = LocalDate.parse(json.getString("date")),
                place = CalendarPlace.parse(json.getJSONObject("place")),
                available = json.getBoolean("available"),
                dateText = LocalizedText.parse(json.getJSONObject("dateText")),
                practices = List(practicesJson.length()) { index ->
                    val practice = practicesJson.getJSONObject(index)
                    // Unlike a window end, these instants are all required; a null time throws.
                    PracticeTime(
                        kind = practice.getInt("kind"),
                        time = practice.instant("time"),
                        windowStart = practice.instant("windowStart"),
                        windowEnd = practice.instant("windowEnd"),
                    )
                },
                brahma = json.optJSONObject("brahmaMuhurta")?.window(),
                parana = json.optJSONObject("parana")?.window(),
                events = List(eventsJson.length()) { index ->
                    val event = eventsJson.getJSONObject(index)
                    // Names, descriptions and source reference come from the definition, the rest
                    // from the event record.
                    val definition = event.getJSONObject("definition")
                    val details = event.getJSONObject("details")
                    // mahadvadashi becomes null when its key is absent or null; both ru and en
                    // detail arrays must exist.
                    CalendarEvent(
                        identifier = event.getString("id"),
                        definitionIdentifier = event.getString("definitionID"),
                        names = LocalizedText.parse(definition.getJSONObject("names")),
                        descriptions = definition.optJSONObject("descriptions")?.let {
                            // Descriptions may be missing, giving null, while names are required.
                            LocalizedText.parse(
                                it
                            )
                        },
                        categoryNames = LocalizedText.parse(event.getJSONObject("categoryNames")),
                        fastingNames = LocalizedText.parse(event.getJSONObject("fastingNames")),
                        fastingType = event.getJSONObject("fasting").getString("type"),
                        fastingFeast = event.getJSONObject("fasting").getString("feast"),
                        mahadvadashi = if (event.isNull("mahadvadashi")) null else event.getString("mahadvadashi"),
                        detailsRu = details.getJSONArray("ru").let { lines ->
                            List(lines.length()) { line -> lines.getString(line) }
                        },
                        detailsEn = details.getJSONArray("en").let { lines ->
                            List(lines.length()) { line -> lines.getString(line) }
                        },
                        sourceReference = definition.getJSONObject("source").getString("reference"),
                    )
                },
            )
        }
    }
}
