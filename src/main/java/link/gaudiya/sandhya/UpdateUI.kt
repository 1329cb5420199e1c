/*
 * Draws the update settings screen and carries an app update from check through download,
 * verification and install, with every status read from UpdateModel and compared as a plain
 * string. The layout picks what to show from model.status together with model.download.status, and
 * each button calls straight back into the model. The private install() is the single path to the
 * system installer, used by the Install button, by the automatic LaunchedEffect and on return from
 * the unknown-sources settings page. Two local flags hold UI-only state: whether notifications are
 * on and whether the install-permission dialog is showing.
 */
package link.gaudiya.sandhya

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.gaudiya.sandhya.updates.UpdateModel

@Composable
fun UpdatesScreen(model: UpdateModel, language: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen is first composed and afterwards changed only by the notification
    // permission result, so it decides whether the enable-notifications button appears.
    var notificationsEnabled by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Set through the callback passed to install() when the app may not install packages, and
    // cleared by either dialog button or by dismissing the dialog.
    var installPermissionRequired by remember { mutableStateOf(false) }
    val installSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // The result code is ignored; the permission itself is read again, and install() is
        // retried only when it has been granted, otherwise nothing happens.
        if (context.packageManager.canRequestPackageInstalls()) {
            install(model, scope, context) { installPermissionRequired = true }
        }
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { notificationsEnabled = it }
    // Keyed on both values, so it runs again whenever either changes, and installs without a tap
    // once the package is ready and automatic install is allowed.
    LaunchedEffect(model.status, model.canAutoInstall) {
        if (model.status == "ready" && model.canAutoInstall) install(model, scope, context) { installPermissionRequired = true }
    }
    if (installPermissionRequired) {
        AlertDialog(
            onDismissRequest = { installPermissionRequired = false },
            confirmButton = {
                TextButton(onClick = {
                    installPermissionRequired = false
                    runCatching {
                        // Opens the system page where the user allows this package to install
                        // apps, using a "package:" URI for this app; if no activity can be
                        // started, the failure is passed to model.installError() with no argument.
                        installSettingsLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    }.onFailure { model.installError() }
                }, content = ComposableSingletonsUpdateUIKt.openSettingsLambda)
            },
            dismissButton = {
                TextButton(onClick = { installPermissionRequired = false }, content = ComposableSingletonsUpdateUIKt.laterLambda)
            },
            title = ComposableSingletonsUpdateUIKt.installPermissionTitleLambda,
            text = ComposableSingletonsUpdateUIKt.installPermissionBodyLambda,
        )
    }
    PageHeader(stringResource(R.string.updates), onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        SurfaceCard {
            Text(stringResource(R.string.version, BuildConfig.VERSION_NAME))
            // Disabled while a check is running, so a second check cannot be started on top of the
            // first.
            Button(
                { model.check() }, Modifier.testTag("checkUpdates"), enabled = !model.checking,
            content = ComposableSingletonsUpdateUIKt.checkUpdatesLambda)
            if (model.checking) {
                CircularProgressIndicator()
                Text(stringResource(R.string.update_checking))
            }
            // The up-to-date line needs both a finished check and no available release, so it
            // stays hidden after a failed check.
            if (!model.available && model.status == "checked") Text(stringResource(R.string.update_current))
            if (model.status == "check_failed") Text(
                stringResource(R.string.update_check_failed),
                color = MaterialTheme.colorScheme.error,
            )
        }
        (model.downloadRelease ?: model.release)?.takeIf { model.available }?.let { release ->
            SurfaceCard(Modifier.testTag("updateDetails")) {
                // release is model.downloadRelease when set and model.release otherwise, and this
                // card appears only while model.available is true.
                Text(
                    stringResource(R.string.update_available, release.name),
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(release.notes(language))
                // Bytes become MiB by dividing by 1024 twice; for example 10485760 bytes shows as
                // 10.0.
                Text(
                    stringResource(
                        R.string.update_size,
                        release.bytes / 1024.0 / 1024.0,
                    ),
                )
                // Branch order matters: an active, paused, starting or verifying update is caught
                // first, so the Install and Download buttons never show while one is running.
                when {
                    model.download.status in listOf("downloading", "paused") ||
                        model.status in listOf(
                            "verifying",
                            "starting"
                            ) -> {
                        // Verifying has no byte count, so it shows a spinner; "starting" falls to
                        // the progress bar, which shows whatever has been downloaded so far.
                        if (model.status == "verifying") {
                            CircularProgressIndicator()
                            Text(stringResource(R.string.update_verifying))
                        } else {
                            // The ratio is clamped to 0..1 before becoming a Float; for example 5
                            // MiB downloaded of 20 MiB gives 0.25, printed as 25 percent with 5.0
                            // and 20.0 MiB.
                            val fraction = (
                                model.download.downloaded.toDouble() /
                                    release.bytes
                                ).coerceIn(0.0, 1.0)
                                .toFloat()
                            LinearProgressIndicator(
                                progress = { fraction },
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("updateProgress"),
                            )
                            Text(
                                stringResource(
                                    R.string.update_progress,
                                    (fraction * 100).toInt(),
                                    model.download.downloaded / 1024.0 / 1024.0,
                                    release.bytes / 1024.0 / 1024.0,
                                ),
                            )
                            // Paused still shows the bar and the Cancel button, plus a line that
                            // the download is waiting.
                            if (model.download.status == "paused") {
                                Text(stringResource(R.string.update_waiting))
                            }
                        }
                        TextButton(
                            { model.cancel() },
                            Modifier.testTag(
                                "cancelUpdate",
                            ),
                        content = ComposableSingletonsUpdateUIKt.cancelUpdateLambda)
                    }
                    model.status == "ready" -> {
                        Text(stringResource(R.string.update_verified))
                        // The same install() path as the automatic one, so a failed or declined
                        // install can be retried from here.
                        Button(
                            { install(model, scope, context) { installPermissionRequired = true } },
                            Modifier.testTag("installUpdate"),
                        content = ComposableSingletonsUpdateUIKt.installUpdateLambda)
                    }
                    else -> Button(
                        { model.startDownload() },
                        Modifier.testTag("downloadUpdate"),
                        content = ComposableSingletonsUpdateUIKt.downloadUpdateLambda,
                    )
                }
                // Maps the three failure statuses to messages; any other status shows no error
                // line.
                val error = when (model.status) {
                    "download_failed" -> R.string.update_download_failed
                    "verification_failed" -> R.string.update_verification_failed
                    "install_failed" -> R.string.update_install_failed
                    else -> null
                }
                error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                Text(
                    stringResource(R.string.update_confirm_install),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        SurfaceCard {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    stringResource(R.string.update_automatic),
                    Modifier.weight(1f),
                )
                // Writes straight to model.automatic; what the model does with the value is up to
                // UpdateModel.
                Switch(
                    checked = model.automatic,
                    onCheckedChange = { model.setAutomatic(it) },
                    modifier = Modifier.testTag("automaticUpdates"),
                )
            }
            Text(
                stringResource(R.string.update_automatic_note),
                style = MaterialTheme.typography.bodySmall,
            )
            if (!notificationsEnabled) {
                // From Android 13 a runtime permission is requested and its result updates the
                // flag; earlier versions have no such permission, so the app's notification
                // settings page is opened and a failure to open it is ignored.
                TextButton(onClick = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        runCatching {
                            context.startActivity(
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                            )
                        }
                    }
                }, content = ComposableSingletonsUpdateUIKt.enableNotificationsLambda)
            }
        }
    }
}

// Hands the verified package to the system installer, or asks for the install permission first.
private fun install(
    model: UpdateModel,
    scope: CoroutineScope,
    context: Context,
    onPermissionRequired: () -> Unit,
) {
    // Called before the coroutine starts, so it runs on every install attempt, including ones that
    // later stop for lack of permission.
    model.consumeInstall()
    scope.launch {
        // A failure to produce the verified file is reported as model.installError(true) and ends
        // the attempt before any permission check.
        val file = try {
            model.verifiedFile()
        } catch (e: Exception) {
            model.installError(true)
            return@launch
        }
        // Checked after verification, so the dialog only appears once a verified file exists;
        // granting the permission leads back here through the settings launcher, which verifies
        // the file again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            onPermissionRequired()
            return@launch
        }
        try {
            // The authority is this package name plus ".updates" and must match a FileProvider
            // declared for the app that covers the file's location, otherwise getUriForFile throws
            // and the catch below reports it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.updates",
                file,
            )
            // The NEW_TASK flag is needed because the context may not be an Activity, and the read
            // grant lets the installer open the content URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (e: Exception) {
            // Reported without the argument used for verification failures, so the model can tell
            // the two cases apart.
            model.installError()
        }
    }
}
