/*
 * Builds the calendar, event and place screens that SandhyaApp switches between. Each reads its
 * data from SandhyaModel and moves between screens through Navigator or a back action. The
 * calendar screen shows a place header, first-launch and location prompts, a date bar with day
 * shifting and a date picker, and the day's practices, auspicious windows and events, with times
 * taken in the place's time zone. The event screen looks its event up by identifier in the current
 * day and backs out by itself when the event is gone. The place screen puts saved places, online
 * search results and a manual coordinate form into one lazy list, then returns to the recorded
 * screen once a place is chosen.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package link.gaudiya.sandhya

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch
import link.gaudiya.sandhya.ComposableSingletonsSandhyaAppKt as Labels
import link.gaudiya.sandhya.core.CalendarDay
import link.gaudiya.sandhya.core.CalendarFormat
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.core.TimeWindow
import link.gaudiya.sandhya.location.FoundPlace
import link.gaudiya.sandhya.location.PlaceOrigin

/** A window edge shows its day too when it falls on another local day than the calendar day. */
private fun edge(instant: Instant, day: CalendarDay, language: String): String =
    if (instant.atZone(day.place.zone).toLocalDate() == day.date) CalendarFormat.time(instant, day.place)
    else CalendarFormat.timeWithDay(instant, day.place, language)

/**
 * Joins both edges with an en dash. A window with no end shows its start followed by " – " and
 * nothing after. Each edge gains its day when it falls on another local day, as an end after
 * midnight does.
 */
private fun span(start: Instant, end: Instant?, day: CalendarDay, language: String) =
    edge(start, day, language) + " – " + (end?.let { edge(it, day, language) } ?: "")

/**
 * Practice kinds 0, 1 and 2 have names. DayContent skips practices of any other kind.
 */
private val practiceNames = mapOf(0 to R.string.gayatri, 1 to R.string.savitri, 2 to R.string.sarasvati)

/**
 * Main screen. onEvent receives the identifier of a tapped event.
 */
@Composable
internal fun CalendarScreen(model: SandhyaModel, nav: Navigator, onEvent: (String) -> Unit) {
    val language = model.preferences.language
    val place = model.preferences.place
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (place != null) {
                // With a place set, the header itself opens the place screen, and back from there
                // returns to the calendar.
                TextButton(onClick = { nav.go("place", "calendar") }, modifier = Modifier.weight(1f).testTag("openPlace")) {
                    Text(place.displayName(language), style = MaterialTheme.typography.titleLarge, color = Gold)
                }
            } else {
                Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = Gold)
            }
            TextButton(onClick = { nav.go("settings") }, modifier = Modifier.testTag("openSettings")) { Text(stringResource(R.string.settings)) }
        }
        // The first-launch prompt needs both no saved place and a model that reports ready.
        if (place == null && model.ready) {
            Text(stringResource(R.string.first_launch), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.tagline), color = Muted)
            Button(onClick = { nav.go("place", "calendar") }, modifier = Modifier.fillMaxWidth().testTag("chooseCity"), content = Labels.chooseCityLambda)
        }
        // Only a candidate whose origin is GPS brings this card; candidates from other origins do
        // not.
        if (model.candidate?.origin == PlaceOrigin.GPS) {
            SurfaceCard(Modifier.testTag("locationChanged")) {
                Text(stringResource(R.string.location_changed))
                Button(onClick = { nav.go("place", "calendar") }, modifier = Modifier.testTag("reviewLocation"), content = Labels.confirmLocationZoneLambda)
            }
        }
        // The date bar appears only once a place is set.
        if (place != null) DateBar(model, language)
        if (model.loading) Text(stringResource(R.string.calculating), Modifier.testTag("calculating"), color = Muted)
        // Known error codes get their own text, and any other code falls back to the generic
        // calculation failure. The tag keeps the raw code, and every error offers a retry.
        model.error?.let { code ->
            val text = when (code) {
                "invalid_date" -> R.string.invalid_date
                "initialize_failed" -> R.string.initialize_failed
                else -> R.string.calculation_failed
            }
            Text(stringResource(text), Modifier.testTag("error.$code"), color = MaterialTheme.colorScheme.error)
            Button(onClick = model::retry, modifier = Modifier.testTag("retry"), content = Labels.retryLambda)
        }
        SaveErrorText(model)
        // model.day is copied to a local so the null check below can smart-cast it.
        val day = model.day
        if (place != null && day != null) DayContent(day, language, onEvent)
    }
}

