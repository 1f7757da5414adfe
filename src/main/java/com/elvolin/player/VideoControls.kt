/*
 * Draws a video player's surface and its overlay, and connects the player to the system media
 * session and window bars. Overlay state lives in remembered values. A polling loop copies
 * position and duration from the player and also enforces the sleep deadline, the audio-switch
 * timeout and auto-hide, while listeners and key handlers update visibility and the last-touch
 * time. Focus follows visibility: hidden controls pass keys to a full-screen box, and shown
 * controls focus the main button or the seek bar. PlayerMenu, restoreAudio, applyAspect,
 * handleMediaKey and publish carry out what the buttons, menus and session ask for.
 */
package com.elvolin.player

import android.app.Activity
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import android.view.KeyEvent as NativeKeyEvent


/**
 * The player's surface with its on-screen controls: transport, seek bar, previous/next, audio,
 * subtitles, sleep timer and aspect, plus the error and connection notices. A preview (a small
 * embedded player) takes no keys and keeps the plain fit.
 */
@Composable
fun VideoControls(
    player: ExoPlayer,
    playerView: PlayerView,
    title: String,
    visible: Boolean,
    preview: Boolean,
    modifier: Modifier,
    close: () -> Unit,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    sleepState: SleepState,
    error: String,
    notice: String,
    retry: () -> Unit,
    subtitlePlayback: SubtitlePlayback,
    ended: Boolean,
    replay: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val enabled = !preview
    val compact = LocalCompactPlayerControls.current
    // Seeded from visible only on first composition; later changes to visible are not copied in,
    // and clicks, handlers and the poll loop flip it afterwards.
    val shown = remember { mutableStateOf(visible) }
    // Time of the last key or touch on the elapsedRealtime clock; the poll loop hides the controls
    // 5 s after it while playing.
    val touched = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val aspect = remember { mutableStateOf("Fit") }
    val textScale = remember { mutableFloatStateOf(1f) }
    // Keyed on player, so a new player starts from its own tracks, play flag and state rather than
    // the previous player's values.
    val tracks = remember(player) { mutableStateOf(player.currentTracks) }
    val playing = remember(player) { mutableStateOf(player.isPlaying) }
    val playbackState = remember(player) { mutableIntStateOf(player.playbackState) }
    // Seek state shared with SeekKeyHandler and the focus effect below; a nonzero seekKey makes
    // the controls open on the seek bar when they appear.
    val seekKey = remember { mutableIntStateOf(0) }
    val seekOrigin = remember { mutableLongStateOf(0L) }
    val duration = remember(player) { mutableLongStateOf(0L) }
    // While non-null, seekTarget replaces the polled position on the time label and the progress
    // bar.
    val seekTarget = remember { mutableStateOf<Long?>(null) }
    val seekLoading = remember { mutableStateOf(false) }
    val seekPending = remember { mutableStateOf(false) }
    val seekRequest = remember { mutableLongStateOf(0L) }
    val position = remember(player) { mutableLongStateOf(player.currentPosition) }
    // Name of the open menu, or empty when none is open; PlayerMenu picks its content by this
    // name, and Back clears it first.
    val menu = remember { mutableStateOf("") }
    // Holds the audio change in progress, so a later error or a 15 s stall can put the previous
    // selection back.
    val audioSwitch = remember(player) { mutableStateOf<AudioSwitchAttempt?>(null) }
    val audioMessage = remember(player) { mutableStateOf("") }
    // Missing callbacks become no-ops so the key paths can always call them; the Previous and Next
    // buttons still test the nullable originals.
    val next = onNext ?: {}
    val previous = onPrevious ?: {}
    val mediaKeys = MediaKeyHandler(enabled, touched, next, previous, player, sleepState, shown)
    val seekKeys = SeekKeyHandler(player, seekKey, seekOrigin, duration, seekTarget, shown, touched, seekLoading, seekPending, seekRequest)
    // The session callback is created only when player or lifecycle change, so it reads this
    // updated state to call handleMediaKey with the current next, previous and sleep values rather
    // than those captured when it was built.
    val latestMediaKey = rememberUpdatedState { code: Int, action: Int ->
        handleMediaKey(enabled, next, previous, player, sleepState, shown, touched, code, action)
    }

    DisposableEffect(player, playerView) {
        // Applied once at the start and again on every layout change, because the Balanced Zoom
        // scale depends on the view's size.
        applyAspect(enabled, playerView, player, aspect, textScale)
        val listener = VideoControlsListener(playerView, enabled, player, aspect, textScale, tracks, playing, playbackState, shown, touched)
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyAspect(enabled, playerView, player, aspect, textScale) }
        player.addListener(listener); playerView.addOnLayoutChangeListener(layoutListener)
        ViewPlayerDisposable(player, listener, playerView, layoutListener)
    }
    // Hardware media keys (and other controllers) reach the player through a media session while
    // this screen is started.
    DisposableEffect(player, lifecycle) {
        // A preview gets no session, so only the full player receives hardware media keys; the
        // session is active only between ON_START and ON_STOP.
        val session = if (enabled) MediaSession(context, "ALtraPlayer") else null
        val listener = session?.let { MediaSessionListener(it, player) }
        session?.setCallback(MediaSessionCallback(latestMediaKey))
        session?.isActive = true
        // Publishes the current state right away, so the session has a state before the first
        // player event.
        session?.let { publish(it, player) }
        listener?.let { player.addListener(it) }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) session?.isActive = true
            if (event == Lifecycle.Event.ON_STOP) session?.isActive = false
        }
        lifecycle.addObserver(observer)
        // Without a session, only the lifecycle observer needs removing.
        if (session == null || listener == null) onDispose { lifecycle.removeObserver(observer) }
        else MediaSessionDisposable(lifecycle, observer, player, listener, session)
    }
    // Full-screen playback hides the system bars; they are hidden again when a menu closes and
    // shown again when playback leaves.
    val view = LocalView.current
    // Null when the view's context is not an Activity; every call on it is then skipped.
    val controller = remember(view) { (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) } }
    DisposableEffect(controller, enabled) {
        if (enabled) controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { if (enabled) controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
    // Keyed on the menu name, so this effect is disposed and recreated each time a menu opens,
    // changes or closes.
    DisposableEffect(menu.value) { SystemBarsDisposable(enabled, controller) }
    // A failed audio change puts the previous track back where it was.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // Once playback starts, the new audio track is taken to work, so the attempt is
            // dropped and no restore follows.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) audioSwitch.value = null }
            override fun onPlayerError(error: PlaybackException) {
                // An error while an attempt is pending reverts to the earlier track selection and
                // position.
                audioSwitch.value?.let { attempt -> restoreAudio(player, attempt); audioSwitch.value = null; audioMessage.value = "Couldn’t change audio. Previous track restored." }
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // The subtitle choice decides whether the stream's own text tracks render.
    LaunchedEffect(player, subtitlePlayback.restored, subtitlePlayback.selection.track, subtitlePlayback.external) {
        // Waits until the saved subtitle choice is restored, so text tracks are not toggled from a
        // default choice first.
        if (!subtitlePlayback.restored) return@LaunchedEffect
        // External subtitles are drawn by the overlay below, so the stream's own text is switched
        // off as well to avoid two sets of captions.
        val off = subtitlePlayback.selection.track == "off" || subtitlePlayback.selection.track == "external"
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, off).build()
    }
    LaunchedEffect(player) {
        while (true) {
            val now = SystemClock.elapsedRealtime()
            position.longValue = player.currentPosition
            // An unknown duration (TIME_UNSET) reads as 0, which keeps the progress bar at 0.
            duration.longValue = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
            // The seek flags clear on the first poll at which the player is not buffering.
            if (seekLoading.value && player.playbackState != Player.STATE_BUFFERING) { seekLoading.value = false; seekPending.value = false }
            // The sleep timer pauses playback once its deadline passes.
            if (sleepState.deadline > 0L && now >= sleepState.deadline) {
                // Zeroing the deadline makes the pause happen only once; expired stays set until a
                // play clears it, and the controls are brought up.
                sleepState.deadline = 0L; sleepState.expired = true; player.pause(); show(shown, touched)
            }
            audioSwitch.value?.let { attempt ->
                if (now - attempt.started > 15_000L && !player.isPlaying) {
                    restoreAudio(player, attempt); audioSwitch.value = null; audioMessage.value = "Couldn’t change audio. Previous track restored."
                }
            }
            // The controls hide after 5 s without a key or touch while playing.
            if (enabled && shown.value && player.isPlaying && menu.value.isEmpty() && error.isBlank() && now - touched.longValue > 5_000L) shown.value = false
            // Polls faster while external subtitles show, so cue changes land within about 100 ms
            // of the position.
            delay(if (subtitlePlayback.external) 100L else 250L)
        }
    }
    // Back closes an open menu first and leaves the player only when no menu is open; a preview
    // does not take Back.
    BackHandler(enabled) { if (menu.value.isNotEmpty()) menu.value = "" else close() }

    val hiddenFocus = remember { FocusRequester() }
    val controlsFocus = remember { FocusRequester() }
    val seekFocus = remember { FocusRequester() }
    // An error or the end of playback keeps the panel up even when shown is false.
    val showing = shown.value || error.isNotBlank() || ended
    LaunchedEffect(showing, menu.value.isEmpty()) {
        if (!enabled) return@LaunchedEffect
        // Waits one frame so the focus requesters are attached; runCatching drops the request if
        // one still is not, and nothing is focused while a menu is open.
        withFrameNanos {}
        // Controls woken by a seek key open on the seek bar, so the held key keeps seeking.
        runCatching { if (showing && menu.value.isEmpty()) (if (seekKey.intValue != 0) seekFocus else controlsFocus).requestFocus() else if (!showing) hiddenFocus.requestFocus() }
    }

    // Preview key handling on the root sees media keys before any focused child can consume them.
    BoxWithConstraints(modifier.background(Color.Black).then(if (enabled) Modifier.onPreviewKeyEvent(mediaKeys) else Modifier)) {
        AndroidView({ playerView }, Modifier.fillMaxSize())
        // This full-screen box takes focus and seek keys only while the controls are hidden, so
        // the D-pad still seeks then; a click toggles the controls.
        Box(
            Modifier.fillMaxSize().focusRequester(hiddenFocus).then(if (enabled && !showing) Modifier.onKeyEvent(seekKeys) else Modifier).focusable(enabled && !showing)
                .clickable(enabled) { if (shown.value) shown.value = false else show(shown, touched) }
        )
        if (subtitlePlayback.external) {
            val selection = subtitlePlayback.selection
            // Cue text for the polled position, shifted by the chosen delay.
            val text = SubtitleFormats.at(subtitlePlayback.cues, position.longValue, selection.delayMs)
            // Bottom padding is a percentage of the box height, e.g. position 10 in a 540 dp tall
            // player lifts the text 54 dp; size is 20 sp times textScale, e.g. 30 sp at 1.5.
            if (text.isNotBlank()) Text(
                text,
                Modifier.align(Alignment.BottomCenter).padding(bottom = maxHeight * selection.position / 100f, start = 24.dp, end = 24.dp)
                    .background(Color(0xAA000000)).padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White, fontSize = (20f * textScale.floatValue).sp, textAlign = TextAlign.Center,
            )
        }
        // The notice gives way to an error, so the two never show together.
        if (notice.isNotBlank() && error.isBlank()) Text(uiText(notice), Modifier.align(Alignment.TopEnd).padding(12.dp), color = Color.White)
        if (showing && enabled) Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = Color(0xCC000000), contentColor = Color.White) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Compact controls leave out the title line.
                if (!compact) Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                if (error.isNotBlank()) Text(uiText(error), color = MaterialTheme.colorScheme.error)
                if (audioSwitch.value != null) Text(uiText("Changing audio…")) else if (audioMessage.value.isNotBlank()) Text(uiText(audioMessage.value))
                // Remaining minutes round up: 30 s left shows 1 min and 90 s shows 2 min; the
                // floor of 1 covers a deadline that has passed but has not yet been handled by the
                // poll loop.
                if (sleepState.deadline > 0L) Text(uiText("Sleep timer: ${((sleepState.deadline - SystemClock.elapsedRealtime()) / 60_000L + 1).coerceAtLeast(1)} min"))
                val shownPosition = seekTarget.value ?: position.longValue
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Paused is shown only when the player is ready, not playing and free of
                    // errors, so buffering shows the time alone.
                    Text(if (!playing.value && playbackState.intValue == Player.STATE_READY && error.isBlank()) uiText("Paused · ${playbackTime(shownPosition)}") else playbackTime(shownPosition))
                    // Fraction of the duration, e.g. 15 min into 60 min gives 0.25, clamped to
                    // 0..1 and 0 while the duration is unknown; the bar is focusable and takes
                    // seek keys.
                    LinearProgressIndicator(
                        { if (duration.longValue > 0) (shownPosition.toFloat() / duration.longValue).coerceIn(0f, 1f) else 0f },
                        Modifier.weight(1f).height(6.dp).onKeyEvent(seekKeys).focusRequester(seekFocus).focusable(),
                    )
                    Text(playbackTime(duration.longValue))
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    val main = Modifier.focusRequester(controlsFocus)
                    // One main button, chosen in this order: Retry after an error, Replay at the
                    // end, Pause while playing or about to play (playWhenReady covers buffering),
                    // else Play, which also clears an expired sleep timer.
                    when {
                        error.isNotBlank() -> FocusButton("Retry", retry, main)
                        ended -> FocusButton("Replay", replay, main)
                        playing.value || player.playWhenReady -> FocusButton("Pause", { player.pause(); show(shown, touched) }, main)
                        else -> FocusButton("Play", { sleepState.expired = false; player.play(); show(shown, touched) }, main)
                    }
                    // Previous and Next appear only when their callbacks were given.
                    onPrevious?.let { FocusButton("‹ Previous", it) }
                    onNext?.let { FocusButton("Next ›", it) }
                    FocusButton("Audio", { menu.value = "Audio" })
                    FocusButton("Subtitles", { menu.value = "Subtitles" })
                    FocusButton("Sleep timer", { menu.value = "Sleep timer" }, selected = sleepState.deadline > 0L)
                    FocusButton("Aspect ratio · ${aspect.value}", { menu.value = "Aspect ratio" })
                    FocusButton("Close", close)
                }
            }
        }
        // A preview has no control panel, so its error is shown centered on the picture instead.
        if (!enabled && error.isNotBlank()) Text(uiText(error), Modifier.align(Alignment.Center).padding(8.dp), color = Color.White)
        // The menu panel sits over the right edge; its Close clears the menu name, as Back does.
        if (menu.value.isNotEmpty()) Surface(Modifier.align(Alignment.CenterEnd).fillMaxHeight().widthIn(min = 280.dp, max = 420.dp).padding(16.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(uiText(menu.value), style = MaterialTheme.typography.titleMedium)
                PlayerMenu(menu, player, playerView, tracks.value, subtitlePlayback, sleepState, aspect, textScale, audioSwitch, audioMessage, enabled)
                FocusButton("Close", { menu.value = "" })
            }
        }
    }
}

