/*
 * After 25 seconds, stops a same-epoch location attempt still locating and not resolving,
 * reporting a timeout.
 */
package link.gaudiya.sandhya

import kotlinx.coroutines.delay

internal suspend fun SandhyaModel.startLocationTimeout(epoch: Int) {
    delay(25_000L)
    if (epoch == locationEpoch && locating && resolving?.isActive != true) {
        locationMessage = "location_timeout"
        stopLocation()
    }
}
