/*
 * Translates the app's English interface text into the language stored under "language" in the
 * private "display" preferences. A stored language tag becomes a Context whose resources use that
 * locale. localizedText then looks the English text up in three places in order: the exact-string
 * table, the alias table, and the formatted templates. If none match, it returns the text
 * unchanged. uiText runs this lookup during composition and caches the localized context.
 * LanguageSettings writes the chosen tag and recreates the activity so the screen is composed
 * again in the new language. A blank tag means the device locale is used.
 */
package com.elvolin.player

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Keys must equal, character for character, the English text that callers pass in. Values are
 * resource IDs, which are resolved against the localized context. Keys that contain %1$s (written
 * with an escaped dollar sign in Kotlin) also feed interfaceTemplates, so they are matched as
 * patterns as well as verbatim. If the English wording at a call site changes, add the new wording
 * here or in interfaceAliases; otherwise that text will appear untranslated.
 */
private val interfaceStrings = mapOf(
    "Home" to R.string.ui_0,
    "Live TV" to R.string.ui_1,
    "Movies" to R.string.ui_2,
    "Series" to R.string.ui_3,
    "Favorites" to R.string.ui_4,
    "Recently played" to R.string.ui_5,
    "Downloads" to R.string.ui_6,
    "Settings" to R.string.ui_7,
    "Language" to R.string.ui_8,
    "System default" to R.string.ui_9,
    "Playlists" to R.string.ui_10,
    "Add playlist" to R.string.ui_11,
    "Playlist name" to R.string.ui_12,
    "Current playlist" to R.string.ui_13,
    "Switch playlist" to R.string.ui_14,
    "Account" to R.string.ui_15,
    "Profile" to R.string.ui_16,
    "Activation" to R.string.ui_17,
    "Device code" to R.string.ui_18,
    "Guide" to R.string.ui_19,
    "TV guide" to R.string.ui_20,
    "Connection check" to R.string.ui_21,
    "Stream test" to R.string.ui_22,
    "Stability test" to R.string.ui_23,
    "Playback preferences" to R.string.ui_24,
    "Subtitles" to R.string.ui_25,
    "Embedded" to R.string.ui_26,
    "Online" to R.string.ui_27,
    "Manage subtitles" to R.string.ui_28,
    "Automatic subtitles" to R.string.ui_29,
    "Search" to R.string.ui_30,
    "Search again" to R.string.ui_31,
    "Edit search" to R.string.ui_32,
    "Title" to R.string.ui_33,
    "Year" to R.string.ui_34,
    "Language code" to R.string.ui_35,
    "Season" to R.string.ui_36,
    "Episode" to R.string.ui_37,
    "Seasons" to R.string.ui_38,
    "Synopsis" to R.string.ui_39,
    "Read more" to R.string.ui_40,
    "Play" to R.string.ui_41,
    "Pause" to R.string.ui_42,
    "Replay" to R.string.ui_43,
    "Download" to R.string.ui_44,
    "Back" to R.string.ui_45,
    "Cancel" to R.string.ui_46,
    "Close" to R.string.ui_47,
    "Retry" to R.string.ui_48,
    "Clear" to R.string.ui_49,
    "Save" to R.string.ui_50,
    "All" to R.string.ui_51,
    "Categories" to R.string.ui_52,
    "Sort" to R.string.ui_53,
    "Provider order" to R.string.ui_54,
    "Title A–Z" to R.string.ui_55,
    "Title Z–A" to R.string.ui_56,
    "Recently added" to R.string.ui_57,
    "Storage" to R.string.ui_58,
    "Appearance" to R.string.ui_59,
    "About" to R.string.ui_60,
    "Light" to R.string.ui_61,
    "Dark" to R.string.ui_62,
    "System" to R.string.ui_63,
    "Audio" to R.string.ui_64,
    "Sleep timer" to R.string.ui_65,
    "Playback speed" to R.string.ui_66,
    "Size" to R.string.ui_67,
    "Position" to R.string.ui_68,
    "Small" to R.string.ui_69,
    "Normal" to R.string.ui_70,
    "Large" to R.string.ui_71,
    "Extra large" to R.string.ui_72,
    "Low" to R.string.ui_73,
    "Middle" to R.string.ui_74,
    "High" to R.string.ui_75,
    "Off" to R.string.ui_76,
    "On" to R.string.ui_77,
    "Automatic" to R.string.ui_78,
    "Check for updates" to R.string.ui_79,
    "Privacy policy" to R.string.ui_80,
    "Open-source licences" to R.string.ui_81,
    "What’s new" to R.string.ui_82,
    "Loading…" to R.string.ui_83,
    "Loading subtitles…" to R.string.ui_84,
    "No subtitles available." to R.string.ui_85,
    "No matches. Try editing the title, year or episode." to R.string.ui_86,
    "Cancel file selection" to R.string.ui_87,
    "Full screen" to R.string.ui_88,
    "‹ Previous" to R.string.ui_89,
    "Next ›" to R.string.ui_90,
    "Download mode" to R.string.ui_91,
    "Exit download mode" to R.string.ui_92,
    "Download season" to R.string.ui_93,
    "Details" to R.string.ui_94,
    "No downloads yet." to R.string.ui_95,
    "Reset timing" to R.string.ui_96,
    "Clear library data" to R.string.ui_97,
    "Clear guide cache" to R.string.ui_98,
    "Download storage limit" to R.string.ui_99,
    "No fixed limit" to R.string.ui_100,
    "Activate your player" to R.string.ui_101,
    "Choose your layout" to R.string.ui_102,
    "Recommended" to R.string.ui_103,
    "Phone / Tablet" to R.string.ui_104,
    "Phone" to R.string.ui_105,
    "Display mode" to R.string.ui_106,
    "Remind me to refresh" to R.string.ui_107,
    "Never" to R.string.ui_108,
    "Playlist expiry" to R.string.ui_109,
    "Exit" to R.string.ui_110,
    "Edit" to R.string.ui_111,
    "Remove" to R.string.ui_112,
    "Update" to R.string.ui_113,
    "Later" to R.string.ui_114,
    "App update" to R.string.ui_115,
    "Cancel download" to R.string.ui_116,
    "Support" to R.string.ui_117,
    "Channel" to R.string.ui_118,
    "No channels available" to R.string.ui_119,
    "Test duration" to R.string.ui_120,
    "Stop test" to R.string.ui_121,
    "Select channel" to R.string.ui_122,
    "Search channels" to R.string.ui_123,
    "No matching channels" to R.string.ui_124,
    "Retry details" to R.string.ui_125,
    "Description unavailable." to R.string.ui_126,
    "No episodes available." to R.string.ui_127,
    "Watch live" to R.string.ui_128,
    "Manage guides" to R.string.ui_129,
    "No playlists" to R.string.ui_130,
    "EPG Guide" to R.string.ui_131,
    "Default aspect ratio" to R.string.ui_132,
    "Username" to R.string.ui_133,
    "Password" to R.string.ui_134,
    "XMLTV guide URL (optional)" to R.string.ui_135,
    "Refresh all" to R.string.ui_136,
    "Refresh guide" to R.string.ui_137,
    "Copy error details" to R.string.ui_138,
    "Earlier −0.5 s" to R.string.ui_139,
    "Later +0.5 s" to R.string.ui_140,
    "No favorites in this section yet." to R.string.ui_141,
    "No matches. Try another category or search." to R.string.ui_142,
    "No audio tracks available." to R.string.ui_143,
    "Online subtitles are available for movies and episodes." to R.string.ui_144,
    "Resume · %1\$s" to R.string.ui_145,
    "Saved subtitle · %1\$s" to R.string.ui_146,
    "Subtitle ready: %1\$s" to R.string.ui_147,
    "Aspect ratio · %1\$s" to R.string.ui_148,
    "Used: %1\$s" to R.string.ui_149,
    "Version %1\$s" to R.string.ui_150,
    "Library data: %1\$s" to R.string.ui_151,
    "Guide cache: %1\$s" to R.string.ui_152,
    "%1\$s days" to R.string.ui_153,
    "%1\$s minutes" to R.string.ui_154,
    "Validate and save" to R.string.ui_155,
    "Checking…" to R.string.ui_156,
    "Check activation" to R.string.ui_157,
    "Check assigned playlist" to R.string.ui_158,
    "Playlist URL" to R.string.ui_159,
    "Server URL" to R.string.ui_160,
    "Active" to R.string.ui_161,
    "Inactive" to R.string.ui_162,
    "Expired" to R.string.ui_163,
    "Blocked" to R.string.ui_164,
    "Unavailable" to R.string.ui_165,
    "Checking for updates…" to R.string.ui_166,
    "Please wait…" to R.string.ui_167,
    "Program information unavailable" to R.string.ui_168,
    "Fit" to R.string.ui_169,
    "Balanced Zoom" to R.string.ui_170,
    "Fill / Zoom" to R.string.ui_171,
    "Stretch" to R.string.ui_172,
    "Auto" to R.string.ui_173,
    "No favorite channels yet." to R.string.ui_174,
    "No favorite movies yet." to R.string.ui_175,
    "No favorite series yet." to R.string.ui_176,
    "No content available. Update this section from Home, or check your provider." to R.string.ui_177,
    "Subtitle service could not be reached. Check your connection." to R.string.ui_178,
    "Update due" to R.string.ui_179,
    "Updating…" to R.string.ui_180,
    "Retry · saved data kept" to R.string.ui_181,
    "Update failed · Retry" to R.string.ui_182,
    "Saved catalog · update needed" to R.string.ui_183,
    "Not downloaded" to R.string.ui_184,
    "Guide unavailable · Settings" to R.string.ui_185,
    "Last updated: just now" to R.string.ui_186,
    "Last updated: %1\$s min ago" to R.string.ui_187,
    "Last updated: %1\$s hr ago" to R.string.ui_188,
    "Last updated: %1\$s days ago" to R.string.ui_189,
    "Starting ALtra Player…" to R.string.ui_190,
    "Opening playlists…" to R.string.ui_191,
    "Opening downloads…" to R.string.ui_192,
    "Removing playlist…" to R.string.ui_193,
    "Loading %1\$s…" to R.string.ui_194,
    "Updating %1\$s…" to R.string.ui_195,
    "Validating playlist" to R.string.ui_196,
    "Updating guide" to R.string.ui_197,
    "Clearing storage" to R.string.ui_198,
    "Switching playlist" to R.string.ui_199,
    "Changing audio…" to R.string.ui_200,
    "Couldn’t change audio. Previous track restored." to R.string.ui_201,
    "Sleep timer: %1\$s min" to R.string.ui_202,
    "Aspect ratio: %1\$s" to R.string.ui_203,
    "Ready · %1\$s" to R.string.ui_204,
    "Paused · %1\$s" to R.string.ui_205,
    "Downloading · %1\$s% · %2\$s" to R.string.ui_206,
    "Queued" to R.string.ui_207,
    "Failed" to R.string.ui_208,
    "Checking download support" to R.string.ui_209,
    "Loading" to R.string.ui_210,
    "Connecting" to R.string.ui_211,
    "Reconnecting" to R.string.ui_212,
    "Connecting back…" to R.string.ui_213,
    "Loading is taking longer than expected. Your saved files are kept." to R.string.ui_214,
    "Details unavailable. %1\$s" to R.string.ui_215,
    "Saved subtitle could not be opened. Search online again." to R.string.ui_216,
    "Subtitle could not be opened." to R.string.ui_217,
    "Subtitle request limit reached. Please try later." to R.string.ui_218,
    "This selection expired. Choose Search again." to R.string.ui_219,
    "Online subtitles are unavailable. Please retry later." to R.string.ui_220,
    "ALtra Player %1\$s is available." to R.string.ui_221,
    "Version %1\$s is available." to R.string.ui_222,
    "Downloading update: %1\$s%" to R.string.ui_223,
    "You’re up to date." to R.string.ui_224,
    "Could not check for updates. Try again later." to R.string.ui_225,
    "The latest release requires a newer Android version." to R.string.ui_226,
    "Update ready to install." to R.string.ui_227,
    "Download unavailable. Try again later." to R.string.ui_228,
    "Download %1\$s?" to R.string.ui_229,
    "Download %1\$s episodes?" to R.string.ui_230,
    "Save on this device for offline playback." to R.string.ui_231,
    "Delete download?" to R.string.ui_232,
    "Cancel download?" to R.string.ui_233,
    "Keep" to R.string.ui_234,
    "Remove %1\$s?" to R.string.ui_235,
    "Remove this playlist and its downloaded videos? Its favorites, recently played history, watch progress, catalog and guide will also be removed." to R.string.ui_236,
    "Clear library data?" to R.string.ui_237,
    "Clear guide cache?" to R.string.ui_238,
    "Clear library" to R.string.ui_239,
    "Clear guide" to R.string.ui_240,
    "Clear the saved channels, movies, series and guide for “%1\$s”. Refresh each section from Home to load it again. Your playlist, favorites, watch progress and downloads will be kept." to R.string.ui_241,
    "Clear the saved TV schedules for “%1\$s”. Refresh the guide to load them again. If the cache is damaged, schedules for other playlists may also be cleared." to R.string.ui_242,
    "Full guide has not been updated yet" to R.string.ui_243,
    "Last full guide update: %1\$s" to R.string.ui_244,
    "Loading guide…" to R.string.ui_245,
    "Updating guide…" to R.string.ui_246,
    "The provider has no schedule for this channel." to R.string.ui_247,
    "No current schedule from the provider. Try again shortly." to R.string.ui_248,
    "No current schedule from the provider. You can still watch this channel." to R.string.ui_249,
    "This channel cannot be played at the moment." to R.string.ui_250,
    "No picture appeared within 30 seconds. Check the connection or retry." to R.string.ui_251,
    "Playback stalled for 30 seconds. Check the connection or retry." to R.string.ui_252,
    "The provider denied stream access (HTTP %1\$s). Check your account or connection limit." to R.string.ui_253,
    "The selected stream was not found (HTTP 404)." to R.string.ui_254,
    "The provider returned HTTP %1\$s. Try again later." to R.string.ui_255,
    "The provider timed out." to R.string.ui_256,
    "The provider could not be reached. Check your connection." to R.string.ui_257,
    "The device could not decode this stream's video or audio." to R.string.ui_258,
    "The provider returned an invalid or unsupported stream." to R.string.ui_259,
    "Playback failed. Check the connection or try another channel." to R.string.ui_260,
    "Saved video could not be opened. Check Downloads and try again." to R.string.ui_261,
    "Saved video cannot be played. Download it again or try another item." to R.string.ui_262,
    "Server timed out. Try again." to R.string.ui_263,
    "Server address could not be reached." to R.string.ui_264,
    "Could not connect to the server." to R.string.ui_265,
    "Server rejected access (HTTP 401). Check your credentials." to R.string.ui_266,
    "Server denied access (HTTP 403). Check your subscription." to R.string.ui_267,
    "This playlist or section was not found (HTTP 404)." to R.string.ui_268,
    "The source returned HTTP %1\$s. Try again later." to R.string.ui_269,
    "Provider returned invalid catalog JSON." to R.string.ui_270,
    "Provider response could not be read." to R.string.ui_271,
    "Download or storage failed. Check connection and free space." to R.string.ui_272,
    "Enter a source name." to R.string.ui_273,
    "Enter a valid HTTP or HTTPS playlist URL." to R.string.ui_274,
    "Enter a valid HTTP or HTTPS guide URL." to R.string.ui_275,
    "Enter the account username and password." to R.string.ui_276,
    "Checking assigned playlists…" to R.string.ui_277,
    "Receiving playlist…" to R.string.ui_278,
    "Checking assigned playlist…" to R.string.ui_279,
    "Verification required" to R.string.ui_280,
    "Awaiting activation" to R.string.ui_281,
    "Validity: %1\$s" to R.string.ui_282,
    "Lifetime" to R.string.ui_283,
    "Could not verify online. Your saved activation remains valid during its grace period." to R.string.ui_284,
    "Activation could not be verified. Check your internet connection or contact support, then retry." to R.string.ui_285,
    "Could not save your library. Please check available storage." to R.string.ui_286,
    "Saving assigned playlist…" to R.string.ui_287,
    "Downloads are still opening. Try again shortly." to R.string.ui_288,
    "Could not save the guide." to R.string.ui_289,
    "Add a playlist first." to R.string.ui_290,
    "Guide update timed out. Saved schedules were kept." to R.string.ui_291,
    "Update timed out. Saved content was kept." to R.string.ui_292,
    "Saved playlist details could not be opened. Your saved files have been kept." to R.string.ui_293,
    "Downloads could not be opened. Your saved videos were kept." to R.string.ui_294,
    "Playlist removal could not finish. Your other playlists are kept. Retry to finish removing its files." to R.string.ui_295,
    "Saved section could not be opened. Retry or update it from Home." to R.string.ui_296,
    "Saved guide could not be loaded. Refresh it from Guide settings." to R.string.ui_297,
    "Could not start playlist removal. Nothing has been removed." to R.string.ui_298,
    "Saved sources recovered. Update your sections again." to R.string.ui_299,
    "Sources could not be recovered. The saved files are still intact." to R.string.ui_300,
    "Damaged guide cache cleared. Refresh your guides." to R.string.ui_301,
    "Could not clear saved data. Check available storage and try again." to R.string.ui_302,
    "Recovery keeps a backup, rebuilds library sections and preserves your playlist accounts, favorites, progress and saved videos." to R.string.ui_303,
    "Update download timed out. Try again." to R.string.ui_304,
    "Update download failed." to R.string.ui_305,
    "Update verification failed. Download again." to R.string.ui_306,
    "Update file has an unexpected size." to R.string.ui_307,
    "Could not save the update." to R.string.ui_308,
    "This file is not a valid signed APK." to R.string.ui_309,
    "This update does not match ALtra Player." to R.string.ui_310,
    "This update uses a different signing key. Contact support." to R.string.ui_311,
    "Allow ALtra Player to install updates, then return and select Install update." to R.string.ui_312,
    "Installer unavailable. Use the download address below or contact Support." to R.string.ui_313,
    "Install update" to R.string.ui_314,
    "Not configured" to R.string.ui_315,
    "%1\$s sources connected" to R.string.ui_316,
    "%1\$s playlists connected" to R.string.ui_317,
    "Subtitle file is too large." to R.string.ui_318,
    "Subtitle archive has too many files." to R.string.ui_319,
    "Subtitle archive is too large." to R.string.ui_320,
    "Saved subtitle is unavailable. Choose another file." to R.string.ui_321,
    "Online subtitles are not configured yet. Embedded tracks remain available." to R.string.ui_322,
    "This archive contains no supported SRT or WebVTT subtitles. %1\$s" to R.string.ui_323,
    "Not enough free storage for this video." to R.string.ui_324,
    "This video would exceed your download storage limit. Change the limit in Storage settings or delete a download." to R.string.ui_325,
    "Paused: free up storage, then resume." to R.string.ui_326,
    "Paused: download storage limit reached. Delete a saved video or increase the limit." to R.string.ui_327,
    "The provider returned an empty stream." to R.string.ui_328,
    "The provider returned a login or error page." to R.string.ui_329,
    "This protected stream needs an offline licence. Downloads are not supported for it yet." to R.string.ui_330,
    "This is a live stream. Only movies and episodes can be downloaded." to R.string.ui_331,
    "Download could not complete. Check your connection and free storage, then retry." to R.string.ui_332,
    "Download is not complete." to R.string.ui_333,
    "Choose a movie or episode to download." to R.string.ui_334,
    "Downloaded video was not found." to R.string.ui_335,
    "No upcoming schedule from the provider. Open Manage guides to refresh." to R.string.ui_336,
    "NOW" to R.string.ui_337,
    "UP NEXT" to R.string.ui_338,
    "Reconnecting…" to R.string.ui_339,
    "Reconnecting… %1\$s/5" to R.string.ui_340,
    "Running" to R.string.ui_341,
    "Stopped" to R.string.ui_342,
    "Completed" to R.string.ui_343,
    "Incomplete" to R.string.ui_344,
    "Completed with interruptions" to R.string.ui_345,
    "Test stopped." to R.string.ui_346,
    "Test stopped when the app left the foreground." to R.string.ui_347,
    "The stream ended before the test finished." to R.string.ui_348,
    "No picture appeared within 30 seconds." to R.string.ui_349,
    "Playback stalled for 30 seconds." to R.string.ui_350,
    "Observation finished. Results apply to this channel during this test." to R.string.ui_351,
    "First picture and playback sample checked." to R.string.ui_352,
    "The provider returned an unreadable XMLTV guide. Saved schedules were kept." to R.string.ui_353,
    "The provider returned a damaged compressed guide. Saved schedules were kept." to R.string.ui_354
)

