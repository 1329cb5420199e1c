/*
 * Compose UI for choosing a location, driven entirely by state and methods on SandhyaModel. The
 * current-location panel asks for location permission when needed, then calls the model to fetch a
 * position, and shows status notes plus any coded message. The candidate panel lets the user edit
 * a found place's name and pick a zone ID that java.time knows, and only hands valid input to the
 * model's confirmCandidate. Its form fields are keyed by the candidate id, so a new candidate
 * starts with fresh input.
 */
package link.gaudiya.sandhya

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.launch
import link.gaudiya.sandhya.location.AndroidLocationSource
import link.gaudiya.sandhya.location.PlaceCandidate
import link.gaudiya.sandhya.location.PlaceOrigin

@Composable
internal fun CurrentLocationPanel(model: SandhyaModel) {
    val context = LocalContext.current
    // The location request goes ahead if either fine or coarse permission was granted; the model
    // records a denial only when both were refused.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) model.requestCurrentLocation() else model.locationPermissionDenied()
    }
    // Remembered per context; here it is used only to check whether permission is already held,
    // which skips the system prompt.
    val source = remember(context) { AndroidLocationSource(context) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled until the model is ready and while it is saving or locating, so a second
        // request cannot start during a fetch; the label switches to the locating text meanwhile.
        Button(
            onClick = {
                if (source.permitted()) model.requestCurrentLocation() else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            },
            enabled = model.ready && !model.saving && !model.locating,
            modifier = Modifier.fillMaxWidth().testTag("currentLocation"),
        ) { Text(stringResource(if (model.locating) R.string.locating else R.string.use_current_location)) }
        Text(stringResource(R.string.location_usage_note), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (model.preferences.usesCurrentLocation) Text(stringResource(R.string.gps_mode), modifier = Modifier.testTag("gpsMode"), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.location_geocoder_note), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (model.approximate) Text(stringResource(R.string.approximate_location), modifier = Modifier.testTag("approximateLocation"), style = MaterialTheme.typography.bodySmall)
        model.locationMessage?.let { LocationMessage(it) }
        // A shortcut to system settings appears only for the two codes the user can resolve there.
        if (model.locationMessage in listOf("location_denied", "location_disabled")) {
            // Stays true while this branch remains composed, so the error text persists after a
            // failed attempt.
            var failed by remember { mutableStateOf(false) }
            TextButton(
                onClick = {
                    // Disabled location opens the system location settings, a denied permission opens the app details.
                    val intent = if (model.locationMessage == "location_disabled") Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    failed = runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isFailure
                },
                modifier = Modifier.testTag("locationSystemSettings"),
            content = LocationUISingletons.openSettingsLambda)
            if (failed) Text(stringResource(R.string.cannot_open_link))
        }
    }
}

@Composable
internal fun CandidatePanel(model: SandhyaModel, onSelected: () -> Unit) {
    val candidate = model.candidate ?: return
    val scope = rememberCoroutineScope()
    // Keying on candidate.id resets the name to the found name, the zone to empty and invalid to
    // false whenever a different candidate arrives; rememberSaveable keeps edits across
    // configuration changes.
    var name by rememberSaveable(candidate.id) { mutableStateOf(candidate.found.name) }
    var zone by rememberSaveable(candidate.id) { mutableStateOf("") }
    var invalid by rememberSaveable(candidate.id) { mutableStateOf(false) }
    // Computed once and sorted; the same list drives both the suggestions and the exact-match
    // validation.
    val zoneIds = remember { ZoneId.getAvailableZoneIds().sorted() }
    OutlinedCard(modifier = Modifier.fillMaxWidth().testTag("locationCandidate")) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.confirm_location_zone), style = MaterialTheme.typography.titleMedium)
            // Locale.ROOT keeps a dot as the decimal separator on every device; for example, 27.58
            // is shown as 27.58000.
            Text(
                String.format(Locale.ROOT, "%.5f, %.5f", candidate.found.latitude, candidate.found.longitude),
                modifier = Modifier.testTag("candidateCoordinates"),
            )
            // Accuracy appears only for GPS candidates and is truncated by toInt, so 12.9 shows as
            // 12.
            if (candidate.origin == PlaceOrigin.GPS) Text(stringResource(R.string.location_accuracy, candidate.accuracy.toInt()), style = MaterialTheme.typography.bodySmall)
            // Any edit clears the invalid flag, so the error disappears as soon as the user
            // changes input.
            OutlinedTextField(name, { name = it; invalid = false }, label = LocationUISingletons.placeNameLambda, modifier = Modifier.fillMaxWidth().testTag("candidateName"), singleLine = true)
            Text(stringResource(R.string.zone_confirmation_note), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(zone, { zone = it; invalid = false }, label = LocationUISingletons.timeZoneLambda, modifier = Modifier.fillMaxWidth().testTag("candidateZone"), singleLine = true)
            // Tapping a suggestion sets zone to an exact ID, and that makes zoneSuggestions return
            // an empty list, so the buttons disappear.
            zoneSuggestions(zone, zoneIds).forEach { suggestion ->
                TextButton({ zone = suggestion }) { Text(suggestion) }
            }
            if (invalid) Text(stringResource(R.string.invalid_place), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("invalidCandidate"))
            Button(
                onClick = {
                    if (name.isBlank() || name.length > 256 || zone.trim() !in zoneIds) invalid = true
                    else scope.launch { if (model.confirmCandidate(candidate.id, name, zone)) onSelected() }
                },
                enabled = !model.saving,
                modifier = Modifier.fillMaxWidth().testTag("confirmLocation"),
            content = LocationUISingletons.confirmLocationLambda)
            // Disabled while saving, like confirm, so the candidate cannot be cancelled in the
            // middle of a confirmation.
            TextButton(onClick = model::cancelCandidate, enabled = !model.saving, modifier = Modifier.testTag("cancelLocation"), content = LocationUISingletons.cancelLambda)
        }
    }
}

/**
 * Returns nothing for blank input or an exact ID. Otherwise it returns the first five sorted IDs
 * containing the text, ignoring case; for example, "kolk" yields "Asia/Kolkata".
 */
internal fun zoneSuggestions(zone: String, zoneIds: List<String>): List<String> =
    if (zone.isBlank() || zone in zoneIds) emptyList()
    else zoneIds.filter { it.contains(zone, ignoreCase = true) }.take(5)

@Composable
internal fun LocationMessage(code: String) {
    // Any code not listed, including unexpected ones, falls back to the generic
    // location_unavailable text.
    val text = when (code) {
        "location_denied" -> R.string.location_denied
        "location_disabled" -> R.string.location_disabled
        "location_timeout" -> R.string.location_timeout
        "location_inaccurate" -> R.string.location_inaccurate
        "reverse_unavailable" -> R.string.reverse_unavailable
        "geocoder_missing" -> R.string.geocoder_missing
        "search_query_short" -> R.string.search_query_short
        "search_empty" -> R.string.search_empty
        "search_failed" -> R.string.search_failed
        else -> R.string.location_unavailable
    }
    // The test tag carries the raw code, so tests can tell messages apart even when they share
    // fallback text.
    Text(stringResource(text), modifier = Modifier.testTag("locationMessage.$code"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
