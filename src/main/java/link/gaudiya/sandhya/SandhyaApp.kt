/*
 * Hosts the app's root composable. It picks the screen from a saved string name, applies a dark
 * gold colour scheme, and wraps everything in a context localized to the chosen language. Three
 * saveable states are shared by Navigator for forward moves and by sandhyaAppBack and the back
 * action objects for backward moves: the current screen, the screen the place picker returns to,
 * and the screen a notification pulled the user away from. Opening counters from the model and the
 * update model are compared with saved "seen" counts, so each new notification or update opening
 * is acted on once. The file also holds the shared header, card and save-error pieces, plus the
 * settings and licence-source screens.
 */
package link.gaudiya.sandhya

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import link.gaudiya.sandhya.ComposableSingletonsSandhyaAppKt as Labels
import link.gaudiya.sandhya.reminders.localizedContext
import link.gaudiya.sandhya.updates.UpdateModel

/**
 * Accent colour for titles, highlighted names and the today mark; it is also the scheme's primary
 * colour.
 */
val Gold = Color(0xFFE2B455)
/**
 * Secondary text colour, used directly by screens and as the scheme's onSurfaceVariant.
 */
val Muted = Color(0xFFB4A88F)

/**
 * A single dark scheme. SandhyaApp passes it to MaterialTheme unconditionally, so the app looks
 * the same whatever the system theme.
 */
private val SandhyaColors = darkColorScheme(
    primary = Gold,
    onPrimary = Color(0xFF2A1E05),
    primaryContainer = Color(0xFF5A4312),
    onPrimaryContainer = Color(0xFFFFE3A8),
    secondary = Color(0xFFD9C29A),
    onSecondary = Color(0xFF2B2213),
    background = Color(0xFF14110D),
    onBackground = Color(0xFFF1E9DA),
    surface = Color(0xFF14110D),
    onSurface = Color(0xFFF1E9DA),
    surfaceVariant = Color(0xFF2A241B),
    onSurfaceVariant = Muted,
    surfaceContainerLowest = Color(0xFF0F0D0A),
    surfaceContainerLow = Color(0xFF1B1712),
    surfaceContainer = Color(0xFF201B15),
    surfaceContainerHigh = Color(0xFF2A241B),
    surfaceContainerHighest = Color(0xFF342D22),
    outline = Color(0xFF7D715C),
    error = Color(0xFFFFB4A9),
    onError = Color(0xFF5F1410),
)

/**
 * Title row with a back button. The localized "back" string is read here and set as the button's
 * content description, so accessibility services can name the icon-only button, and tests can also
 * find it by the "back" tag.
 */
@Composable
fun PageHeader(title: String, onBack: () -> Unit) {
    val back = stringResource(R.string.back)
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.testTag("back").semantics { contentDescription = back },
            content = Labels.backArrowLambda,
        )
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The caller's modifier comes first and fillMaxWidth is appended to it. Children stack in a column
 * with 16 dp padding and 8 dp gaps, so callers only supply content.
 */
@Composable
fun SurfaceCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** The small gold bar under the date that marks today. */
@Composable
fun SliderMark() {
    // The 4 dp top padding separates the 28 × 3 dp bar from the date text above it.
    Box(Modifier.padding(top = 4.dp).size(width = 28.dp, height = 3.dp).background(Gold, RoundedCornerShape(2.dp)))
}

/**
 * Back navigation: a screen left behind by a notification comes first; otherwise each sub-screen goes
 * to its parent (place to where it was opened from), and the calendar has no back.
 */
internal fun sandhyaAppBack(
    screen: MutableState<String>,
    returnScreen: MutableState<String>,
    notificationReturn: MutableState<String?>,
) {
    // A pending notification return takes priority and is cleared as it is used, so the next back
    // press falls through to the parent rule. Example: on "settings" a notification switches to
    // "calendar" and leaves "settings" pending. Back returns to "settings", and a second back goes
    // to "calendar".
    val pending = notificationReturn.value
    if (pending != null) {
        notificationReturn.value = null
        screen.value = pending
        return
    }
    // Example: "place" opened from "notifications" returns to "notifications" through
    // returnScreen, and "notifications" then goes to "settings". "settings", "event", "calendar"
    // and any unknown name all land on "calendar".
    screen.value = when (screen.value) {
        "place" -> returnScreen.value
        "notifications", "updates", "sources" -> "settings"
        else -> "calendar"
    }
}