/**
 * Pairs of stored tag and visible label, in the order LanguageSettings shows them. Each tag goes
 * to Locale.forLanguageTag, so tags use hyphenated BCP 47 form such as "zh-CN", not "zh_CN". The
 * empty tag stands for the system default, and only its label is translated, because "System
 * default" is an interfaceStrings key. The other labels are native-language names shown as
 * written.
 */
val interfaceLanguages = listOf(
    "" to "System default",
    "en" to "English",
    "fr" to "Français",
    "es" to "Español",
    "pt" to "Português",
    "zh-CN" to "简体中文",
    "ja" to "日本語",
    "de" to "Deutsch",
    "it" to "Italiano",
    "tr" to "Türkçe",
    "hi" to "हिन्दी",
    "id" to "Bahasa Indonesia"
)
/**
 * These are templates whose single argument is itself interface text. For them, localizedText
 * translates the captured argument before filling it in. For example, "Loading Movies…" captures
 * "Movies", which is replaced by its translated string and then placed into the localized "Loading
 * %1$s…". Every other template keeps its arguments verbatim, which suits numbers, percentages,
 * versions and names.
 */
private val translatedArgumentTemplates = setOf(
    "Loading %1\$s…",
    "Updating %1\$s…",
    "Details unavailable. %1\$s",
    "Aspect ratio · %1\$s",
    "Aspect ratio: %1\$s",
    "Validity: %1\$s"
)
// Longest templates are tried first so the most specific pattern matches.
private val interfaceTemplates = interfaceStrings
    .filterKeys { it.contains("%1\$s") }
    .entries.sortedByDescending { it.key.length }
    .map { MessageTemplate(it.key) to it.value }