/**
 * Date row with previous and next buttons, a today mark, a back-to-today button and a picker
 * dialog whose open flag survives recreation.
 */
@Composable
private fun DateBar(model: SandhyaModel, language: String) {
    var choosing by rememberSaveable { mutableStateOf(false) }
    val day = model.day
    // The day's own date text is used only when the loaded day matches the selected date.
    // Otherwise, for example while a shifted date is still loading, the selected date is shown in
    // the long localized format of the chosen language.
    val dateText = if (day != null && day.date == model.selectedDate) day.dateText.text(language)
        else model.selectedDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.forLanguageTag(language)))
    val previous = stringResource(R.string.previous_day)
    val next = stringResource(R.string.next_day)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrows move the selected date by one day back or forward through the model.
        IconButton(
            onClick = { model.shiftDate(-1) },
            modifier = Modifier.testTag("previousDay").semantics { contentDescription = previous },
            content = Labels.previousDayLambda,
        )
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(dateText, Modifier.testTag("dateText"), style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            // The gold mark appears only while today is selected.
            if (model.selectedDate == model.today) Labels.sliderMarkLambda()
        }
        IconButton(
            onClick = { model.shiftDate(1) },
            modifier = Modifier.testTag("nextDay").semantics { contentDescription = next },
            content = Labels.nextDayLambda,
        )
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // The back-to-today button appears only when another date is selected.
        if (model.selectedDate != model.today) {
            TextButton(onClick = { model.returnToToday() }, modifier = Modifier.testTag("today"), content = Labels.backTodayLambda)
        }
        TextButton(onClick = { choosing = true }, modifier = Modifier.testTag("chooseDate")) { Text(stringResource(R.string.choose_date)) }
    }
    if (choosing) {
        // The picker works in UTC midnights.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = model.selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
            yearRange = 1800..2199,
        )
        // The selected date goes in as its UTC midnight in epoch milliseconds and comes back out
        // at UTC, so the device's own zone cannot shift it by a day. Confirming with no selection
        // just closes the dialog. Years outside 1800 to 2199 cannot be picked.
        DatePickerDialog(
            onDismissRequest = { choosing = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { model.selectDate(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                        choosing = false
                    },
                    modifier = Modifier.testTag("confirmDate"),
                ) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = { TextButton(onClick = { choosing = false }) { Text(stringResource(R.string.cancel)) } },
        ) { DatePicker(state) }
    }
}

/**
 * When the day is not available, one notice takes the place of the practices. Otherwise the
 * practices are listed sorted by kind, each with its time and window. The auspicious windows and
 * events follow in both cases.
 */
@Composable
private fun DayContent(day: CalendarDay, language: String, onEvent: (String) -> Unit) {
    if (!day.available) {
        SurfaceCard(Modifier.testTag("unavailable")) {
            // An empty practice list selects the no-solar-event text, and a non-empty one the
            // no-sunrise text.
            Text(stringResource(if (day.practices.isEmpty()) R.string.no_solar_event else R.string.no_sunrise))
            Text(stringResource(R.string.polar_note), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    } else {
        day.practices.sortedBy { it.kind }.forEach { practice ->
            val name = practiceNames[practice.kind] ?: return@forEach
            SurfaceCard(Modifier.testTag("practice.${practice.kind}")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(name), Modifier.weight(1f), color = Gold, style = MaterialTheme.typography.titleMedium)
                    // The practice time is shown without a day, while its window edges may carry
                    // one.
                    Text(CalendarFormat.time(practice.time, day.place), style = MaterialTheme.typography.headlineSmall)
                }
                Text(span(practice.windowStart, practice.windowEnd, day, language), color = Muted)
            }
        }
        Text(stringResource(R.string.local_times), color = Muted, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.practice_explainer), color = Muted, style = MaterialTheme.typography.bodySmall)
    }
    // The heading appears only when at least one of the two windows exists.
    if (day.brahma != null || day.parana != null) Text(stringResource(R.string.auspicious), color = Gold)
    day.brahma?.let { WindowCard("brahma", stringResource(R.string.brahma), it, day, language) }
    // A parana with an end is a normal window card. Without one, only "after" its start is shown.
    day.parana?.let { parana ->
        if (parana.end != null) WindowCard("parana", stringResource(R.string.parana), parana, day, language)
        else SurfaceCard(Modifier.testTag("parana")) {
            Text(stringResource(R.string.parana_after), color = Gold)
            Text(edge(parana.start, day, language), color = Muted)
        }
    }
    day.events.forEach { event ->
        SurfaceCard(Modifier.clickable { onEvent(event.identifier) }.testTag("event.${event.identifier}")) {
            val title = event.names.text(language)
            Text(title, color = Gold, style = MaterialTheme.typography.titleMedium)
            // The category line is hidden when blank or equal to the title, and the fasting line
            // when blank.
            event.categoryNames.text(language).takeIf { it.isNotBlank() && it != title }?.let { Text(it, color = Muted) }
            event.fastingNames.text(language).takeIf { it.isNotBlank() }?.let { Text(it) }
            event.mahadvadashi?.let { Text(it, color = Muted) }
        }
    }
}

