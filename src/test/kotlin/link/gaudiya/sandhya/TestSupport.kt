package link.gaudiya.sandhya

import link.gaudiya.sandhya.reminders.Reminders
import link.gaudiya.sandhya.updates.Updates
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the main looper until [done] holds; coroutines on Dispatchers.IO finish on their own threads.
 * Counted in real sleeps, since Robolectric's clock stands still between looper steps.
 */
fun waitUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
    var left = timeoutMillis / 10
    while (!done()) {
        check(left-- > 0) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    ShadowLooper.idleMainLooper()
}

/**
 * Reminders and Updates keep one instance per process; Robolectric gives every test a new
 * Application, so each test starts without the previous test's instances.
 */
fun forgetSingletons() {
    listOf(Reminders, Updates).forEach { holder ->
        holder.javaClass.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
    }
}