/**
 * Fills the menu panel for the current menu name. Subtitles leads to the Embedded, Online and
 * Subtitle settings menus by renaming menu, and final choices clear the name, which closes the
 * panel.
 */
@Composable
private fun PlayerMenu(
    menu: MutableState<String>,
    player: ExoPlayer,
    view: PlayerView,
    tracks: Tracks,
    subtitle: SubtitlePlayback,
    sleep: SleepState,
    aspect: MutableState<String>,
    textScale: MutableFloatState,
    audioSwitch: MutableState<AudioSwitchAttempt?>,
    audioMessage: MutableState<String>,
    enabled: Boolean,
) {
    val context = LocalContext.current
    when (menu.value) {
        "Audio" -> {
            val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
            if (groups.isEmpty()) HintText("No audio tracks available.")
            groups.forEachIndexed { groupIndex, group ->
                for (index in 0 until group.length) {
                    val format = group.getTrackFormat(index)
                    // Tracks with no label or language are numbered by group, so several tracks in
                    // one group share the same fallback name.
                    val label = format.label ?: format.language?.uppercase() ?: "Audio ${groupIndex + 1}"
                    // Unsupported tracks are shown disabled and the selected track is marked.
                    FocusButton(label, {
                        // Current parameters, position, play flag and start time are saved before
                        // the override is applied, so restoreAudio can undo it.
                        val previous = player.trackSelectionParameters
                        val target = previous.buildUpon().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
                        audioMessage.value = ""
                        audioSwitch.value = AudioSwitchAttempt(previous, target, player.currentPosition, player.isPlaying, SystemClock.elapsedRealtime())
                        player.trackSelectionParameters = target
                        menu.value = ""
                    }, selected = group.isTrackSelected(index), enabled = group.isTrackSupported(index))
                }
            }
        }
        "Subtitles" -> {
            FocusButton("Embedded", { menu.value = "Embedded" })
            FocusButton(if (subtitle.selection.file.isNotBlank()) "Manage subtitles" else "Online", { menu.value = "Online" })
            FocusButton("Subtitle settings", { menu.value = "Subtitle settings" })
        }
        "Embedded" -> {
            // When the selection's track reads off, the subtitle effect in VideoControls disables
            // the text track type.
            FocusButton("Off", { subtitle.track("off"); menu.value = "" }, selected = subtitle.selection.track == "off")
            tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }.forEachIndexed { groupIndex, group ->
                for (index in 0 until group.length) {
                    val format = group.getTrackFormat(index)
                    FocusButton(format.label ?: format.language?.uppercase() ?: "Subtitles ${groupIndex + 1}", {
                        // Picking an embedded track switches the choice to auto, turns text tracks
                        // back on and overrides the selection directly.
                        subtitle.track("auto")
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
                        menu.value = ""
                    }, selected = group.isTrackSelected(index) && subtitle.selection.track == "auto")
                }
            }
        }
        "Online" -> OnlineSubtitleOptions(subtitle, player)
        "Subtitle settings" -> SubtitleSettings(subtitle, player) { applyAspect(enabled, view, player, aspect, textScale) }
        "Sleep timer" -> {
            // Off clears both the deadline and the expired flag.
            FocusButton("Off", { sleep.deadline = 0L; sleep.expired = false; menu.value = "" }, selected = sleep.deadline == 0L)
            listOf(15, 30, 60, 90).forEach { minutes ->
                FocusButton("$minutes minutes", {
                    sleep.expired = false
                    // Deadlines use elapsedRealtime, the clock the poll loop checks, e.g. 30
                    // minutes lands 1800000 ms ahead.
                    sleep.deadline = SystemClock.elapsedRealtime() + minutes * 60_000L
                    menu.value = ""
                })
            }
        }
        "Aspect ratio" -> aspectOptions.forEach { option ->
            FocusButton(option, {
                // The choice is stored first because applyAspect reads the aspect back from
                // preferences rather than from the button.
                context.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putString("aspect", option).apply()
                applyAspect(enabled, view, player, aspect, textScale)
                menu.value = ""
            }, selected = aspect.value == option)
        }
    }
}