/**
 * Maps alternate English wordings to canonical text. localizedText resolves an alias by calling
 * itself again with the target. Each target here is an interfaceStrings key and none is itself an
 * alias, so the recursion stops after one step. If a target had no key, the caller would get the
 * canonical English target, not its own original text.
 */
private val interfaceAliases = mapOf(
    "Enter a playlist name." to "Enter a source name.",
    "Enter a valid HTTP or HTTPS URL." to "Enter a valid HTTP or HTTPS playlist URL.",
    "Enter your username and password." to "Enter the account username and password.",
    "Saved video could not be opened. Check Downloads." to "Saved video could not be opened. Check Downloads and try again.",
    "Downloads are still opening. Please try again shortly." to "Downloads are still opening. Try again shortly.",
    "Add a playlist from Home first." to "Add a playlist first.",
    "The server timed out. Tap Retry." to "Server timed out. Try again.",
    "Could not reach the provider. Check your connection." to "The provider could not be reached. Check your connection.",
    "Subtitle file could not be opened." to "Subtitle could not be opened.",
    "Download failed. Check connection and free space." to "Download could not complete. Check your connection and free storage, then retry."
)

/**
 * Builds a context whose resources use the stored language, or returns the given context unchanged
 * when no language is stored.
 */
fun languageContext(context: Context): Context {
    // Preferences are read on every call, not cached here. The "" default plus orEmpty means tag
    // is never null.
    val tag = context.getSharedPreferences("display", Context.MODE_PRIVATE)
        .getString("language", "").orEmpty()
    // A blank tag means system default. Returning the original context leaves resource lookups on
    // the device locale.
    if (tag.isBlank()) return context
    // Works on a copy, so the rest of the current configuration is kept and the caller's
    // configuration object is not mutated.
    val config = Configuration(context.resources.configuration)
    // For example, "zh-CN" gives language zh with region CN, which lets region-qualified resources
    // be chosen. "en" gives a language with no region.
    val locale = Locale.forLanguageTag(tag)
    // On API 24 and above the locale is set as a one-entry LocaleList. Older releases receive the
    // single locale through setLocale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        config.setLocales(LocaleList(locale))
    } else {
        @Suppress("DEPRECATION") config.setLocale(locale)
    }
    // Returns a new context built from config. Strings must be read from this returned context;
    // the original one still resolves against the old locale.
    return context.createConfigurationContext(config)
}

