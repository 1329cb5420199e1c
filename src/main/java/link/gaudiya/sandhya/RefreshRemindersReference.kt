/*
 * Lets code that expects a no-argument callback refresh one captured model's reminders on each
 * call.
 */
package link.gaudiya.sandhya

/**
 * Function reference to [SandhyaModel.refreshReminders].
 */
internal class RefreshRemindersReference(
    private val model:SandhyaModel
) : ()->Unit {

    override fun invoke() {
        model.refreshReminders()
    }

}