/** Forward navigation shared by the screens; [from] is where the place screen returns to. */
internal class Navigator(
    val screen: MutableState<String>,
    val returnScreen: MutableState<String>,
    val notificationReturn: MutableState<String?>,
) {
    /**
     * returnScreen is written only when from is given. go("notifications") therefore leaves an
     * earlier "settings" return target as it was, and the place screen still returns there.
     */
    fun go(target: String, from: String? = null) {
        from?.let { returnScreen.value = it }
        // Moving on by hand ends the detour a notification started.
        notificationReturn.value = null
        screen.value = target
    }
}

/**
 * Root composable. It recomposes when the model's language, its counters or any of the three
 * navigation states change.
 */
@Composable
fun SandhyaApp(model: SandhyaModel, updates: UpdateModel) {
    val language = model.preferences.language
    val base = LocalContext.current
    // Texts follow the app's language, not the device's.
    val context = remember(base, language) { localizedContext(base, language) }
    // These owners are read from the outer composition before the locals are replaced. Either may
    // be null; listOfNotNull then drops its entry and the outer value stays in effect.
    val registryOwner = LocalActivityResultRegistryOwner.current
    val backOwner = LocalOnBackPressedDispatcherOwner.current
    // The configuration is replaced along with the context, so configuration-based lookups also
    // see the localized resources.
    val locals = listOfNotNull(
        LocalContext provides context,
        LocalConfiguration provides context.resources.configuration,
        // The localized context is no activity, so these owners are handed on explicitly.
        registryOwner?.let { LocalActivityResultRegistryOwner provides it },
        backOwner?.let { LocalOnBackPressedDispatcherOwner provides it },
    ).toTypedArray()
    // Screen names are plain strings kept with rememberSaveable, so they survive activity
    // recreation. "calendar" is the start screen and the fallback for any unknown name in the when
    // below.
    val screen = rememberSaveable { mutableStateOf("calendar") }
    val returnScreen = rememberSaveable { mutableStateOf("calendar") }
    val notificationReturn = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on the three state objects, which stay the same across recompositions, so one
    // Navigator is kept for the whole composition.
    val nav = remember(screen, returnScreen, notificationReturn) { Navigator(screen, returnScreen, notificationReturn) }
    // This starts at the model's current count, so an opening from before this composition is not
    // treated as new. The update counter starts at zero instead, so a positive updates.openCount
    // on the first run opens the updates screen.
    var seenNotifications by rememberSaveable { mutableIntStateOf(model.notificationOpenCount) }
    var seenUpdates by rememberSaveable { mutableIntStateOf(0) }
    // Only a rise above the seen count acts; an equal or lower count does nothing. Off the
    // calendar, the current screen becomes the notification return and the calendar is shown. On
    // the calendar, only the seen count changes.
    LaunchedEffect(model.notificationOpenCount) {
        // The model has already selected the notification's date.
        if (model.notificationOpenCount > seenNotifications) {
            seenNotifications = model.notificationOpenCount
            if (screen.value != "calendar") {
                notificationReturn.value = screen.value
                screen.value = "calendar"
            }
        }
    }
    // This goes through Navigator, which clears any pending notification return and leaves the
    // place return target untouched.
    LaunchedEffect(updates.openCount) {
        if (updates.openCount > seenUpdates) {
            seenUpdates = updates.openCount
            nav.go("updates")
        }
    }
    // The effect runs at start and after every screen change, and calls cancelSearch whenever the
    // screen is not "place". Leaving the place screen therefore stops a running search.
    LaunchedEffect(screen.value) { if (screen.value != "place") model.cancelSearch() }
    // Identifier of the event tapped on the calendar, saved so the event screen can look it up
    // again after recreation.
    val eventID = rememberSaveable { mutableStateOf<String?>(null) }

    // The spread array installs the localized context and configuration, plus whichever activity
    // owners were found above.
    CompositionLocalProvider(*locals) {
        MaterialTheme(colorScheme = SandhyaColors) {
            // Keyed on the same three states as every per-screen back action, so each is built
            // once and keeps its identity across recompositions.
            val systemBack = remember(screen, returnScreen, notificationReturn) { SystemBackAction(screen, returnScreen, notificationReturn) }
            // System back is taken over only when there is somewhere to go: off the calendar, or
            // on it with a pending notification return. Otherwise the press passes to the next
            // handler.
            BackHandler(enabled = screen.value != "calendar" || notificationReturn.value != null, onBack = systemBack)
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // safeDrawingPadding keeps every screen's content clear of system bars and
                // cutouts.
                Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                    // Each screen other than the calendar gets its own back action, and all of
                    // them end in sandhyaAppBack. A calendar event tap stores the identifier
                    // before navigating, so the event screen reads it on the next composition.
                    when (screen.value) {
                        "place" -> PlaceScreen(model, nav, remember(screen, returnScreen, notificationReturn) { PlaceBackAction(screen, returnScreen, notificationReturn) })
                        "settings" -> SettingsScreen(model, nav, remember(screen, returnScreen, notificationReturn) { SettingsBackAction(screen, returnScreen, notificationReturn) })
                        "notifications" -> NotificationSettingsScreen(
                            model,
                            onBack = remember(screen, returnScreen, notificationReturn) { NotificationsBackAction(screen, returnScreen, notificationReturn) },
                            onPlace = { nav.go("place", "notifications") },
                        )
                        "updates" -> UpdatesScreen(updates, language, remember(screen, returnScreen, notificationReturn) { UpdatesBackAction(screen, returnScreen, notificationReturn) })
                        "sources" -> SourcesScreen(remember(screen, returnScreen, notificationReturn) { SourcesBackAction(screen, returnScreen, notificationReturn) })
                        "event" -> EventScreen(model, eventID.value, remember(screen, returnScreen, notificationReturn) { EventBackAction(screen, returnScreen, notificationReturn) })
                        else -> CalendarScreen(model, nav) { eventID.value = it; nav.go("event") }
                    }
                }
            }
        }
    }
}

