/*
 * Holds observable Compose state for an app update flow backed by UpdateRepository. It checks for
 * a release, starts a download, polls progress while the app is in the foreground, and verifies
 * the finished file. check, startDownload and cancel run repository work on Dispatchers.IO inside
 * viewModelScope and write the results into these fields. Status is a plain string that several
 * methods guard on, so "verifying", "ready" and "starting" block overwrites or restarts. Polling
 * runs only between onForeground and onBackground, and each loop ends on an idle, complete or
 * failed download.
 */
package link.gaudiya.sandhya.updates

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateModel(app: Application) : AndroidViewModel(app) {
    internal val repository: UpdateRepository = Updates.repository(app)
    var release by mutableStateOf(repository.latest); private set
    var automatic by mutableStateOf(repository.enabled); private set
    var checking by mutableStateOf(false); private set
    var status by mutableStateOf("idle"); private set
    var download by mutableStateOf(UpdateDownload()); private set
    var openCount by mutableIntStateOf(0); private set
    var autoInstall by mutableStateOf(false); private set
    /**
     * Holds the single progress loop; poll checks it so two loops never run at once, and
     * onBackground cancels it.
     */
    private var foreground by mutableStateOf(false); private var polling: Job? = null
    /**
     * Becomes true only after startDownload succeeds while in the foreground; consumeInstall,
     * cancel and every failure path clear autoInstall.
     */
    val canAutoInstall get() = foreground && autoInstall
    val available get() = repository.available(release)
    val downloadRelease get() = repository.downloadingRelease
    init { repository.schedule() }
    fun openFromNotification() { openCount++ }
    fun consumeInstall() { autoInstall = false }
    /**
     * A non-forced check, so a failure here leaves status unchanged instead of setting
     * "check_failed".
     */
    fun onForeground() { foreground = true; check(false); poll() }
    fun onBackground() { foreground = false; polling?.cancel(); polling = null }

    fun check(force: Boolean = true) {
        // Drops overlapping calls; the flag is reset in finally after success, failure or
        // cancellation.
        if (checking) return
        checking = true
        viewModelScope.launch {
            try {
                release = withContext(Dispatchers.IO) { repository.checkForUpdates(force) }
                // Keeps a "verifying" or "ready" status from being replaced by the result of a
                // later check.
                if (status !in listOf("verifying", "ready")) status = if (release == null) "idle" else "checked"
            } catch (error: CancellationException) { throw error
            } catch (_: Exception) { if (force) status = "check_failed"
            } finally { checking = false }
        }
    }
    fun setAutomatic(value: Boolean) = viewModelScope.launch { try { withContext(Dispatchers.IO) { repository.setEnabled(value) }; automatic = value } catch (_: Exception) { status = "check_failed" } }
    fun startDownload() {
        val selected = release ?: return
        // Ignores the call while a download is downloading or paused, or while a start or
        // verification is underway.
        if (download.status in listOf("downloading", "paused") || status in listOf("verifying", "starting")) return
        status = "starting"
        viewModelScope.launch {
            // After start succeeds, poll begins tracking progress, but only if the app is in the
            // foreground.
            try { withContext(Dispatchers.IO) { repository.start(selected) }; autoInstall = true; status = "idle"; poll() }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { status = "download_failed" }
        }
    }
    fun cancel() = viewModelScope.launch {
        // Cancelling the loop before the reset below keeps it from writing a stale progress value
        // back into download.
        polling?.cancel(); polling = null; autoInstall = false
        try { withContext(Dispatchers.IO) { repository.cancel() }; download = UpdateDownload(); status = "idle" } catch (_: Exception) { status = "download_failed" }
    }

    // Polls download progress while in the foreground and verifies the file once the download completes.
    private fun poll() {
        if (!foreground || polling?.isActive == true) return
        polling = viewModelScope.launch {
            while (isActive) {
                download = withContext(Dispatchers.IO) { repository.progress() }
                when (download.status) {
                    "idle" -> return@launch
                    "complete" -> {
                        status = "verifying"
                        try { withContext(Dispatchers.IO) { repository.verify(checkNotNull(repository.downloadingRelease)) }; status = "ready" }
                        catch (error: CancellationException) { throw error }
                        catch (_: Exception) { withContext(Dispatchers.IO) { runCatching { repository.cancel() } }; status = "verification_failed"; autoInstall = false }
                        return@launch
                    }
                    "failed" -> { status = "download_failed"; autoInstall = false; return@launch }
                }
                // Without a terminal status, progress is read again every 750 ms; for example,
                // "downloading" or "paused" keeps the loop running.
                delay(750)
            }
        }
    }
    /**
     * Verifies again on every call; checkNotNull throws IllegalStateException when no release is
     * downloading.
     */
    suspend fun verifiedFile(): File = withContext(Dispatchers.IO) { repository.verify(checkNotNull(repository.downloadingRelease)) }
    /**
     * Passing true sets "verification_failed" and otherwise "install_failed"; either way
     * autoInstall is cleared.
     */
    fun installError(verification: Boolean = false) { autoInstall = false; status = if (verification) "verification_failed" else "install_failed" }
}
