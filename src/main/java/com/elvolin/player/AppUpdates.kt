/*
 * Checks a remote endpoint for a newer app release, downloads and verifies its APK, and hands the
 * file to the system installer, keeping all progress and messages in Compose state that the banner
 * and dialog below read and set. checkUpdates first restores a cached release JSON from shared
 * preferences, then, unless throttled, fetches fresh JSON and passes it through parseAppRelease,
 * which limits the APK URL to the release folder and bounds every field. download only runs once
 * `available` is true. It checks size, SHA-256, package name, version and signer digests before
 * exposing the file. install then needs the verified `apk` it produced.
 */
package com.elvolin.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every field the UI reads is snapshot state, so composables recompose when a check or download
 * changes it; `endpoint` and `releases` default to build config values.
 */
class AppUpdates(context: Context, private val endpoint: String = BuildConfig.UPDATE_ENDPOINT, private val releases: String = BuildConfig.RELEASE_FOLDER) {
    private val app = context
    /**
     * Keys used: "cached" holds the last parsed-successfully JSON, "last_success" and
     * "last_attempt" hold epoch milliseconds for throttling.
     */
    private val prefs = app.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    val installed: PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)

    var release by mutableStateOf<AppRelease?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var message by mutableStateOf("")
        private set
    /**
     * Points at the verified APK in the cache directory; a successful check resets it to null so a
     * file for an older release is not offered.
     */
    var apk by mutableStateOf<File?>(null)
        private set
    var details by mutableStateOf(false)
    /**
     * Holds the versionCode the user postponed; 0 means none, since parseAppRelease rejects
     * version codes below 1.
     */
    var dismissed by mutableLongStateOf(0L)

    /**
     * True only for a newer build the device can run: release versionCode 42, installed 41, minSdk
     * 26 on SDK 30 gives true; a null release falls through `== true` to false.
     */
    val available: Boolean
        get() = release?.let { it.versionCode > appBuild(installed) && it.minSdk <= Build.VERSION.SDK_INT } == true

    suspend fun checkUpdates(force: Boolean = false) {
        // Skips overlapping calls, and no check runs during a download because a check clears
        // `apk`.
        if (busy || downloading) return
        // The cache is read only while nothing is loaded; corrupt or rejected cached JSON becomes
        // null through runCatching instead of failing the check.
        if (release == null) {
            release = withContext(Dispatchers.IO) {
                runCatching {
                    prefs.getString("cached", null)
                        ?.let { parseAppRelease(it, releases) }
                }.getOrNull()
            }
        }
        val now = System.currentTimeMillis()
        val lastSuccessAt = prefs.getLong("last_success", 0L)
        val lastAttemptAt = prefs.getLong("last_attempt", 0L)
        // A success within 24 hours suppresses the network call; `now >= lastSuccessAt` makes a
        // stored time in the future count as stale, so a clock moved backwards cannot block
        // checks.
        val successFresh = now >= lastSuccessAt && now - lastSuccessAt < 24L * 60L * 60L * 1000L
        // Any attempt, even a failed one, suppresses retries for one hour.
        val attemptFresh = now >= lastAttemptAt && now - lastAttemptAt < 60L * 60L * 1000L
        // `force` bypasses both windows but not the busy guard above.
        if (!force && (successFresh || attemptFresh)) return
        busy = true; message = ""
        // Recorded before the request so a failing network still counts toward the one-hour
        // window.
        prefs.edit().putLong("last_attempt", now).apply()
        try {
            val json = withContext(Dispatchers.IO) {
                val conn = URL(endpoint).openConnection() as HttpURLConnection
                try {
                    // With redirects off, a 3xx response is not 200 and fails the check.
                    conn.connectTimeout = 10_000; conn.readTimeout = 10_000; conn.instanceFollowRedirects = false
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) error("Check failed.")
                    // At most 16,384 bytes are read; a longer body fails the read and so the check.
                    conn.inputStream.use { String(it.readWithinLimit(16_384), Charsets.UTF_8) }
                } finally { conn.disconnect() }
            }
            // Throws on a rejected release, landing in the catch below; a JSON without a "release"
            // object yields null, which makes `available` false.
            release = parseAppRelease(json, releases)
            apk = null
            // The raw JSON is cached only after parsing succeeded, so the cache never holds text
            // the parser rejected.
            prefs.edit().putLong("last_success", System.currentTimeMillis()).putString("cached", json).apply()
            // With minSdk above the device's SDK, `available` is false and the second branch
            // explains why; otherwise false means the installed build is current.
            message = if (available) "Version ${release!!.versionName} is available." else if (release?.let { it.minSdk > Build.VERSION.SDK_INT } == true) "The latest release requires a newer Android version." else "You’re up to date."
        } catch (error: CancellationException) { throw error
        } catch (_: Exception) { message = "Could not check for updates. Try again later."
        } finally { busy = false }
    }

    /**
     * Failures from the error() calls below become the user-visible message, cut to 160
     * characters; cancellation is rethrown so the dialog's Cancel button stops the coroutine.
     */
    suspend fun download() {
        // Captured locally so a check replacing `release` mid-download cannot change the size and
        // hash being verified.
        val currentRelease = release ?: return
        if (downloading || !available) return
        downloading = true; message = ""; progress = 0f
        try {
            apk = withContext(Dispatchers.IO) {
                val directory = File(app.cacheDir, "app-updates").apply { mkdirs() }
                // Clears leftovers from earlier downloads, including a previous update.apk.
                directory.listFiles()?.forEach { it.delete() }
                // Data goes to a separate name first so update.apk only ever exists after every
                // verification step passed.
                val partial = File(directory, "update.part.apk")
                val target = File(directory, "update.apk")
                val conn = URL(currentRelease.url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 15_000; conn.readTimeout = 15_000; conn.instanceFollowRedirects = false
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) error("Download unavailable. Try again later.")
                    val digest = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    // Bound the whole transfer. A per-read timeout never fires for
                    // a server that keeps trickling bytes.
                    withTimeout(5 * 60 * 1000L) {
                        conn.inputStream.use { stream ->
                            partial.outputStream().use { output ->
                                val buffer = ByteArray(32 * 1024)
                                while (true) {
                                    // A plain read loop ignores coroutine cancellation,
                                    // so the timeout above would otherwise never
                                    // interrupt the transfer.
                                    ensureActive()
                                    val read = stream.read(buffer)
                                    if (read < 0) break
                                    // Stops as soon as the server sends more than the declared
                                    // size instead of filling the cache.
                                    size += read; if (size > currentRelease.size) error("Update file has an unexpected size.")
                                    digest.update(buffer, 0, read); output.write(buffer, 0, read)
                                    // Progress is a fraction of the declared size, set on the main
                                    // thread: 8 MiB of 16 MiB gives 0.5.
                                    withContext(Dispatchers.Main) { progress = size.toFloat() / currentRelease.size }
                                }
                            }
                        }
                    }
                    // Lowercase hex, matching the lowercase-only pattern parseAppRelease requires
                    // of sha256.
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    // A short transfer passes the loop's cap but fails the exact size check here.
                    if (size != currentRelease.size || hash != currentRelease.sha256) error("Update verification failed. Download again.")
                    verifyApk(partial, currentRelease)
                    if (!partial.renameTo(target)) error("Could not save the update.")
                } finally { conn.disconnect(); partial.delete() }
                // The returned file becomes `apk`, which switches the dialog button to install.
                target
            }
            message = "Update ready to install."
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this catch must come
            // before the rethrowing one to turn a timeout into a message.
            message = "Update download timed out. Try again."
        } catch (error: CancellationException) { throw error
        } catch (error: Exception) { message = error.message?.take(160) ?: "Update download failed." } finally { downloading = false }
    }

    /**
     * Compares the downloaded archive with the running package; any mismatch throws with a
     * user-facing message.
     */
    private fun verifyApk(file: File, expected: AppRelease) {
        @Suppress("DEPRECATION")
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        // Null when the file cannot be parsed as a package.
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flag)
            ?: error("This file is not a valid signed APK.")
        val current = app.packageManager.getPackageInfo(app.packageName, flag)
        // The archive must be this package, carry exactly the versionCode the release promised,
        // and be newer than what is installed now.
        if (archive.packageName != app.packageName || appBuild(archive) != expected.versionCode || appBuild(archive) <= appBuild(current)) error("This update does not match ALtra Player.")
        val archiveKeys = signerDigests(archive); val installedKeys = signerDigests(current)
        // An empty signer set is rejected so two empty sets never count as a match.
        if (archiveKeys.isEmpty() || archiveKeys != installedKeys) error("This update uses a different signing key. Contact support.")
    }

    /**
     * Hashes each signer certificate's bytes with SHA-256; a set makes signer order irrelevant.
     */
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners.orEmpty() else @Suppress("DEPRECATION") info.signatures.orEmpty()
        return signatures.map {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }

    /**
     * Does nothing without a verified `apk`; any launch failure, including a FileProvider
     * authority mismatch, becomes a message.
     */
    fun install() {
        val file = apk ?: return
        try {
            // On Android 8 and later, without install permission the user is sent to the
            // unknown-sources screen and must tap install again after returning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()) {
                message = "Allow ALtra Player to install updates, then return and select Install update."
                app.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                return
            }
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", file)
            // The read grant lets the system installer open the file from this app's private
            // cache.
            app.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) { message = "Installer unavailable. Use the download address below or contact Support." }
    }
}