/**
 * Shows nothing when the model has no save error. Any code other than "place_save_failed" gets the
 * preferences-write text, while the test tag still carries the actual code.
 */
@Composable
internal fun SaveErrorText(model: SandhyaModel) {
    val code = model.saveError ?: return
    val text = if (code == "place_save_failed") R.string.place_save_failed else R.string.preferences_write_failed
    Text(stringResource(text), modifier = Modifier.testTag("saveError.$code"), color = MaterialTheme.colorScheme.error)
}

/**
 * Settings page. It has the language buttons that save through the model, entries leading to the
 * place, notification, update and source screens, an about card, and support links opened as
 * external intents.
 */
@Composable
private fun SettingsScreen(model: SandhyaModel, nav: Navigator, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var linkFailed by remember { mutableStateOf(false) }
    // linkFailed is set on every attempt, so a successful later attempt hides an error left by an
    // earlier one.
    fun open(action: String, uri: String) {
        // Nothing may handle the link; NEW_TASK because the localized context is no activity.
        linkFailed = runCatching {
            context.startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isFailure
    }
    PageHeader(stringResource(R.string.settings), onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SurfaceCard {
            Text(stringResource(R.string.language), color = Gold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two offered languages are fixed. The saved language gets a filled button and
                // the other an outlined one. Both are disabled while a save is in progress, so a
                // second change cannot start mid-save.
                listOf("ru" to "Русский", "en" to "English").forEach { (code, name) ->
                    val action = remember(model, code) { SettingsLanguageAction(model, code) }
                    val active = model.preferences.language == code
                    // The selected semantics lets accessibility services and tests see which
                    // language is active.
                    val modifier = Modifier.testTag("language.$code").semantics { selected = active }
                    // Each click launches a coroutine in the screen's scope and invokes the action
                    // with that coroutine's scope.
                    val onClick: () -> Unit = { scope.launch { action(this) } }
                    if (active) Button(onClick, modifier, enabled = !model.saving) { Text(name) }
                    else OutlinedButton(onClick, modifier, enabled = !model.saving) { Text(name) }
                }
            }
            // A failed language save is reported right under the language buttons.
            SaveErrorText(model)
        }
        SurfaceCard {
            // Opens the place screen with "settings" as its return target, so both back and
            // choosing a place come back here.
            TextButton(onClick = { nav.go("place", "settings") }, modifier = Modifier.testTag("openLocation"), content = Labels.locationLambda)
            // The current place's name follows the saved language. The line is missing when no
            // place is set.
            model.preferences.place?.let { Text(it.displayName(model.preferences.language), color = Muted) }
            TextButton(onClick = { nav.go("notifications") }, modifier = Modifier.testTag("openNotifications"), content = Labels.notificationsLambda)
        }
        // Here the whole card is clickable and tagged, rather than a button inside it.
        SurfaceCard(Modifier.clickable { nav.go("updates") }.testTag("openUpdates"), Labels.updatesLambda)
        SurfaceCard {
            TextButton(onClick = { nav.go("sources") }, modifier = Modifier.testTag("openSources"), content = Labels.sourcesLambda)
        }
        SurfaceCard(content = Labels.aboutLambda)
        SurfaceCard {
            Text(stringResource(R.string.support_privacy), color = Gold)
            TextButton(
                onClick = { open(Intent.ACTION_VIEW, "https://privacy.example/sandhya") },
                modifier = Modifier.testTag("privacyPolicy"),
                content = Labels.privacyPolicyLambda,
            )
            TextButton(
                onClick = { open(Intent.ACTION_SENDTO, "mailto:support@sandhya.example") },
                modifier = Modifier.testTag("supportEmail"),
                content = Labels.supportEmailLambda,
            )
            // Shown after the last link attempt failed. It stays until a later attempt succeeds or
            // this screen leaves composition, which resets the remembered flag.
            if (linkFailed) Text(stringResource(R.string.cannot_open_link), Modifier.testTag("cannotOpenLink"), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Lists the licence sources as selectable items and shows the selected text split into paragraphs.
 * If loading the texts throws, the list is simply empty.
 */
@Composable
private fun SourcesScreen(onBack: () -> Unit) {
    val context: Context = LocalContext.current
    // Loaded once while this screen stays composed. Each entry pairs a title (first) with its text
    // (second).
    val texts = remember { runCatching { loadLicenseTexts(context) }.getOrDefault(emptyList()) }
    // The first title is preselected. With no texts the selection is an empty string, and the
    // paragraph list stays empty.
    val selected = rememberSaveable { mutableStateOf(texts.firstOrNull()?.first.orEmpty()) }
    // Paragraphs are split at blank lines, which may hold spaces or use CRLF endings, then
    // trimmed, and empty pieces are dropped. Example: "A\r\n\r\nB\n \nC" gives A, B and C.
    val paragraphs = remember(texts, selected.value) {
        texts.firstOrNull { it.first == selected.value }?.second.orEmpty()
            .split(Regex("\\r?\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
    }
    // Licence texts repeat paragraphs, so those are keyed by position.
    val paragraphKeys = remember(paragraphs) { List(paragraphs.size) { "paragraph.$it" } }
    PageHeader(stringResource(R.string.sources), onBack)
    // Items in order: one per source title, then the selected title, then that text's paragraphs.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Source items are keyed by their title, so titles need to be distinct for the keys to
        // stay unique.
        items(
            count = texts.size,
            key = ItemKeyAt({ it.first }, texts),
            contentType = ItemContentTypeAt(NullContentType, texts),
            itemContent = { SourceItemContent(it, texts, selected) },
        )
        // Heading for the selected source; it is empty when no texts loaded.
        item { Text(selected.value, Modifier.testTag("sourceTitle"), color = Gold, style = MaterialTheme.typography.titleMedium) }
        // Paragraph items take their keys from paragraphKeys by index, not from the paragraph
        // text.
        items(
            count = paragraphs.size,
            key = SourceItemKeyAt({ it }, paragraphKeys),
            contentType = SourceItemContentTypeAt(NullContentType, paragraphs),
            itemContent = { ParagraphItemContent(it, paragraphs) },
        )
    }
}
