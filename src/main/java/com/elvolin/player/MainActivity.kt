/*
 * Builds the app's Compose UI: the activity shows a root that first asks for a layout, then waits
 * on activation, then opens the player. The player root remembers all screen state and passes it
 * to effect functions and screens. A string page name, together with the playing, live and series
 * states, picks one screen in priority order. Busy and loading pages come first and cover
 * everything else. The shared buttons show focus with a turquoise fill and a thick border, for
 * remote and D-pad use. The "display" preferences hold the layout mode and the refresh-reminder
 * days, which Welcome, Home and Appearance all read or write.
 */
package com.elvolin.player

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.MutableState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val Indigo = Color(0xFF3E54D3)
internal val Blue = Color(0xFF4F80E2)
private val Turquoise = Color(0xFF15CDCA)
internal val Mint = Color(0xFF4FE0B6)

/**
 * Formats whole minutes and zero-padded seconds, for example 125000 ms gives "2:05". Minutes are
 * not wrapped at an hour, so 3725000 ms gives "62:05".
 */
fun playbackTime(positionMs: Long): String {
    return "%d:%02d".format(positionMs / 60000, positionMs / 1000 % 60)
}

/**
 * Stacks the two wordmark lines: the large bold name in the primary color over a small subtitle,
 * whose letter spacing comes from the spaces in its own text.
 */