/**
 * Reapplies the parameters saved before the audio change, returns to the saved position and
 * prepares the player again so it can recover after an error, resuming only if it was playing.
 */
private fun restoreAudio(player: Player, attempt: AudioSwitchAttempt) {
    player.trackSelectionParameters = attempt.previous
    player.seekTo(attempt.position)
    player.prepare()
    if (attempt.wasPlaying) player.play()
}

/**
 * Reads the "player" preferences (aspect, subtitle size) into the state and fits the picture:
 * Fit letterboxes, Fill / Zoom crops, Stretch fills, Balanced Zoom crops half as much as Fill.
 */
fun applyAspect(enabled: Boolean, view: PlayerView, player: Player, aspect: MutableState<String>, textScale: MutableFloatState) {
    val preferences = view.context.getSharedPreferences("player", Context.MODE_PRIVATE)
    // A stored value that is not in aspectOptions falls back to Fit.
    aspect.value = preferences.getString("aspect", "Fit")?.takeIf { it in aspectOptions } ?: "Fit"
    textScale.floatValue = preferences.getFloat("subtitle_size", 1f)
    // Previews always use Fit, whatever choice is stored.
    val mode = if (!enabled) "Fit" else aspect.value
    // Balanced Zoom falls into the Fit branch here and gets its crop from the surface scale below.
    view.resizeMode = when (mode) {
        "Fill / Zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        "Stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }
    val video = player.videoSize
    var scale = 1f
    // Worked case: a 16:9 video (ratio about 1.78) in a 4:3 view (1.33) needs 1.33 to fill, so the
    // scale is (1 + 1.33) / 2, about 1.17; the pixel aspect ratio corrects for non-square pixels.
    if (mode == "Balanced Zoom" && video.width > 0 && video.height > 0 && view.width > 0 && view.height > 0) {
        val videoRatio = video.width * video.pixelWidthHeightRatio / video.height
        val viewRatio = view.width.toFloat() / view.height
        val fill = if (videoRatio > viewRatio) videoRatio / viewRatio else viewRatio / videoRatio
        scale = (1f + fill) / 2f
    }
    // Every other mode, and Balanced Zoom before the sizes are known, resets the scale to 1.
    view.videoSurfaceView?.let { it.scaleX = scale; it.scaleY = scale }
}

