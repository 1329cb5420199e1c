/*
 * Returns whatever the reminder coordinator's refresh yields for this application.
 */
package link.gaudiya.sandhya

import link.gaudiya.sandhya.reminders.Reminders

internal suspend fun SandhyaModel.refreshStatus() =
    Reminders.coordinator(getApplication()).refresh()
