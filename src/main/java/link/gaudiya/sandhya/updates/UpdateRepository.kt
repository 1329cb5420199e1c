/*
 * Keeps the app up to date from a JSON release manifest fetched over HTTPS. The parsed release is
 * cached in private SharedPreferences, and each new version code is announced once by
 * notification. The APK is then downloaded through DownloadManager and checked for size, SHA-256,
 * package, version, minSdk and signing certificate. The methods share the prefs keys "enabled",
 * "checked", "latest", "notified", "downloadID" and "downloadRelease". checkForUpdates fills
 * latest, which notifyLatest reads. start records the download that progress polls, and verify
 * checks the finished file.
 */
package link.gaudiya.sandhya.updates

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import javax.net.ssl.HttpsURLConnection

import link.gaudiya.sandhya.BuildConfig
import link.gaudiya.sandhya.MainActivity
import link.gaudiya.sandhya.PreferencesStore
import link.gaudiya.sandhya.R
import link.gaudiya.sandhya.reminders.localizedContext

/**
 * Milliseconds in one day. It is the periodic job interval, and divided by four it gives the
 * six-hour minimum gap between manifest fetches.
 */
private const val DAY = 86_400_000L

internal const val MAX_APK_BYTES = 512L * 1024 * 1024

const val UPDATE_MANIFEST = "https://updates.example/downloads/app-android.json"

const val RELEASE_CERTIFICATE = "b4b8979b9f51c3204028fff96151542659855d524206ec63cbee2cabe566077c"

const val RELEASE_PACKAGE = "link.gaudiya.sandhya"

/**
 * fetch supplies raw manifest text; by default it performs the HTTPS request in fetchManifest.
 */
