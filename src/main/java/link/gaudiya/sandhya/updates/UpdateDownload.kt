/*
 * Download progress: a status label plus downloaded and total counts.
 */
package link.gaudiya.sandhya.updates

data class UpdateDownload(
    val status: String = "idle",
    val downloaded: Long = 0,
    val total: Long = 0,
)