/**
 * Card showing a title and a window's span, tagged for tests.
 */
@Composable
private fun WindowCard(tag: String, title: String, window: TimeWindow, day: CalendarDay, language: String) {
    SurfaceCard(Modifier.testTag(tag)) {
        Text(title, color = Gold)
        Text(span(window.start, window.end, day, language))
    }
}

/**
 * The event is looked up again on each composition, so a recalculated day either refreshes the
 * details or takes the branch below.
 */
@Composable
internal fun EventScreen(model: SandhyaModel, id: String?, onBack: () -> Unit) {
    val language = model.preferences.language
    val event = model.day?.events?.firstOrNull { it.identifier == id }
    PageHeader(stringResource(R.string.event_details), onBack)
    if (event == null) {
        // The day is being recalculated, or it no longer has this event.
        if (model.loading) Text(stringResource(R.string.calculating), Modifier.padding(16.dp), color = Muted)
        else LaunchedEffect(Unit) { onBack() }
        // Returning here skips the details. When not loading, the effect calls onBack once on
        // entering this state.
        return
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("eventDetails"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(event.names.text(language), color = Gold, style = MaterialTheme.typography.titleLarge)
        // An event without descriptions shows a fixed no-description text.
        Text(event.descriptions?.text(language) ?: stringResource(R.string.no_description))
        (if (language == "ru") event.detailsRu else event.detailsEn).forEach { Text(it, color = Muted) }
        // The source reference is printed as given, below the language-specific details.
        Text(event.sourceReference, color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Places equal in zone, coordinates and name get the same key, and distinctBy below merges them
 * into one entry.
 */
private fun placeKey(place: CalendarPlace) = "place.${place.timeZoneID}.${place.latitude}.${place.longitude}.${place.name}"
/**
 * Search results are keyed by coordinates and name only.
 */
private fun foundKey(found: FoundPlace) = "found.${found.latitude}.${found.longitude}.${found.name}"

/**
 * Place picker. Saved places, a candidate panel, search and a manual form share one lazy list and
 * one scroll state.
 */
@Composable
internal fun PlaceScreen(model: SandhyaModel, nav: Navigator, onBack: () -> Unit) {
    val language = model.preferences.language
    val scope = rememberCoroutineScope()
    // Choosing a place returns to the recorded return screen by writing screen directly. Unlike
    // nav.go, this leaves any notification return pending.
    val onSelected = remember(nav) { { nav.screen.value = nav.returnScreen.value } }
    // Identical entries are shown once, so list keys stay unique.
    val places = remember(model.places) { model.places.distinctBy(::placeKey) }
    val results = remember(model.searchResults) { model.searchResults.distinctBy(::foundKey) }
    var query by rememberSaveable { mutableStateOf("") }
    var manual by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var latitude by rememberSaveable { mutableStateOf("") }
    var longitude by rememberSaveable { mutableStateOf("") }
    // Kept as a state object, because the zone suggestion items write into it when tapped.
    val zone = rememberSaveable { mutableStateOf("") }
    var invalid by rememberSaveable { mutableStateOf(false) }
    // All zone IDs known to the runtime, sorted once for this screen.
    val zoneIds = remember { ZoneId.getAvailableZoneIds().sorted() }
    // Suggestions are recomputed on every change to the typed zone.
    val suggestions = remember(zone.value) { zoneSuggestions(zone.value, zoneIds) }
    val search = { model.searchPlaces(query) }
    // Trims the text and accepts a decimal comma, so " 55,75 " parses as 55.75. Any other
    // non-numeric text gives null.
    fun number(text: String) = text.trim().replace(',', '.').toDoubleOrNull()
    val field = Modifier.fillMaxWidth()

    // A new candidate (a tapped search result or a location fix) brings its confirm panel, the
    // list's second item, into view.
    val listState = rememberLazyListState()
    // Runs whenever the candidate changes; a change to null does nothing.
    LaunchedEffect(model.candidate) { if (model.candidate != null) listState.animateScrollToItem(1) }

    PageHeader(stringResource(R.string.choose_city), onBack)
    // Item order: current location, candidate, save error, saved places, search, results, then the
    // manual form.
    LazyColumn(Modifier.fillMaxSize(), listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { CurrentLocationPanel(model) }
        item { CandidatePanel(model, onSelected) }
        item { SaveErrorText(model) }
        item(content = Labels.offlineCitiesLambda)
        // An empty saved list shows a note instead of place items.
        if (places.isEmpty()) item(content = Labels.noCitiesLambda)
        else items(
            count = places.size,
            key = PlaceItemsKey({ placeKey(it as CalendarPlace) }, places),
            contentType = PlaceItemsContentType(PlaceScreenNoItemContentType, places),
            itemContent = PlaceScreenCalendarPlaceItem(places, model, scope, onSelected, language),
        )
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = Labels.searchCitiesLambda,
                    modifier = field.testTag("searchField"),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                )
                // The button and the keyboard's search action call the same lambda. Only the
                // button is disabled during a search.
                Button(onClick = search, enabled = !model.searching, modifier = field.testTag("searchOnline")) {
                    Text(stringResource(R.string.search_online))
                }
                if (model.searching) Text(stringResource(R.string.searching), Modifier.testTag("searching"), color = Muted)
                Text(stringResource(R.string.search_network_note), color = Muted, style = MaterialTheme.typography.bodySmall)
                model.searchMessage?.let { LocationMessage(it) }
            }
        }
        // Deduplicated search results follow the search box, keyed by foundKey.
        items(
            count = results.size,
            key = PlaceItemsKeyLookup({ foundKey(it as FoundPlace) }, results),
            contentType = PlaceItemsContentTypeLookup(PlaceItemsNullContentType, results),
            itemContent = PlaceScreenFoundPlaceItem(results, model),
        )
        item {
            // Shows or hides the manual entry items below.
            OutlinedButton(onClick = { manual = !manual }, modifier = field.testTag("manualEntry"), content = Labels.manualEntryLambda)
        }
        if (manual) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val decimal = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    // Editing any field hides a previous invalid-place note.
                    OutlinedTextField(name, { name = it; invalid = false }, field.testTag("manualName"), label = Labels.placeNameLambda, singleLine = true)
                    OutlinedTextField(latitude, { latitude = it; invalid = false }, field.testTag("manualLatitude"), label = Labels.latitudeLambda, singleLine = true, keyboardOptions = decimal)
                    OutlinedTextField(longitude, { longitude = it; invalid = false }, field.testTag("manualLongitude"), label = Labels.longitudeLambda, singleLine = true, keyboardOptions = decimal)
                    OutlinedTextField(zone.value, { zone.value = it; invalid = false }, field.testTag("manualZone"), label = Labels.timeZoneLambda, singleLine = true)
                }
            }
            // One item per suggested zone, keyed "zone." plus the zone ID.
            items(
                count = suggestions.size,
                key = PlaceItemsKey({ "zone.$it" }, suggestions),
                contentType = PlaceScreenItemContentType({ "zone" }, suggestions),
                itemContent = PlaceItemContent(suggestions, zone),
            )
            item(content = Labels.zoneNoteLambda)
            if (invalid) item(content = Labels.invalidPlaceLambda)
            item {
                // Both coordinates must parse and the resulting place must pass isValid; otherwise
                // the invalid note shows. Name and zone are trimmed first. A valid place goes to
                // choosePlaceThenSelect together with onSelected in a coroutine. The button is
                // disabled while a save is running.
                Button(
                    onClick = {
                        val lat = number(latitude)
                        val lon = number(longitude)
                        val place = if (lat != null && lon != null) CalendarPlace(name.trim(), lat, lon, zone.value.trim()) else null
                        if (place == null || !place.isValid) invalid = true
                        else scope.launch { choosePlaceThenSelect(model, place, onSelected) }
                    },
                    enabled = !model.saving,
                    modifier = field.testTag("useCoordinates"),
                    content = Labels.useCoordinatesLambda,
                )
            }
        }
    }
}