class UpdateRepository(
    private val context: Context,
    private val fetch: () -> String = Companion::fetchManifest,
) {
    private val prefs = context.getSharedPreferences("sandhya.updates", Context.MODE_PRIVATE)
    private val downloads = context.getSystemService(DownloadManager::class.java)

    val enabled: Boolean get() = prefs.getBoolean("enabled", true)

    val lastChecked: Long get() = prefs.getLong("checked", 0)

    /**
     * Release cached by the last successful check; a stored string that no longer parses yields
     * null instead of throwing.
     */
    val latest: AppRelease?
        get() = prefs.getString("latest", null)?.let {
            runCatching { AppRelease.parse(it) }.getOrNull()
        }

    /**
     * Release whose APK is being downloaded; start sets it and cancel clears it.
     */
    val downloadingRelease: AppRelease?
        get() = prefs.getString("downloadRelease", null)?.let {
            runCatching { AppRelease.parse(it) }.getOrNull()
        }

    /**
     * -1 means no download is recorded.
     */
    private val downloadID: Long get() = prefs.getLong("downloadID", -1L)

    // A release counts only if it is newer than this build and runs on this device.
    fun available(release: AppRelease?) =
        release != null &&
            release.code > BuildConfig.VERSION_CODE &&
            release.minSdk <= Build.VERSION.SDK_INT

    /**
     * Path under the app-specific external Downloads directory, so a release named 2.1 lands at
     * updates/Sandhya-2.1.apk.
     */
    fun file(release: AppRelease) = File(
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "updates/Sandhya-${release.name}.apk",
    )

    @Synchronized
    fun setEnabled(value: Boolean) {
        // commit is synchronous and returns false on failure, and check turns that into an
        // IllegalStateException before rescheduling.
        check(prefs.edit().putBoolean("enabled", value).commit())
        // schedule reads enabled, so it must run after the commit: disabling cancels the job,
        // enabling creates it if missing.
        schedule()
        if (!value) NotificationManagerCompat.from(context).cancel(UPDATE_NOTIFICATION)
    }

    fun schedule() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (!enabled) return scheduler.cancel(UPDATE_JOB)
        // An existing pending job is kept, so repeated calls do not restart its period.
        if (scheduler.getPendingJob(UPDATE_JOB) != null) return
        // The job survives reboots and runs about once a day, within a one-hour flex window,
        // whenever any network is available.
        val job = JobInfo.Builder(UPDATE_JOB, ComponentName(context, UpdateCheckJob::class.java))
            .setPersisted(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(DAY, 60 * 60_000L)
            .build()
        scheduler.schedule(job)
    }

    @Synchronized
    fun checkForUpdates(force: Boolean = false, notify: Boolean = false): AppRelease? {
        // Without force, a disabled repository or a check less than DAY / 4 (21,600,000 ms) old
        // returns the cached release without network. For example, a check two hours ago returns
        // latest as is.
        if (!force && (
                !enabled || System.currentTimeMillis() - lastChecked < DAY / 4
                )
        ) {
            if (notify && enabled) notifyLatest()
            return latest
        }
        // A fetch or parse exception propagates before anything is written, leaving latest and
        // checked unchanged so the next call fetches again.
        val release = AppRelease.parse(fetch())
        // The release and its check time are stored in one commit, so latest and checked never
        // disagree.
        check(
            prefs.edit()
                .putString("latest", release.json().toString())
                .putLong("checked", System.currentTimeMillis())
                .commit(),
        )
        if (notify && enabled) notifyLatest()
        return release
    }

    @Synchronized
    fun notifyLatest(): Boolean {
        val release = latest ?: return false
        // "notified" holds the highest version code already announced, so each code notifies at
        // most once. With notified 42 and a latest code of 42, this returns false.
        if (!enabled || !available(release) || prefs.getLong("notified", 0) >= release.code) {
            return false
        }
        // Texts come from a context localized to the language saved in the app preferences.
        val language = PreferencesStore(context).load().language
        val localized = localizedContext(context, language)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel only updates its name, so the label follows the chosen
        // language on each call.
        manager.createNotificationChannel(
            NotificationChannel(
                "updates",
                localized.getString(R.string.updates_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // When notifications are blocked app-wide or the channel is off, "notified" is not
        // written, so a later call can still announce this version.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() ||
            manager.getNotificationChannel("updates").importance ==
            NotificationManager.IMPORTANCE_NONE
        ) {
            return false
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one,
        // handing it the openUpdates extra.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("openUpdates", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        // The request code equals the notification ID; FLAG_UPDATE_CURRENT replaces the extras of
        // an earlier pending intent with that code.
        val pending = PendingIntent.getActivity(
            context,
            UPDATE_NOTIFICATION,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Any exception while posting or saving yields false; "notified" is written only after
        // notify returns.
        return runCatching {
            NotificationManagerCompat.from(context).notify(
                UPDATE_NOTIFICATION,
                NotificationCompat.Builder(context, "updates")
                    .setSmallIcon(R.drawable.ic_reminder)
                    .setContentTitle(localized.getString(R.string.update_available, release.name))
                    .setContentText(localized.getString(R.string.update_notification_body))
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build(),
            )
            check(prefs.edit().putLong("notified", release.code).commit())
            true
        }.getOrDefault(false)
    }

    @Synchronized
    fun start(release: AppRelease) {
        // The release must be newer and compatible, survive a JSON round trip unchanged, and the
        // app must run under the release package; each failure throws IllegalArgumentException.
        require(available(release))
        require(AppRelease.parse(release.json().toString()) == release)
        require(context.packageName == RELEASE_PACKAGE)
        // Any earlier download and its file are removed first, so at most one download is tracked.
        cancel()
        val file = file(release)
        checkNotNull(file.parentFile).mkdirs()
        // A leftover file at the destination is deleted; if deletion fails the call throws before
        // enqueueing.
        check(!file.exists() || file.delete())
        val id =
            downloads.enqueue(
                DownloadManager.Request(Uri.parse(release.url))
                    .setTitle("Sandhya ${release.name}")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setAllowedOverRoaming(false)
                    .setDestinationUri(Uri.fromFile(file)),
            )
        // If the state cannot be saved, the enqueued download is removed, so no untracked download
        // keeps running.
        if (!prefs.edit()
                .putLong("downloadID", id)
                .putString("downloadRelease", release.json().toString())
                .commit()
        ) {
            downloads.remove(id)
            error("download_state")
        }
    }

    @Synchronized
    fun cancel() {
        // The release is read before its keys are removed because the file path depends on its
        // name.
        val release = downloadingRelease
        if (downloadID != -1L) downloads.remove(downloadID)
        release?.let { file(it).delete() }
        check(prefs.edit().remove("downloadID").remove("downloadRelease").commit())
    }

    @Synchronized
    fun progress(): UpdateDownload {
        // Once the tracked release is no longer available, for example after it is installed and
        // its code no longer exceeds VERSION_CODE, the download and file are dropped.
        val release = downloadingRelease ?: return UpdateDownload()
        if (!available(release)) {
            cancel()
            return UpdateDownload()
        }
        downloads.query(DownloadManager.Query().setFilterById(downloadID)).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return UpdateDownload("failed")
            val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // A total size of zero or less means the size is not yet known, so the manifest's byte
            // count is used.
            val total =
                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    .takeIf { it > 0 } ?: release.bytes
            // Pending and running statuses both map to downloading.
            val state =
                when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> "complete"
                    DownloadManager.STATUS_FAILED -> "failed"
                    DownloadManager.STATUS_PAUSED -> "paused"
                    else -> "downloading"
                }
            return UpdateDownload(state, done, total)
        }
    }

    /**
     * Throws if the file at file(release) fails any check; otherwise returns that file.
     */
    fun verify(release: AppRelease) = verifyApk(context, file(release), release)

    companion object {
        const val UPDATE_JOB = 7201

        const val UPDATE_NOTIFICATION = 7202

        // The sandhya.updateManifest system property, when set, replaces the manifest address.
        fun fetchManifest(): String {
            val connection = URL(System.getProperty("sandhya.updateManifest", UPDATE_MANIFEST)).openConnection() as HttpsURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // Redirects are not followed, so a 3xx response fails the status check below like
                // any other non-200.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Cache-Control", "no-cache")
                require(connection.responseCode == HttpURLConnection.HTTP_OK)
                return connection.inputStream.use { input ->
                    ByteArrayOutputStream().also {
                        val buffer = ByteArray(4096)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The body is capped at 32,768 bytes. After eight full 4096-byte reads
                            // the buffer holds 32,768, and any further byte throws.
                            require(it.size() + read <= 32_768)
                            it.write(buffer, 0, read)
                        }
                    }.toString("UTF-8")
                }
            } finally {
                connection.disconnect()
            }
        }

        fun verifyApk(context: Context, file: File, release: AppRelease): File {
            // Size is compared before hashing, so a partial or oversized file is rejected without
            // being read.
            require(file.isFile && file.length() == release.bytes)
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The digest is rendered as two lowercase hex characters per byte, so the manifest's
            // sha256 must be lowercase to match.
            require(
                digest.digest().joinToString("") {
                    "%02x".format(it)
                } == release.sha256,
            )

            // API 28 and above reads signing certificates; older devices fall back to the
            // deprecated signatures field.
            val flags =
                if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                }
            val info =
                context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                    ?: error("invalid_apk")
            val code =
                if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
            val signatures = if (Build.VERSION.SDK_INT >= 28) {
                // signingInfo may be null; the null check below rejects that case.
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }
            // Exactly one signer is accepted, so an APK with several signers fails even if one of
            // them matches.
            require(
                info.packageName == RELEASE_PACKAGE &&
                    code == release.code &&
                    info.versionName == release.name &&
                    signatures != null && signatures.size == 1,
            )
            // The APK must be signed by the single release certificate.
            val certificate = MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray())
                .joinToString("") { "%02x".format(it) }
            // The APK's declared minSdkVersion must equal the manifest value exactly, not merely
            // be compatible with it.
            val app = info.applicationInfo
            require(
                certificate == RELEASE_CERTIFICATE &&
                    app?.minSdkVersion == release.minSdk &&
                    release.minSdk <= Build.VERSION.SDK_INT,
            )
            return file
        }
    }
}