@Composable
internal fun SmallBrand() {
    Column {
        Text(
            uiText("ALtra"),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            uiText("P L A Y E R"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}

// Outlined button that fills and outlines itself in turquoise while it holds focus.
@Composable
fun FocusButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    fill: Boolean = false,
    visibleOutline: Boolean = false,
    iconOnEnd: Boolean = false,
    favorite: Boolean = false,
    requestInitialFocus: Boolean = false,
) {
    // Comes from hasFocus, so it is true while the button or anything inside it holds focus. It
    // drives the fill, the border and the content color.
    var focused by remember { mutableStateOf(false) }
    val initialFocus = remember { FocusRequester() }
    // Waits one frame so the focusRequester modifier below is attached before the request.
    // runCatching drops the failure that requestFocus raises if the requester is still unattached.
    // The Unit key runs this once each time the effect enters composition.
    if (requestInitialFocus) LaunchedEffect(Unit) { withFrameNanos {}; runCatching { initialFocus.requestFocus() } }
    val colors = ButtonDefaults.outlinedButtonColors(
        containerColor = when {
            // Focus outranks selected, so a focused selected button shows turquoise rather than
            // indigo.
            focused -> Turquoise
            selected -> Indigo
            else -> Color.Transparent
        },
    )
    val shape = RoundedCornerShape(5.dp)
    // Focus always gets the 3 dp turquoise border. Otherwise there is no border unless
    // visibleOutline is set, which gives a thin border in the theme outline color.
    val border = when {
        focused -> BorderStroke(3.dp, Turquoise)
        !visibleOutline -> null
        else -> BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    }
    // The requester is attached only when initial focus is asked for. canFocus follows enabled, so
    // D-pad navigation skips a disabled button. The selected flag is exposed to accessibility
    // services.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        colors = colors,
        border = border,
        shape = shape,
        modifier = modifier
            .heightIn(min = controlHeight())
            .then(if (requestInitialFocus) Modifier.focusRequester(initialFocus) else Modifier)
            .semantics { this.selected = selected }
            .onFocusChanged { focused = it.hasFocus }
            .focusProperties { canFocus = enabled },
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // Black on the turquoise focus fill, white on the indigo selected fill, and the theme's
        // onSurface color on the transparent fill.
        val contentColor = if (focused) Color.Black else if (selected) Color.White else MaterialTheme.colorScheme.onSurface
        // A favorite shows the favorite mark in place of the label's own icon.
        val icon = if (favorite) R.drawable.ic_favorite_border else playerControlIcon(label)
        // The size is chosen once here and used for the icon in either position.
        val iconSize = if (tvLayout()) 24.dp else 20.dp
        // A null icon draws neither the icon nor its spacer. With iconOnEnd the icon moves after
        // the label instead.
        if (!iconOnEnd) icon?.let {
            Icon(painter = painterResource(it), contentDescription = null, modifier = Modifier.size(iconSize), tint = contentColor)
            Spacer(Modifier.width(6.dp))
        }
        // A disabled button dims only the label to 38% alpha, while the icon keeps its full tint.
        // A selected button also bolds the label.
        Text(
            uiText(label),
            color = contentColor.copy(alpha = if (enabled) 1f else 0.38f),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The weighted spacer pushes an end icon to the far edge of a wide button, as in Welcome's
        // full-width options.
        if (fill) Spacer(Modifier.weight(1f))
        if (iconOnEnd) icon?.let {
            Spacer(Modifier.width(6.dp))
            // Only the favorite mark gets a content description and its own fixed tint. Every
            // other icon is decorative, because the label text already names the button.
            Icon(painter = painterResource(it), contentDescription = if (favorite) uiText("Favorites") else null, modifier = Modifier.size(iconSize), tint = if (favorite) Color(0xFFE84A6F) else contentColor)
        }
    }
}

// Icon button in a 48 dp slot; the description is shown beside the icon as well as read out.
@Composable
fun SymbolButton(@DrawableRes icon: Int, description: String, onClick: () -> Unit) {
    // Same focus signal as FocusButton, but this button has no selected, disabled or outlined
    // states, and it has a fixed 48 dp minimum height.
    var focused by remember { mutableStateOf(false) }
    val label = uiText(description)
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp).onFocusChanged { focused = it.hasFocus },
        colors = ButtonDefaults.outlinedButtonColors(containerColor = if (focused) Turquoise else Color.Transparent),
        border = if (focused) BorderStroke(3.dp, Turquoise) else null,
        shape = RoundedCornerShape(5.dp),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
        val contentColor = if (focused) Color.Black else MaterialTheme.colorScheme.onSurface
        // The icon is decorative because the text beside it is what accessibility reads.
        Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = contentColor)
        Spacer(Modifier.width(4.dp))
        Text(label, color = contentColor, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Layout picker shown until a mode is stored. It reports the internal name "TV" or "Phone" to
 * onPick, never the visible label.
 */
@Composable
internal fun Welcome(tv: Boolean, onPick: (String) -> Unit) {
    val firstOption = remember { FocusRequester() }
    // Same one-frame wait as FocusButton, so the first option's requester is attached before focus
    // is requested.
    LaunchedEffect(Unit) { withFrameNanos {}; runCatching { firstOption.requestFocus() } }
    // A leanback device lists TV first, and any other device lists Phone first.
    val firstOptionName = if (tv) "TV" else "Phone"
    val secondOptionName = if (tv) "Phone" else "TV"
    IntroDesign {
        // At 700 dp or wider the column takes 49% of the width, otherwise 59%, anchored to the end
        // edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxWidth(if (maxWidth >= 700.dp) 0.49f else 0.59f)
                .padding(end = 24.dp, start = 8.dp),
        ) {
            Text(
                uiText("Choose your layout"),
                color = Color.White,
                fontFamily = IntroFont,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The current device's layout comes first, gets initial focus and is marked as recommended.
            listOf(firstOptionName, secondOptionName).forEachIndexed { index, name ->
                val visibleName = if (name == "TV") "TV" else "Phone / Tablet"
                // Only index 0 carries the focus requester. The click passes the internal name,
                // for example "Phone" while the button reads "Phone / Tablet".
                FocusButton(visibleName, { onPick(name) }, Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(firstOption) else Modifier), fill = true, visibleOutline = false)
                // The hint sits directly under the first option.
                if (index == 0) Text(uiText("Recommended"), color = Color(0xFFA9C5CD), fontFamily = IntroFont, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Hosts AppRoot. Everything the app shows is composed from setContent.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot(this) }
    }

    // Plain accessors of the root's state, called by the effect bodies in other files.
    companion object {
        internal fun isLibraryReady(session: LibrarySession): Boolean = session.ready
        internal fun isForeground(foreground: MutableState<Boolean>): Boolean = foreground.value
        internal fun library(library: LibrarySession): LibraryState = library.library
        internal fun isEpgEnabled(epgEnabled: MutableState<Boolean>): Boolean = epgEnabled.value
        internal fun liveViewing(liveViewing: MutableState<LibraryItem?>): LibraryItem? = liveViewing.value
        internal fun setGuideMessage(guideMessage: MutableState<String>, value: String) { guideMessage.value = value }
        internal fun setSectionError(sectionError: MutableState<String>, value: String) { sectionError.value = value }
        internal fun setSectionBusy(sectionBusy: MutableState<Boolean>, value: Boolean) { sectionBusy.value = value }
    }
}

// The gates in order: a layout must be chosen, then activation must allow the player.
@Composable
private fun AppRoot(activity: MainActivity) {
    // The same "display" preferences file is read by Home and written by Welcome and Appearance.
    val display = remember { activity.getSharedPreferences("display", Context.MODE_PRIVATE) }
    // Null until a layout is chosen. The null value keeps the Welcome picker on screen.
    val mode = remember { mutableStateOf(display.getString("mode", null)) }
    // Re-runs each time the mode changes, including a change made from Appearance.
    LaunchedEffect(mode.value) { syncRequestedOrientation(activity, mode) }
    // Read once. It orders Welcome's options and is passed on to the player root.
    val tvLeanback = remember { activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) }
    MaterialTheme(colorScheme = darkColorScheme()) {
        // A long press that a screen has handled sends no further key events on to the others.
        Surface(Modifier.fillMaxSize().onPreviewKeyEvent { it.consumeMediaKey() }) {
            // The early return keeps activation from being composed at all until a mode is stored.
            if (mode.value == null) {
                // apply writes in the background, and the state update recomposes at once, so the
                // app does not wait on the disk.
                Welcome(tvLeanback) { display.edit().putString("mode", it).apply(); mode.value = it }
                return@Surface
            }
            // Initializing shows a loading page, refusal shows the activation screen, and only an
            // allowed state reaches the player.
            val activation = rememberActivation()
            when {
                activation.initializing -> LoadingPage("Starting ALtra Player…", visible = true)
                !activation.allowed -> ActivationScreen(activation)
                else -> PlayerRoot(activity, activation, tvLeanback, mode)
            }
        }
    }
}

// Everything behind the activation gate: library start-up, then Home and the pages by name.
@Composable
internal fun PlayerRoot(activity: MainActivity, activation: ActivationState, tvLeanback: Boolean, mode: MutableState<String?>) {
    // viewModel() keeps the session across configuration changes, while the plain remember states
    // below start over on recreation. The page uses rememberSaveable, so it is restored as well.
    val session: LibrarySession = viewModel()
    val store = session.store
    val writes = session.writes
    val scope = rememberCoroutineScope()
    val tv = tvLayout()
    val library = session.library
    val activeSource = library.activePlaylist()
    val page = rememberSaveable { mutableStateOf("Home") }
    val setupParent = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<SourceProfile?>(null) }
    // Retry increments this, which restarts the two loading effects keyed on it.
    val loadAttempt = remember { mutableIntStateOf(0) }
    val loadSlow = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val storageError = remember { mutableStateOf("") }
    val guideMessage = remember { mutableStateOf("") }
    val sectionError = remember { mutableStateOf("") }
    val removalError = remember { mutableStateOf("") }
    val offlineError = remember { mutableStateOf("") }
    val sectionBusy = remember { mutableStateOf(false) }
    val storageBusy = remember { mutableStateOf(false) }
    val sourceSetupBusy = remember { mutableStateOf(false) }
    val switchingPlaylist = remember { mutableStateOf(false) }
    val removingPlaylist = remember { mutableStateOf(false) }
    val updatingSection = remember { mutableStateOf("") }
    val playerPrefs = remember { activity.getSharedPreferences("player", Context.MODE_PRIVATE) }
    // Persisted in the "player" preferences and on by default. The Guide page writes it back on
    // change.
    val epgEnabled = remember { mutableStateOf(playerPrefs.getBoolean("epg_enabled", true)) }
    val guideBusy = remember { mutableStateOf("") }
    val playing = remember { mutableStateOf<LibraryItem?>(null) }
    val liveViewing = remember { mutableStateOf<LibraryItem?>(null) }
    val selectedSeries = remember { mutableStateOf<LibraryItem?>(null) }
    val liveChannels = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    val playbackQueue = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    val pendingDownload = remember { mutableStateOf<List<LibraryItem>?>(null) }
    val startPosition = remember { mutableLongStateOf(0L) }
    val seriesEpisodes = remember { mutableStateOf<List<LibraryItem>>(emptyList()) }
    val sleepState = remember { SleepState() }
    // A plain map, not snapshot state, so changing it never triggers recomposition.
    val guideChecks = remember { mutableMapOf<String, Long>() }
    val recentStore = remember { RecentPlaybackStore(activity) }
    // Loaded from disk once. Each later play replaces it with the result of recentStore.played.
    val recentHistory = remember { mutableStateOf(recentStore.load()) }
    // Stays at (0, 0) until the Storage page triggers refreshStorageUsage.
    val usage = remember { mutableStateOf(0L to 0L) }
    // TV focus: one requester per Home section, the Home entry to return to, and each settings page's entry.
    val homeFocus = remember { catalogSections.map { FocusRequester() } }
    val homeReturn = remember { FocusRequester() }
    val settingsEntryFocus = remember { FocusRequester() }
    // Holds the name of the page Home last opened, for the focus effect to return to.
    val lastHomeControl = remember { mutableStateOf("") }
    val inputModeManager = LocalInputModeManager.current
    val appUpdates = remember { AppUpdates(activity.applicationContext) }
    val offline = remember { mutableStateOf<OfflineDownloads?>(null) }
    // Keyed on the downloads object, so collection starts only once it exists. Until then the list
    // stays empty.
    val offlineEntries = produceState(emptyList<OfflineEntry>(), offline.value) { offline.value?.entries?.collect { value = it } }
    // Foreground follows the activity's start and stop.
    val foreground = remember { mutableStateOf(true) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-registers if the lifecycle object changes. ObserverDisposable is returned as the effect's
    // result.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) foreground.value = true
            if (event == Lifecycle.Event.ON_STOP) foreground.value = false
        }
        lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
    // The TV layout keeps the system bars hidden.
    DisposableEffect(tv) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Bars are only hidden here. The TV flag and the controller are handed to
        // SystemBarsDisposable for the effect's disposal.
        if (tv) controller.hide(WindowInsetsCompat.Type.systemBars())
        SystemBarsDisposable(tv, controller)
    }
    // Both effects share the attempt key, so a retry restarts the load and its slow-load timer
    // together.
    LaunchedEffect(loadAttempt.intValue) { loadPlaylistDetails(session, loadAttempt, store, session, loadSlow, loadFailed, session, storageError) }
    LaunchedEffect(loadAttempt.intValue) { markLoadSlowAfterDelay(session, loadSlow) }
    // Only the open catalog page is requested, and other pages request nothing. A fresh list is
    // built on each recomposition, but effect keys compare by equality, so an unchanged page does
    // not restart the effect.
    val requiredSections = if (page.value in catalogSections) listOf(page.value) else emptyList()
    // Re-runs when the library becomes ready, the active playlist changes, or the user moves into
    // or out of a catalog page.
    LaunchedEffect(session.ready, activeSource?.id, requiredSections) { loadSections(session, activeSource?.id, requiredSections, sectionError, sectionBusy, writes, session, store) }
    LaunchedEffect(session.ready, activation.allowed) { loadOfflineDownloads(activation, activity, session, offline, offlineError) }
    // Incrementing session.remoteRequested, as the onboarding and account check buttons do,
    // re-runs this effect.
    LaunchedEffect(session.ready, activation.allowed, foreground.value, session.remoteRequested) { watchActivation(activation, session, foreground, session, writes, session, switchingPlaylist, storageBusy, sourceSetupBusy, updatingSection, playing, liveViewing, session, store) }
    LaunchedEffect(session.ready, foreground.value) { checkForUpdates(appUpdates, session, foreground) }
    val downloads = offline.value
    // Null until downloads are open. Because offline.value is a key below, a pending removal runs
    // again once downloads become available.
    val dropDownloads: (suspend (String) -> Unit)? = if (downloads == null) null else { id -> downloads.removePlaylist(id) }
    val removalAttempt = remember { mutableIntStateOf(0) }
    // Re-runs on a new pending removal, on downloads arriving, or on a Retry bump of
    // removalAttempt.
    LaunchedEffect(session.pendingRemoval, offline.value, removalAttempt.intValue) {
        removeSelectedPlaylist(session, dropDownloads, removalError, switchingPlaylist, writes, guideChecks, store, session, recentStore, recentHistory, selectedSeries, liveViewing, playing, liveChannels, playbackQueue, setupParent, page)
        // The removing flag is cleared only if no removal is pending after the run, so the removal
        // page stays up while one remains.
        if (session.pendingRemoval == null) removingPlaylist.value = false
    }
    // Usage is re-read each time the Storage page is entered.
    LaunchedEffect(page.value) { if (page.value == "Storage") refreshStorageUsage(store, usage) }
    LaunchedEffect(page.value, session.ready, activeSource == null) { focusAfterFrame(tvLeanback, inputModeManager, page, session, catalogSections, homeFocus, homeReturn, lastHomeControl, settingsEntryFocus) }
    // The guide: loaded for the pages that show it, indexed, and read against a clock.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); now.longValue = System.currentTimeMillis() } }
    LaunchedEffect(session.ready, epgEnabled.value, page.value, liveViewing.value) { loadGuide(session, epgEnabled, page, liveViewing, writes, session, store, guideMessage) }
    // Runs only while a live channel is open with the guide enabled, and again for each new
    // channel id.
    LaunchedEffect(liveViewing.value?.id, epgEnabled.value) { liveViewing.value?.takeIf { epgEnabled.value }?.let { checkGuideChannel(it, guideChecks, writes, session, store, scope, storageError) } }
    // Recomputed when the programme list or the active playlist changes.
    val activeProgrammes by produceState(emptyList<Programme>(), library.programmes, activeSource) { produceActiveProgrammes(session, activeSource) }
    val guideIndex = rememberGuideIndex(activeProgrammes)
    val guide: suspend (SourceProfile) -> Unit = { updateGuideAction(it, writes, session, store, epgEnabled, scope, storageError) }
    // Recomputed only when a new library instance is set, not on every recomposition.
    val liveItems = remember(library) { library.activeItems().filter { it.section == "Live TV" } }
    // Runs on when the form that asked for it leaves (onboarding does once the source is saved), so
    // every section of a new playlist is read.
    val connect: suspend (SourceProfile) -> Unit = { withContext(NonCancellable) { saveProfile(writes, session, store, setupParent, page, it) } }
    // Records the current page as the parent, so Back from the form returns there. A null profile
    // opens an empty form for a new playlist.
    val openSetup: (SourceProfile?) -> Unit = { setupParent.value = page.value; editing.value = it; page.value = "Add playlist" }
    // The flag is set before the coroutine starts, so the removal page appears in the same frame
    // as the tap.
    val startRemoval: (SourceProfile) -> Unit = { source -> removingPlaylist.value = true; scope.launch { removePlaylist(source, store, session, storageError, removingPlaylist) } }
    // Saves a changed viewing state (active playlist, favorites) and shows it.
    val saveViewing: (LibraryState) -> Unit = { next -> scope.launch { writes.withLock { updateLibraryAction(true, store, next); session.library = next } } }
    // Works on the library captured at this composition. An id already in favorites is removed,
    // and any other id is added.
    val toggleFavorite: (LibraryItem) -> Unit = { item -> saveViewing(library.copy(favorites = if (item.id in library.favorites) library.favorites - item.id else library.favorites + item.id)) }
    // For example "Storage" goes to Settings, "Stability test" goes to "Connection check", and
    // "Add playlist" goes to its recorded parent or Home. Every other page, "Settings" included,
    // goes to Home.
    val back: () -> Unit = {
        page.value = when (page.value) {
            in settingsPages -> "Settings"
            "Stream test", "Stability test" -> "Connection check"
            "Add playlist" -> setupParent.value ?: "Home"
            else -> "Home"
        }
    }
    // When several handlers are enabled, the one composed last handles Back. The order therefore
    // closes playback first, then series details, then live view, before any page change.
    BackHandler(session.ready && page.value != "Home" && liveViewing.value == null) { back() }
    BackHandler(liveViewing.value != null && playing.value == null) { liveViewing.value = null }
    BackHandler(selectedSeries.value != null && playing.value == null) { selectedSeries.value = null }
    BackHandler(playing.value != null) { playing.value = null }
    // Plays an item from its queue, from the given position.
    val play: (LibraryItem, Long, List<LibraryItem>) -> Unit = { item, position, queue -> playbackQueue.value = queue; startPosition.longValue = position; playing.value = item }
    // Resumes from the saved position for this item, or from 0 when there is none.
    val resumeAt: (LibraryItem) -> Long = { item -> library.progress.find { it.itemId == item.id }?.positionMs ?: 0L }
    when {
        // The branches are tested top to bottom. Loading, removal and busy pages cover every other
        // screen, and a missing active playlist forces onboarding unless the setup form is open.
        !session.ready -> LoadingPage("Opening playlists…", visible = true, busy = !loadFailed.value) {
            // The slow hint is only shown while the load has not yet failed.
            if (loadSlow.value && !loadFailed.value) HintText("Loading is taking longer than expected. Your saved files are kept.")
            if (loadFailed.value) {
                if (storageError.value.isNotBlank()) HintText(storageError.value)
                FocusButton("Retry", { loadAttempt.intValue++ })
                FocusButton("Recover", { scope.launch { recoverLibrarySources(store, session, storageError, session, loadFailed, page) } })
                HintText("Recovery keeps a backup, rebuilds library sections and preserves your playlist accounts, favorites, progress and saved videos.")
            }
        }
        // The spinner runs until a removal error arrives. It then stops so the error and Retry can
        // be shown.
        session.pendingRemoval != null || removingPlaylist.value -> LoadingPage("Removing playlist…", visible = true, busy = removalError.value.isBlank()) {
            if (removalError.value.isNotBlank()) {
                HintText(removalError.value)
                // Clears the error first, then bumps the attempt counter that keys the removal
                // effect.
                FocusButton("Retry", { removalError.value = ""; removalAttempt.intValue++ })
            }
        }
        switchingPlaylist.value -> LoadingPage("Switching playlist", visible = true)
        storageBusy.value -> LoadingPage("Clearing storage", visible = true)
        // The check button bumps remoteRequested, which restarts the activation watcher keyed on
        // it.
        activeSource == null && page.value != "Add playlist" -> PlaylistOnboarding(tv, activation.lease?.deviceCode.orEmpty(), session.remoteBusy, session.remoteMessage, session.remoteStage, onCheckAssigned = { session.remoteRequested++ }, connect = connect)
        playing.value != null -> {
            // This branch is reached only while playing holds an item.
            val item = playing.value!!
            val queue = playbackQueue.value
            // Keying on the id gives each item a fresh PlaybackScreen, so its remembered state
            // resets on previous and next.
            key(item.id) {
                // A step callback is null when adjacentItem finds nothing in that direction. Each
                // step replays through play, with that item's own resume point.
                PlaybackScreen(
                    item, startPosition.longValue, true, close = { playing.value = null },
                    onPrevious = adjacentItem(queue, item.id, -1)?.let { previous -> { play(previous, resumeAt(previous), queue) } },
                    onNext = adjacentItem(queue, item.id, 1)?.let { next -> { play(next, resumeAt(next), queue) } },
                    sleepState = sleepState,
                    offline = offline.value?.isComplete(item.id) == true,
                    seriesTitle = if (item.parentSeriesId.isNotBlank()) selectedSeries.value?.title.orEmpty() else "",
                    onPlayed = { recentHistory.value = recentStore.played(recentHistory.value, it) },
                ) { position, duration, done ->
                    // A finished item keeps no resume point.
                    val progress = library.progress.filterNot { it.itemId == item.id }
                    // An unfinished item gets one fresh entry stamped with the current time. For
                    // example, stopping at 600000 of 1800000 ms replaces any older entry for it.
                    saveViewing(library.copy(progress = if (done) progress else progress + WatchProgress(item.id, position, duration, System.currentTimeMillis())))
                }
            }
        }
        // Shown for series and, through the catalog's play callback, for movies too.
        selectedSeries.value != null -> {
            val item = selectedSeries.value!!
            // Uses stored episodes when present, or else the library items whose parentSeriesId
            // matches this item.
            DetailsScreen(
                item, library.sources.find { it.id == item.sourceId }, seriesEpisodes.value.ifEmpty { library.items.filter { it.parentSeriesId == item.id } },
                library.progress, library.favorites, tv, back = { selectedSeries.value = null; seriesEpisodes.value = emptyList() },
                play = play, storeEpisodes = { seriesEpisodes.value = it }, toggle = toggleFavorite,
            ) { pendingDownload.value = it }
        }
        // LiveView receives the liveViewing state itself, so it can change the channel or close
        // the view.
        liveViewing.value != null -> LiveView(liveChannels.value, liveViewing, library.favorites, toggleFavorite, epgEnabled.value, guideIndex, now) { recentHistory.value = recentStore.played(recentHistory.value, it) }
        page.value == "Home" -> Column {
            UpdateBanner(appUpdates)
            // Records which entry was opened before navigating, for the focus effect on the way
            // back.
            Home(library, updatingSection.value, guideMessage.value, tv, homeFocus, homeReturn) { lastHomeControl.value = it; page.value = it }
        }
        page.value in catalogSections -> {
            // Recomputed whenever a new library instance is set.
            val visible by produceState(emptyList<LibraryItem>(), library) { produceVisibleItems(session) }
            Column(Modifier.fillMaxSize()) {
                if (sectionError.value.isNotBlank()) HintText(sectionError.value)
                LibraryBrowser(
                    section = page.value,
                    items = visible.filter { it.section == page.value },
                    favorites = library.favorites,
                    tv = tv,
                    play = { if (it.section == "Movies") selectedSeries.value = it else play(it, resumeAt(it), listOf(it)) },
                    toggleFavorite = toggleFavorite,
                    addPlaylist = { page.value = "Playlists" },
                    programmes = activeProgrammes,
                    guide = if (page.value == "Live TV") { { liveChannels.value = liveItems; page.value = "TV guide" } } else null,
                    back = back,
                    openSeries = if (page.value == "Series") { item, list, _ -> playbackQueue.value = list; selectedSeries.value = item } else null,
                    channelPlay = if (page.value == "Live TV") { item, list -> liveChannels.value = list; liveViewing.value = item } else null,
                    // Only a movie downloads from the grid; episodes download from their details.
                    download = if (page.value == "Movies") { { pendingDownload.value = listOf(it) } } else null,
                    recentIds = recentHistory.value.sortedWith(PlayedAtDescendingComparator()).map { it.itemId },
                )
            }
        }
        page.value == "Downloads" -> Column(Modifier.fillMaxSize().padding(16.dp)) {
            BrowseHeader("Downloads", back)
            if (offlineError.value.isNotBlank()) HintText(offlineError.value)
            // The downloads hub needs the downloads object, so a loader stands in its place until
            // that exists.
            if (downloads == null) LoadingPage("Opening downloads…", visible = true)
            else WatchingHub(library, downloads, offlineEntries.value, { play(it, resumeAt(it), listOf(it)) }, { play(it, resumeAt(it), listOf(it)) })
        }
        page.value == "Account" -> Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
            // Any of the three busy flags is passed on as a single busy value.
            AccountPanel(library.sources, activeSource?.id.orEmpty(), tv, switchingPlaylist.value || storageBusy.value || sourceSetupBusy.value, back, { saveViewing(library.copy(activeSourceId = it.id)) }, { openSetup(null) }, activation, session.remoteBusy, session.remoteMessage) { session.remoteRequested++ }
        }
        page.value == "Settings" -> SettingsPage("Settings", back) { SettingsOverview(tv, open = { page.value = it }) }
        // The title is "Add playlist" for a new source and the source's name when editing.
        page.value == "Add playlist" -> SettingsPage(if (editing.value == null) "Add playlist" else editing.value!!.name, back, settingsEntryFocus) {
            SourceSetup(library.sources, editing.value, busyChanged = { sourceSetupBusy.value = it }, connect = connect)
        }
        page.value == "Playlists" -> SettingsPage(page.value, back, settingsEntryFocus) {
            PlaylistScreen(library.sources, activeSource?.id.orEmpty(), tv, { saveViewing(library.copy(activeSourceId = it.id)) }, { openSetup(null) }, openSetup, startRemoval)
            SourceManager(
                library.sources,
                toggle = { source -> saveViewing(library.copy(sources = library.sources.map { if (it.id == source.id) it.copy(enabled = !it.enabled) else it })) },
                remove = startRemoval,
                refresh = { source -> catalogSections.forEach { updatingSection.value = it; try { updateSectionAction(source, it, writes, session, store, scope, storageError) } finally { updatingSection.value = "" } } },
                guide = guide,
                add = { openSetup(null) },
                epgEnabled = epgEnabled.value,
            )
        }
        page.value == "TV guide" -> Column(Modifier.fillMaxSize().padding(16.dp)) {
            BrowseHeader("TV guide", back)
            TvGuideScreen(liveChannels.value, guideIndex, now, watch = { liveViewing.value = it }, manageGuides = { page.value = "Guide" })
        }
        page.value == "Guide" -> SettingsPage(page.value, back, settingsEntryFocus) {
            // A change updates the screen state and persists the new value together.
            GuideSettings(epgEnabled.value, { epgEnabled.value = it; playerPrefs.edit().putBoolean("epg_enabled", it).apply() }, library.sources, guideBusy.value.isNotEmpty(), guideMessage.value) {
                // Busy is set before the launches. Each enabled source then refreshes in its own
                // coroutine.
                guideBusy.value = "guide"
                library.sources.filter { it.enabled }.forEach { scope.launch { runGuideRefresh(guide, it, guideMessage, guideBusy) } }
            }
        }
        page.value == "Stream test" || page.value == "Stability test" -> SettingsPage(page.value, back, settingsEntryFocus) { ConnectionTestsScreen(liveItems, stability = page.value == "Stability test") }
        page.value == "Connection check" -> SettingsPage(page.value, back, settingsEntryFocus) { ConnectionCheckScreen { page.value = it } }
        page.value == "Playback preferences" -> SettingsPage(page.value, back, settingsEntryFocus) { PlaybackPreferencesSettings() }
        page.value == "Storage" -> SettingsPage(page.value, back, settingsEntryFocus) {
            if (storageError.value.isNotBlank()) HintText(storageError.value)
            StorageSettings(usage.value, activeSource?.name.orEmpty(), storageBusy.value, activeSource != null) { clearLibrary ->
                scope.launch { clearSourceData(writes, clearLibrary, session, store, activeSource?.id.orEmpty(), guideMessage, storageError, storageBusy); refreshStorageUsage(store, usage) }
            }
        }
        page.value == "Subtitles" -> SettingsPage(page.value, back, settingsEntryFocus) { SubtitleSettings(onDone = back) }
        page.value == "Appearance" -> SettingsPage(page.value, back, settingsEntryFocus) { AppearanceSettings(mode) }
        page.value == "Language" -> SettingsPage(page.value, back, settingsEntryFocus) { LanguageSettings() }
        page.value == "About" -> SettingsPage(page.value, back, settingsEntryFocus) { AboutScreen(appUpdates) }
        else -> SettingsPage(page.value, back, settingsEntryFocus) { }
    }
    // Composed after the screen, so the confirmation draws over it. Each add runs in its own
    // runCatching, so one failure does not stop the rest.
    pendingDownload.value?.let { items ->
        DownloadConfirmation(items, confirm = {
            val series = selectedSeries.value?.title.orEmpty()
            items.forEach { item -> runCatching { offline.value?.add(DownloadMeta(item, series)) } }
            pendingDownload.value = null
        }, cancel = { pendingDownload.value = null })
    }
    // Always composed, on every screen.
    UpdateDetails(appUpdates)
}