fun setTracks(tracks: MutableState<Tracks>, value: Tracks) { tracks.value = value }

fun setPlaying(playing: MutableState<Boolean>, value: Boolean) { playing.value = value }

fun setPlaybackState(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Shows the controls and restarts the 5 s auto-hide timer.
 */
fun show(shown: MutableState<Boolean>, touched: MutableLongState) {
    shown.value = true
    touched.longValue = SystemClock.elapsedRealtime()
}

fun setTouched(touched: MutableLongState, value: Long) { touched.longValue = value }

fun isShown(shown: MutableState<Boolean>): Boolean = shown.value

fun setSeekKey(seekKey: MutableIntState, value: Int) { seekKey.intValue = value }

fun setSeekOrigin(seekOrigin: MutableLongState, value: Long) { seekOrigin.longValue = value }

fun setSeekTarget(seekTarget: MutableState<Long?>, value: Long?) { seekTarget.value = value }

fun currentSeekKey(seekKey: MutableIntState): Int = seekKey.intValue

fun currentSeekOrigin(seekOrigin: MutableLongState): Long = seekOrigin.longValue

fun currentSeekTarget(seekTarget: MutableState<Long?>): Long? = seekTarget.value

fun currentDuration(duration: MutableLongState): Long = duration.longValue

// Seeks to the chosen target; the loading flag stays on until the player has settled there.
fun commitSeek(player: Player, seekLoading: MutableState<Boolean>, seekPending: MutableState<Boolean>, seekRequest: MutableLongState, target: Long) {
    // The flags are raised before seekTo, and the poll loop keeps them until it sees the player
    // out of buffering.
    seekRequest.longValue = target
    seekPending.value = true
    seekLoading.value = true
    player.seekTo(target)
}

/**
 * Media keys: play, pause and play/pause (a play clears an expired sleep timer), stop, next,
 * previous, fast-forward and rewind (10 s). Both the press and the release are consumed; the action
 * runs on the press.
 */
fun handleMediaKey(
    enabled: Boolean,
    next: () -> Unit,
    previous: () -> Unit,
    player: Player,
    sleep: SleepState,
    shown: MutableState<Boolean>,
    touched: MutableLongState,
    keyCode: Int,
    action: Int,
): Boolean {
    // A preview handles no media keys and returns false, so they pass on.
    if (!enabled) return false
    val handled = keyCode in listOf(
        NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, NativeKeyEvent.KEYCODE_HEADSETHOOK, NativeKeyEvent.KEYCODE_MEDIA_PLAY,
        NativeKeyEvent.KEYCODE_MEDIA_PAUSE, NativeKeyEvent.KEYCODE_MEDIA_STOP, NativeKeyEvent.KEYCODE_MEDIA_NEXT,
        NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS, NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD, NativeKeyEvent.KEYCODE_MEDIA_REWIND,
    )
    // Keys outside the list return false; the release of a listed key returns true without acting,
    // so the action runs once per press.
    if (!handled || action != NativeKeyEvent.ACTION_DOWN) return handled
    fun play() { sleep.expired = false; player.play() }
    when (keyCode) {
        // Toggles on playWhenReady, so a buffering player counts as playing and is paused.
        NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, NativeKeyEvent.KEYCODE_HEADSETHOOK -> if (player.playWhenReady) player.pause() else play()
        NativeKeyEvent.KEYCODE_MEDIA_PLAY -> play()
        NativeKeyEvent.KEYCODE_MEDIA_PAUSE, NativeKeyEvent.KEYCODE_MEDIA_STOP -> player.pause()
        NativeKeyEvent.KEYCODE_MEDIA_NEXT -> next()
        NativeKeyEvent.KEYCODE_MEDIA_PREVIOUS -> previous()
        NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> player.seekTo(player.currentPosition + 10_000L)
        // Rewind stops at the start, e.g. from 4 s it seeks to 0; fast-forward adds 10 s.
        NativeKeyEvent.KEYCODE_MEDIA_REWIND -> player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L))
    }
    // Any handled press brings the controls up.
    show(shown, touched)
    return true
}

// A session transport command acts as a press and release of the matching media key.
fun dispatchTransportKey(handler: State<(Int, Int) -> Boolean>, keyCode: Int) {
    // Down then up, so handleMediaKey acts once and the pair looks like a real key press.
    handler.value(keyCode, NativeKeyEvent.ACTION_DOWN)
    handler.value(keyCode, NativeKeyEvent.ACTION_UP)
}

// Tells the system what the session's player is doing and which transport commands it takes.
fun publish(session: MediaSession, player: Player) {
    // Advertises play, pause, play/pause, next and previous; stop, seek, fast-forward and rewind
    // are not listed.
    val actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
        PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS
    // Playback speed is reported as 1 while playing and 0 otherwise.
    val state = if (player.isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
    session.setPlaybackState(
        PlaybackState.Builder().setActions(actions).setState(state, player.currentPosition, if (player.isPlaying) 1f else 0f).build()
    )
    // Metadata is set only when the player has a title; otherwise the session's earlier metadata
    // is left as it is.
    player.mediaMetadata.title?.let { session.setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, it.toString()).build()) }
}