/**
 * A folder ending in "/releases/" gives its root without that suffix; a value without the suffix
 * is kept unchanged.
 */
private val UPDATE_ROOT = BuildConfig.RELEASE_FOLDER.removeSuffix("/releases/")

// Only accepts APKs served from the release folder (releases, https on the update host unless
// given otherwise).
internal fun parseAppRelease(raw: String, releases: String = "$UPDATE_ROOT/releases/"): AppRelease? {
    // A missing "release" object returns null; malformed JSON or missing required keys throw.
    val rel=JSONObject(raw).optJSONObject("release")?:return null
    val u=URI(rel.getString("url")); val base=URI(releases)
    // The URL must share scheme, host and port with the release folder, carry no user info, query
    // or fragment, and have a path of the folder path plus a 1–120 character name starting
    // alphanumeric and ending ".apk": "/r/app-2.apk" passes for folder "/r/", "/r/sub/app.apk"
    // fails because "/" is not allowed.
    require(u.scheme==base.scheme&&u.host==base.host&&u.port==base.port&&u.rawUserInfo==null&&u.rawQuery==null&&u.rawFragment==null&&((Regex.escape(base.path)+"[A-Za-z0-9][A-Za-z0-9._-]{0,119}\\.apk").toRegex().matches(u.path))&&!u.path.contains(".."))
    val r=AppRelease(rel.getLong("versionCode"),rel.getString("versionName"),rel.getInt("minSdk"),rel.optString("notes"),u.toString(),rel.getLong("size"),rel.getString("sha256"))
    // Bounds every field; size runs from 1000 bytes to 250 MiB and sha256 must be 64 lowercase hex
    // characters, otherwise IllegalArgumentException.
    require(r.versionCode in 1L..2_100_000_000L&&r.versionName.length in 1..40&&r.minSdk in 23..100&&r.notes.length<=4000&&r.size in 1000L..262_144_000L&&r.sha256.matches("[a-f0-9]{64}".toRegex()))
    return r
}