/**
 * Back maps these pages to Settings. The test pages and "Add playlist" return elsewhere.
 */
private val settingsPages = listOf("Playlists", "Guide", "Connection check", "Playback preferences", "Subtitles", "Storage", "Appearance", "Language", "About")

// A page with its header, Back, and a scrolling column of the page's controls.
@Composable
private fun SettingsPage(title: String, back: () -> Unit, entry: FocusRequester? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        BrowseHeader(title, back)
        // The entry requester and focusGroup are added only when an entry is given, so a request
        // on entry moves focus into the page's controls.
        Column(
            Modifier.verticalScroll(rememberScrollState()).then(if (entry != null) Modifier.focusRequester(entry).focusGroup() else Modifier),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

// Home: the three section tiles with their update status, and the entries to the other pages.
@Composable
internal fun Home(library: LibraryState, updating: String, guideMessage: String, tv: Boolean, sectionFocus: List<FocusRequester>, homeReturn: FocusRequester, open: (String) -> Unit) {
    val context = LocalContext.current
    val source = library.activePlaylist()
    // Read once each time Home enters composition, with a default of 7. A change in Appearance
    // shows on the next visit.
    val reminderDays = remember { context.getSharedPreferences("display", Context.MODE_PRIVATE).getInt("refresh_days", 7) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SmallBrand()
            Spacer(Modifier.weight(1f))
            FocusButton("Downloads", { open("Downloads") })
            FocusButton("Account", { open("Account") })
            FocusButton("Settings", { open("Settings") }, Modifier.focusRequester(homeReturn))
        }
        // Counts only enabled sources.
        HintText(uiText("%1\$s playlists connected".format(library.sources.count { it.enabled })))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            catalogSections.forEachIndexed { index, section ->
                val updated = source?.updates?.get(section)
                // An update in progress comes first, then a recorded error, then an overdue check,
                // then the age. For example, an error with saved data reads "Retry · saved data
                // kept".
                val status = when {
                    updating == section -> "Updating…"
                    !source?.errors?.get(section).isNullOrBlank() -> if (updated != null) "Retry · saved data kept" else "Update failed · Retry"
                    updateOverdue(updated, reminderDays, System.currentTimeMillis()) -> if (updated != null) "Saved catalog · update needed" else "Update due"
                    else -> lastUpdated(updated!!)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The requester index matches because homeFocus is built from the same
                    // catalogSections list.
                    FocusButton(section, { open(section) }, Modifier.fillMaxWidth().height(if (tv) 104.dp else 76.dp).focusRequester(sectionFocus[index]), visibleOutline = true)
                    HintText(uiText(status))
                    if (section == "Live TV" && guideMessage.isNotBlank()) HintText(uiText("Guide unavailable · Settings"))
                }
            }
        }
    }
}

