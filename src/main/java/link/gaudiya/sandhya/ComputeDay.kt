/*
 * Runs the native day calculation on the default dispatcher and stores the parsed day, or an error
 * code, only while the token still matches the model's generation.
 */
package link.gaudiya.sandhya

import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import link.gaudiya.sandhya.core.CalendarDay
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.core.NativeEngine

internal suspend fun SandhyaModel.computeDay(token: Int, date: LocalDate, place: CalendarPlace): Boolean {
    try {
        val day = withContext(Dispatchers.Default) {
            CalendarDay.parse(NativeEngine.calculate(date.toString(), place.toJson()))
        }
        // A superseded computation must never overwrite the displayed day.
        if (token == generation) this.day = day
        return token == generation
    } catch (cause: CancellationException) {
        // Rethrown so cancellation is not recorded as a calculation error.
        throw cause
    } catch (error: Exception) {
        if (token == generation) {
            this.error = if (error.message == "invalid_date") {
                "invalid_date"
            } else {
                "calculation_failed"
            }
        }
    } finally {
        // A stale finish must not clear loading for a newer request.
        if (token == generation) loading = false
    }
    return false
}
