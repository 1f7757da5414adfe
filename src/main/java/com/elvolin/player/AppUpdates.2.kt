package com.elvolin.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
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
import androidx.compose.runtime.mutableStateOf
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

private const val UPDATE_ROOT = "https://player.media.example"

// Only accepts APKs served over plain https from the release folder of the update host.
internal fun parseAppRelease(raw: String): AppRelease? {
    // Only a missing "release" object yields null. Missing or mistyped fields below throw
    // JSONException.
    val rel=JSONObject(raw).optJSONObject("release")?:return null
    val u=URI(rel.getString("url"))
    // Any other scheme, host, explicit port, credentials, query or fragment throws instead of
    // returning null. The file name must start with a letter or digit and has at most 120
    // characters before ".apk".
    require(u.scheme=="https"&&u.host=="player.media.example"&&u.port==-1&&u.rawUserInfo==null&&u.rawQuery==null&&u.rawFragment==null&&("/releases/[A-Za-z0-9][A-Za-z0-9._-]{0,119}\\.apk".toRegex().matches(u.path))&&!u.path.contains(".."))
    val r=AppRelease(rel.getLong("versionCode"),rel.getString("versionName"),rel.getInt("minSdk"),rel.optString("notes"),u.toString(),rel.getLong("size"),rel.getString("sha256"))
    // Out-of-range values also throw. The size must be 1000 to 262,144,000 bytes (250 MiB), and
    // sha256 must be exactly 64 lowercase hex digits.
    require(r.versionCode in 1L..2_100_000_000L&&r.versionName.length in 1..40&&r.minSdk in 23..100&&r.notes.length<=4000&&r.size in 1000L..262_144_000L&&r.sha256.matches("[a-f0-9]{64}".toRegex()))
    return r
}

/**
 * longVersionCode exists only from API 28. Older devices fall back to the int versionCode.
 */
internal fun appBuild(info: PackageInfo)=if(Build.VERSION.SDK_INT>=28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

internal fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    val out=ByteArrayOutputStream(); val buffer=ByteArray(2048); var count: Int
    // The check runs before writing, so at most limit bytes are buffered and a stream of exactly
    // limit bytes succeeds. With limit 4096 and a 5000-byte stream read in full chunks, the third
    // read (2048+2048+904) throws. The stream is not closed here.
    while(read(buffer).also { count=it }>=0){ require(out.size()+count<=limit); out.write(buffer,0,count) }
    return out.toByteArray()
}

@Composable internal fun UpdateBanner(updates: AppUpdates){
    val release=updates.release?:return
    // Dismissal is remembered per versionCode, so a newer release shows the banner again.
    if(!updates.available||updates.dismissed==release.versionCode)return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){
        HintText("ALtra Player ${release.versionName} is available.",Modifier.weight(1f))
        FocusButton("Update",{updates.details=true})
        FocusButton("Later",{updates.dismissed=release.versionCode})
    }
}

@Composable internal fun UpdateDetails(updates: AppUpdates){
    val scope=rememberCoroutineScope(); val context=LocalContext.current; val download=remember{mutableStateOf<Job?>(null)}
    val close=remember{FocusRequester()}
    // Wait one frame so the dialog content exists before requesting focus.
    LaunchedEffect(updates.details){ if(!updates.details)return@LaunchedEffect; withFrameNanos{}; runCatching{close.requestFocus()} }
    if(!updates.details)return
    // Back and outside taps are ignored while a download runs. Close is disabled then too.
    Dialog(onDismissRequest={if(!updates.downloading)updates.details=false}){
        Surface(shape=RoundedCornerShape(5.dp)){
            val height=LocalConfiguration.current.screenHeightDp.dp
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
                // Exactly one button carries the close requester: this one when an update is
                // available, otherwise Close. That gives the delayed requestFocus a target.
                if(updates.available)FocusButton(if(updates.apk==null)"Download update" else "Install update",{if(updates.apk==null)download.value=scope.launch{updates.download()} else updates.install()},Modifier.focusRequester(close),enabled=!updates.downloading)
                if(updates.downloading)FocusButton("Cancel download",{download.value?.cancel()})
                Text(uiText("player.media.example/download"))
                DownloadQr()
                FocusButton("Support",{openSupport(context)})
                FocusButton("Close",{updates.details=false},if(updates.available)Modifier else Modifier.focusRequester(close),enabled=!updates.downloading)
            }
        }
    }
}

@Composable private fun Modifier.verticalScrollCompat(): Modifier=then(Modifier.verticalScroll(rememberScrollState()))

@Composable private fun DownloadQr(){
    // Built once per composition. Each of the 240×240 cells is set pixel by pixel and then scaled
    // to 144dp.
    val bitmap=remember{val code=QRCodeWriter().encode("$UPDATE_ROOT/download",BarcodeFormat.QR_CODE,240,240);Bitmap.createBitmap(240,240,Bitmap.Config.ARGB_8888).apply{for(y in 0 until 240)for(x in 0 until 240)setPixel(x,y,if(code[x,y])android.graphics.Color.BLACK else android.graphics.Color.WHITE)}}
    Image(bitmap.asImageBitmap(),contentDescription="Scan to download ALtra Player",modifier=Modifier.size(144.dp))
}

/**
 * Failures such as no app handling the link are swallowed. The trailing let makes the result Unit.
 */
internal fun openSupport(context: Context)=runCatching{ context.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://media.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.let{}