/**
 * Composable form of localizedText. It resolves a localized context for the current composition
 * and translates text with it.
 */
@Composable
fun uiText(text: String): String {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The stored code is read on each composition only so that it can act as a remember key. If
    // the preference changes while context and configuration stay the same, the cached localized
    // context is still rebuilt.
    val code = context.getSharedPreferences("display", Context.MODE_PRIVATE)
        .getString("language", "").orEmpty()
    // Recomputed only when the context, the configuration (for example after a rotation or system
    // locale change) or the stored code changes. languageContext reads the preference again by
    // itself instead of receiving code.
    val localized = remember(context, configuration, code) {
        languageContext(context)
    }
    // Each call does the full lookup against the cached context, so text that changes between
    // compositions is translated afresh.
    return localizedText(localized, text)
}

/**
 * Translates text with four checks in order: exact key, alias, template, and finally the unchanged
 * input. Example: "Updating Series…" is neither a key nor an alias. The template "Updating %1$s…"
 * matches and captures "Series". That template is in translatedArgumentTemplates, so "Series"
 * becomes the ui_3 string, and the result is rendered into the ui_195 string.
 */
fun localizedText(context: Context, text: String): String {
    // The exact match wins first, so text that is also a template key, such as the literal
    // "Loading %1$s…", returns the unfilled resource string.
    interfaceStrings[text]?.let { return context.getString(it) }
    // The alias target goes through the whole lookup again, so it can also match a key or
    // template.
    interfaceAliases[text]?.let { return localizedText(context, it) }
    // Templates are tried longest first. The first one whose arguments call gives a non-null
    // result is used, and a null result means the text does not fit that template.
    interfaceTemplates.firstNotNullOfOrNull { (template, id) ->
        val arguments = template.arguments(text) ?: return@firstNotNullOfOrNull null
        val translatedArguments =
            if (template.source in translatedArgumentTemplates) {
                // Each argument is translated recursively. An argument that has no key, alias or
                // template match comes back unchanged, for example a provider's own category name.
                arguments.map { localizedText(context, it) }
            } else {
                arguments
            }
        // The localized pattern is fetched at render time, so argument positions follow the
        // translated resource, not the English key.
        template.render(context.getString(id), translatedArguments)
    }?.let { return it }
    // Unmatched text is returned as given. This covers content names and any wording missing from
    // these tables, which therefore appears in English or in whatever language the source used.
    return text
}

