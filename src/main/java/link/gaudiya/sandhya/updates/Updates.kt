/*
 * Holds one process-wide UpdateRepository, created lazily from the application context on first
 * request.
 */
package link.gaudiya.sandhya.updates

import android.content.Context

object Updates {
    private var instance: UpdateRepository? = null

    @Synchronized
    fun repository(context: Context): UpdateRepository =
        instance ?: UpdateRepository(context.applicationContext).also { instance = it }
}