/**
 * Uses longVersionCode on Android 9 and later, the int versionCode before.
 */
internal fun appBuild(info: PackageInfo)=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

/**
 * Throws IllegalArgumentException once the total would pass `limit`; with limit 16,384 a body of
 * exactly 16,384 bytes is returned, one more byte fails.
 */
internal fun InputStream.readWithinLimit(limit: Int): ByteArray {
    val out=ByteArrayOutputStream(); val buffer=ByteArray(2048); var count: Int
    while(read(buffer).also { count=it }>=0){ require(out.size()+count<=limit); out.write(buffer,0,count) }
    return out.toByteArray()
}

@Composable internal fun UpdateBanner(updates: AppUpdates){
    val release=updates.release?:return
    // Postponing hides the banner only for that versionCode; a newer release shows it again.
    if(!updates.available||updates.dismissed==release.versionCode)return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){
        HintText("ALtra Player ${release.versionName} is available.",Modifier.weight(1f))
        FocusButton("Update",{updates.details=true})
        FocusButton("Later",{updates.dismissed=release.versionCode})
    }
}

@Composable internal fun UpdateDetails(updates: AppUpdates){
    // Keeps the download Job so "Cancel download" can cancel it.
    val scope=rememberCoroutineScope(); val context=LocalContext.current; val download=remember{mutableStateOf<Job?>(null)}
    val close=remember{FocusRequester()}
    // Wait one frame so the dialog content exists before requesting focus.
    LaunchedEffect(updates.details){ if(!updates.details)return@LaunchedEffect; withFrameNanos{}; runCatching{close.requestFocus()} }
    // Returns after the effect so it stays registered while the dialog is closed.
    if(!updates.details)return
    // Back and outside taps cannot close the dialog during a download.
    Dialog(onDismissRequest={if(!updates.downloading)updates.details=false}){
        Surface(shape=RoundedCornerShape(5.dp)){
            val height=LocalConfiguration.current.screenHeightDp.dp
            // Capped at 90% of screen height and scrollable so long notes keep the buttons
            // reachable.
            Column(Modifier.fillMaxWidth().heightIn(max=height*.9f).padding(16.dp).verticalScrollCompat(),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){
                Text(uiText("App update"),style=MaterialTheme.typography.titleLarge)
                updates.release?.let{ release->
                    Text("${release.versionName} (${release.versionCode})")
                    if(release.notes.isNotBlank())Text(release.notes)
                }
                if(updates.downloading){
                    LinearProgressIndicator(progress={updates.progress},modifier=Modifier.fillMaxWidth())
                    HintText("Downloading update: ${(updates.progress*100).toInt()}%")
                }
                if(updates.message.isNotBlank())HintText(updates.message)
                // One button downloads, then installs once `apk` is set; it takes the initial
                // focus whenever an update is available.
                if(updates.available)FocusButton(if(updates.apk==null)"Download update" else "Install update",{if(updates.apk==null)download.value=scope.launch{updates.download()} else updates.install()},Modifier.focusRequester(close),enabled=!updates.downloading)
                if(updates.downloading)FocusButton("Cancel download",{download.value?.cancel()})
                Text(uiText("player.media.example/download"))
                DownloadQr()
                FocusButton("Support",{openSupport(context)})
                // Close takes the focus requester only when the update button is absent, so
                // exactly one element holds it.
                FocusButton("Close",{updates.details=false},if(updates.available)Modifier else Modifier.focusRequester(close),enabled=!updates.downloading)
            }
        }
    }
}

@Composable private fun Modifier.verticalScrollCompat(): Modifier=then(Modifier.verticalScroll(rememberScrollState()))

@Composable private fun DownloadQr(){
    // Built once per composition through remember by copying the 240×240 QR bit matrix into black
    // and white pixels, then shown at 144 dp.
    val bitmap=remember{val code=QRCodeWriter().encode("$UPDATE_ROOT/download",BarcodeFormat.QR_CODE,240,240);Bitmap.createBitmap(240,240,Bitmap.Config.ARGB_8888).apply{for(y in 0 until 240)for(x in 0 until 240)setPixel(x,y,if(code[x,y])android.graphics.Color.BLACK else android.graphics.Color.WHITE)}}
    Image(bitmap.asImageBitmap(),contentDescription="Scan to download ALtra Player",modifier=Modifier.size(144.dp))
}

/**
 * runCatching drops the failure when no app can open the link; `.let{}` makes the function return
 * Unit.
 */
internal fun openSupport(context: Context)=runCatching{ context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://media.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.let{}
