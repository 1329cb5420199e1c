package link.gaudiya.sandhya.core

/**
 * One calendar event of a day, as CalendarDay.parse reads it from the engine.
 */
data class CalendarEvent(
    val identifier: String,
    val definitionIdentifier: String,
    val names: LocalizedText,
    val descriptions: LocalizedText?,
    val categoryNames: LocalizedText,
    val fastingNames: LocalizedText,
    val fastingType: String,
    val fastingFeast: String,
    val mahadvadashi: String?,
    val detailsRu: List<String>,
    val detailsEn: List<String>,
    val sourceReference: String,
)