/**
 * Integer division truncates each value, for example 90 minutes reads "1 hr ago" and 3000 minutes
 * reads "2 days ago". A time in the future gives negative minutes and reads "just now".
 */
private fun lastUpdated(updated: Long): String {
    val minutes = (System.currentTimeMillis() - updated) / 60_000
    return when {
        minutes < 1 -> "Last updated: just now"
        minutes < 60 -> "Last updated: $minutes min ago"
        minutes < 24 * 60 -> "Last updated: ${minutes / 60} hr ago"
        else -> "Last updated: ${minutes / (24 * 60)} days ago"
    }
}

// Appearance: the layout that Welcome stores, and how long before Home says an update is due.
@Composable
private fun AppearanceSettings(mode: MutableState<String?>) {
    // Writes the same "mode" key as Welcome and updates the shared state, so AppRoot's orientation
    // effect runs again.
    val context = LocalContext.current
    val display = remember { context.getSharedPreferences("display", Context.MODE_PRIVATE) }
    // A local copy of the stored value, so the selected option updates at once after a tap.
    var days by remember { mutableIntStateOf(display.getInt("refresh_days", 7)) }
    Text(uiText("Display mode"), style = MaterialTheme.typography.titleMedium)
    listOf("TV" to "TV", "Phone" to "Phone / Tablet").forEach { (name, label) ->
        FocusButton(label, { display.edit().putString("mode", name).apply(); mode.value = name }, selected = mode.value == name)
    }
    Text(uiText("Remind me to refresh"), style = MaterialTheme.typography.titleMedium)
    // Zero is stored as the value behind "Never".
    listOf(0, 1, 3, 7, 14).forEach { option ->
        FocusButton(if (option == 0) "Never" else "$option days", { display.edit().putInt("refresh_days", option).apply(); days = option }, selected = days == option)
    }
}
