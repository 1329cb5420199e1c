/*
 * Handles a reminder alarm broadcast by passing its id and token to the coordinator's deliver on
 * the shared executor. goAsync keeps the broadcast alive until finish runs in the finally block,
 * even when delivery throws.
 */
package link.gaudiya.sandhya.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("id") ?: return
        val token = intent.getStringExtra("token") ?: return
        val pending = goAsync()
        Reminders.executor.execute {
            try {
                Reminders.coordinator(context).deliver(id, token)
            } catch (e: Exception) {
                Log.e("ReminderReceiver", "Reminder $id was not delivered", e)
            } finally {
                pending.finish()
            }
        }
    }
}
