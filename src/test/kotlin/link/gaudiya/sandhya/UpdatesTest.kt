/*
 * Robolectric tests of the in-app update path. The main test starts an HTTPS update server as a
 * separate JVM process and points the app at it through the sandhya.updateManifest system
 * property. It then walks UpdateModel and the Updates repository through a check, the
 * notification, the automatic job, a failed check, and downloads driven by hand through the shadow
 * DownloadManager up to verification, cancelling and a cleanup that cannot write its state. The
 * smaller tests call AppRelease.parse, the version comparison and UpdateRepository.verifyApk
 * directly, and tearDown stops the server, clears the property and deletes the temporary APK.
 */
package link.gaudiya.sandhya

import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Random
import java.util.concurrent.TimeUnit
import link.gaudiya.sandhya.updates.AppRelease
import link.gaudiya.sandhya.updates.UpdateCheckJob
import link.gaudiya.sandhya.updates.UpdateDownload
import link.gaudiya.sandhya.updates.UpdateModel
import link.gaudiya.sandhya.updates.UpdateRepository
import link.gaudiya.sandhya.updates.UpdateRepository.Companion.UPDATE_JOB
import link.gaudiya.sandhya.updates.UpdateRepository.Companion.UPDATE_NOTIFICATION
import link.gaudiya.sandhya.updates.Updates
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The file the server hands out; made for each test instance and deleted in tearDown.
     */
    private val apk = File.createTempFile("served-", ".apk")
    /**
     * Null while no server runs; stopServer then does nothing.
     */
    private var server: Process? = null

    /** A release the manifest rules accept, as the base the rule tests vary. */
    private val valid = AppRelease(10, "0.9.1", "https://apk-host.example/Sandhya-0.9.1.apk", 4, "0".repeat(64), 26, "р", "e")

    @Before
    fun setUp() = forgetSingletons()

    @After
    fun tearDown() {
        // Cleared so that a later test does not reach for a server that is gone.
        System.clearProperty("sandhya.updateManifest")
        stopServer()
        apk.delete()
    }

    /** The stand-in update host as its own process, serving release 0.9.1 (versionCode 10) of [bytes]. */
    private fun startServer(bytes: ByteArray) {
        // Written before launch, so the server can read the file it serves.
        apk.writeBytes(bytes)
        // The java launcher of the JVM running the test, which runs the server's single source
        // file directly.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // --port 0 lets the system pick a free port; the relative paths resolve against the
        // working directory.
        val process = ProcessBuilder(
            java, "stubs/update-server/UpdateServer.java", "--port", "0",
            "--keystore", "target/stub-tls/stub-tls.p12", "--password", "changeit",
            "--version", "0.9.1", "--code", "10", "--apk", apk.path, "--notes-en", EN, "--notes-ru", RU,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        server = process
        // The server's first stdout line is "listening on <port>"; a null line means it ended
        // before listening, and check fails with "server did not start".
        val port = checkNotNull(process.inputStream.bufferedReader().readLine()) { "server did not start" }
            .removePrefix("listening on ")
        // Points the update check at this server's manifest under /downloads/app-android.json.
        System.setProperty("sandhya.updateManifest", "https://localhost:$port/downloads/app-android.json")
    }

    /** Closing its stdin ends the server. */
    private fun stopServer() {
        // Waits up to 10 seconds for the process to end after its stdin closes, then kills it.
        server?.run { outputStream.close(); if (!waitFor(10, TimeUnit.SECONDS)) destroy() }
        server = null
    }

    /** The download poll waits 750 ms between reads, on the main looper's clock. */
    private fun waitPolling(done: () -> Boolean) =
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750)); done() }

    @Test
    fun checksNotifiesDownloadsVerifiesAndCancels() {
        // Random(1) yields the same 300,000 bytes on every run; the same bytes are later written
        // as the downloaded file.
        val bytes = ByteArray(300_000).also { Random(1).nextBytes(it) }
        startServer(bytes)
        // Russian is chosen so that the notification title checked below is the Russian one.
        PreferencesStore(app).save(AppPreferences("ru"))
        val model = UpdateModel(app)
        val repository = Updates.repository(app)

        // Check: the served release, its notes in both languages and its size.
        model.check()
        waitUntil { !model.checking }
        assertEquals("checked", model.status)
        val release = checkNotNull(model.release)
        assertEquals("0.9.1", release.name)
        assertEquals(RU, release.notes("ru"))
        assertEquals(EN, release.notes("en"))
        // release.bytes must equal the size of the APK the server was given.
        assertEquals(bytes.size.toLong(), release.bytes)
        // Offered because version code 10 is newer than this build;
        // releaseNotNewerThanThisBuildIsNotOffered shows that 9 is not.
        assertTrue(model.available)

        // The periodic job's work: one notification per version, in the chosen language, opening updates.
        val manager = checkNotNull(app.getSystemService(NotificationManager::class.java))
        // Called directly, as the periodic job's work; the notification is read right after, so it
        // must be posted before this returns.
        repository.checkForUpdates(notify = true)
        val posted = checkNotNull(shadowOf(manager).getNotification(UPDATE_NOTIFICATION)) { "no notification" }
        assertEquals("Доступна версия 0.9.1", posted.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertTrue(opens.getBooleanExtra("openUpdates", false))
        // After cancelAll, a second check for the same version posts nothing, leaving zero
        // notifications in the shadow manager.
        manager.cancelAll()
        repository.checkForUpdates(notify = true)
        assertEquals(0, shadowOf(manager).size())

        // Automatic checks: off cancels the periodic job, on schedules it again.
        val jobs = shadowOf(app.getSystemService(JobScheduler::class.java))
        // setAutomatic works asynchronously, so each flag is awaited before the job is checked.
        model.setAutomatic(false)
        waitUntil { !model.automatic }
        assertNull(jobs.getPendingJob(UPDATE_JOB))
        model.setAutomatic(true)
        waitUntil { model.automatic }
        val job = checkNotNull(jobs.getPendingJob(UPDATE_JOB)) { "job not scheduled" }
        assertEquals(UpdateCheckJob::class.java.name, job.service.className)
        // The job must run UpdateCheckJob and repeat periodically.
        assertTrue(job.isPeriodic)

        // With the host down a check fails visibly.
        stopServer()
        model.check()
        waitUntil { !model.checking }
        assertEquals("check_failed", model.status)

        // Download: enqueued from the release's address to the app's file; progress follows the manager.
        val downloads = checkNotNull(app.getSystemService(DownloadManager::class.java))
        // The local destination the download must use; both the refused verification and cancel
        // must delete it.
        val file = repository.file(release)
        model.onForeground()
        // No server is needed here: the shadow DownloadManager records the request but moves no
        // bytes, so progress and the file are set by hand below.
        model.startDownload()
        waitPolling { model.download.status == "downloading" }
        // The shadow DownloadManager holds exactly one request; its id leads to the shadow
        // request.
        val id = downloads.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
        }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals(Uri.parse("https://apk-host.example/Sandhya-0.9.1.apk"), request.uri)
        assertEquals(Uri.fromFile(file), request.destination)
        // Running, with 100,000 of 300,000 bytes; after a poll the model must report exactly these
        // numbers.
        request.totalSize = 300_000
        request.bytesSoFar = 100_000
        request.status = DownloadManager.STATUS_RUNNING
        waitPolling { model.download.downloaded == 100_000L }
        assertEquals(UpdateDownload("downloading", 100_000, 300_000), model.download)

        // The served bytes match size and SHA-256 but are no release-signed APK: refused and removed.
        file.writeBytes(bytes)
        request.bytesSoFar = 300_000
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitPolling { model.status == "verification_failed" }
        // After the refusal both the file and the download request are gone.
        assertFalse(file.exists())
        assertEquals(0, shadowOf(downloads).requestCount)

        // Cancel clears a running download and its partial file.
        model.startDownload()
        waitPolling { model.download.status == "downloading" }
        assertEquals(1, shadowOf(downloads).requestCount)
        // A 1,000-byte partial file, which cancel must remove along with the request.
        file.writeBytes(bytes.copyOf(1_000))
        model.cancel()
        // Cancel must reset the download to UpdateDownload()'s defaults and the status to idle,
        // and clear the repository's downloadingRelease.
        waitUntil { model.download == UpdateDownload() }
        assertEquals("idle", model.status)
        assertFalse(file.exists())
        assertEquals(0, shadowOf(downloads).requestCount)
        assertNull(repository.downloadingRelease)

        // A refused download whose cleanup can't write the update state (a directory stands where
        // the preferences file goes) still ends refused, not stuck verifying.
        model.startDownload()
        waitPolling { model.download.status == "downloading" }
        // Path of the sandhya.updates SharedPreferences file.
        val state = app.getSharedPreferencesPath("sandhya.updates")
        // check fails the test if any setup step fails: the preferences file is deleted and
        // replaced by a directory holding a file, and a .bak file is created beside it.
        check(state.delete() && state.mkdirs() && File(state, "entry").createNewFile() && File("$state.bak").createNewFile())
        file.writeBytes(bytes)
        // Marks the single request successful; the bytes written are not a signed APK, so
        // verification refuses them.
        downloads.query(DownloadManager.Query()).use {
            assertTrue(it.moveToFirst())
            shadowOf(shadowOf(downloads).getRequest(it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)))).status =
                DownloadManager.STATUS_SUCCESSFUL
        }
        // The status must reach verification_failed even though saving the update state fails.
        waitPolling { model.status == "verification_failed" }
    }

    @Test
    fun manifestRejectsForeignHostWrongPathAndOversize() {
        // Serializing valid and parsing it back must give an equal release.
        assertEquals(valid, AppRelease.parse(valid.json().toString()))
        // Each manifest below must be refused with IllegalArgumentException: a URL on another
        // host, a URL whose file names version 0.9.2 instead of the release's 0.9.1, and an
        // oversized one, where each я takes two bytes in UTF-8, so the padding alone is 32,800
        // bytes.
        listOf(
            valid.copy(url = "https://evil.example/Sandhya-0.9.1.apk").json().toString(),
            valid.copy(url = "https://apk-host.example/Sandhya-0.9.2.apk").json().toString(),
            // 16,400 Cyrillic letters: under the cap in characters, over it in UTF-8 bytes.
            valid.json().toString().dropLast(1) + ",\"padding\":\"" + "я".repeat(16_400) + "\"}",
        ).forEach { manifest ->
            assertThrows(IllegalArgumentException::class.java) { AppRelease.parse(manifest) }
        }
    }

    @Test
    fun releaseNotNewerThanThisBuildIsNotOffered() {
        val repository = Updates.repository(app)
        // Only releases above this build are offered: code 9 is refused and code 10 accepted.
        assertFalse(repository.available(valid.copy(code = 9)))
        assertTrue(repository.available(valid))
    }

    @Test
    fun verifyRefusesWrongDigest() {
        // Four bytes that are not an APK, in the app's files directory.
        val file = File(app.filesDir, "Sandhya-0.9.1.apk").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // Lowercase hex of the file's SHA-256, two digits per byte, 64 characters in all.
        val right = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // With the right digest the check goes on to read the file as an APK, which it is not.
        val notApk = assertThrows(IllegalStateException::class.java) {
            UpdateRepository.verifyApk(app, file, valid.copy(sha256 = right))
        }
        // The exception's message is the error code invalid_apk.
        assertEquals("invalid_apk", notApk.message)
        // A digest that differs from the file's fails before the APK check, with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            UpdateRepository.verifyApk(app, file, valid.copy(sha256 = "0".repeat(64)))
        }
    }

    /**
     * The release notes the server is started with, which the check must return unchanged for each
     * language.
     */
    private companion object {
        const val EN = "Fixes the parana time"
        const val RU = "Исправлено время параны"
    }
}