/**
 * Shows one button per entry in interfaceLanguages and marks the stored choice as selected.
 * Picking another language saves it and recreates the hosting activity.
 */
@Composable
fun LanguageSettings() {
    val context = LocalContext.current
    // Held for the lifetime of this composable without keys, because the preference file does not
    // depend on any changing input.
    val preferences: SharedPreferences = remember { context.getSharedPreferences("display", Context.MODE_PRIVATE) }
    // Read on each composition. A blank value means no explicit choice, which matches the ""
    // entry, so System default shows as selected.
    val active = preferences.getString("language", "").orEmpty()
    // Null when the composition's context is not an Activity. In that case the choice is still
    // saved, but the screen is not recreated by this code.
    val activity = context as? Activity
    interfaceLanguages.forEach { (code, label) ->
        FocusButton(
            if (code.isBlank()) uiText(label) else label,
            {
                // Tapping the language already active does nothing, which avoids an unneeded
                // activity restart.
                if (code != active) {
                    // apply updates the in-memory preference values before it returns and writes
                    // to disk in the background. The new value is therefore readable immediately,
                    // including by languageContext once the activity is rebuilt.
                    preferences.edit().putString("language", code).apply()
                    // Rebuilds the activity so its composition runs again and reads the newly
                    // stored code.
                    activity?.recreate()
                }
            },
            selected = code == active
        )
    }
}
