/*
 * Helpers that let player tests play real video under Robolectric. installVideoDecoder registers a
 * decoder for "video/3gpp" and must run before playback chooses one, tinyVideo builds an MP4 whose
 * samples that decoder accepts, and attachSurfaces hands each ExoPlayer in a view tree a surface
 * to draw on.
 */
package com.elvolin.player

import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

// A stand-in H.263 decoder: the device's decoders are not there under Robolectric. It passes the
// samples through, which is enough for the player to render frames.
fun installVideoDecoder() {
    // The codec entry advertises the MIME type and colour format, so a decoder lookup for
    // "video/3gpp" finds it.
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.video.h263").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "video/3gpp") })
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ).build()
    )
    // The two 10_000 values are the input and output buffer sizes; each 64-byte sample from
    // tinyVideo fits easily, and the decoder copies it into the output unchanged.
    ShadowMediaCodec.addDecoder("test.video.h263", ShadowMediaCodec.CodecConfig(10_000, 10_000) { input: ByteBuffer, output: ByteBuffer -> output.put(input) })
}

// A small MP4 holding one H.263 video track of one frame per second.
fun tinyVideo(seconds: Int): ByteArray {
    // Builds an ISO BMFF box: a 4-byte big-endian size that counts its own 8-byte header, then the
    // 4-character type, then the parts joined in order.
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(body.size + 8); writeBytes(type); write(body) } }.toByteArray()
    }
    fun ints(vararg values: Int) = ByteBuffer.allocate(values.size * 4).apply { values.forEach { putInt(it) } }.array()
    fun shorts(vararg values: Int) = ByteBuffer.allocate(values.size * 2).apply { values.forEach { putShort(it.toShort()) } }.array()
    // The same matrix goes into mvhd and tkhd.
    val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    // All times use a timescale of 1000, so 3 seconds gives a duration of 3000.
    val duration = seconds * 1000
    // The sample bytes are not real H.263; they only need to pass through the decoder above.
    val sample = ByteArray(64) { 1 }
    fun moov(offset: Int) = box("moov",
        box("mvhd", ints(0, 0, 0, 1000, duration, 0x10000), shorts(0x100, 0), ints(0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)),
        box("trak",
            box("tkhd", ints(3, 0, 0, 1, 0, duration, 0, 0), shorts(0, 0, 0, 0), matrix, ints(176 shl 16, 144 shl 16)),
            box("mdia",
                box("mdhd", ints(0, 0, 0, 1000, duration), shorts(0x55c4, 0)),
                box("hdlr", ints(0, 0), "vide".toByteArray(), ints(0, 0, 0), byteArrayOf(0)),
                box("minf",
                    box("vmhd", ints(1), shorts(0, 0, 0, 0)),
                    box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                    box("stbl",
                        box("stsd", ints(0, 1), box("s263", ByteArray(6), shorts(1), ByteArray(16), shorts(176, 144), ints(0x480000, 0x480000, 0), shorts(1), ByteArray(32), shorts(0x18, -1),
                            box("d263", "test".toByteArray(), byteArrayOf(0, 10, 0)))),
                        box("stts", ints(0, 1, seconds, 1000)),
                        box("stsc", ints(0, 1, 1, seconds, 1)),
                        box("stsz", ints(0, sample.size, seconds)),
                        box("stco", ints(0, 1, offset)))))))
    val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
    // The chunk offset must point past ftyp, moov and mdat's 8-byte header. moov(0) measures moov,
    // whose size does not depend on the offset value; ftyp is 8 + 4 + 4 + 8 = 24 bytes, so the
    // offset is 24 + moov size + 8.
    val head = ftyp + moov(ftyp.size + moov(0).size + 8)
    // For 3 seconds mdat holds three 64-byte samples, a 200-byte box.
    return head + box("mdat", *Array(seconds) { sample })
}

// Gives each shown player a display surface, which the device's SurfaceView would give it.
fun attachSurfaces(view: android.view.View) {
    // Each call makes a new Surface, replacing any set before; players that are not ExoPlayer are
    // skipped.
    if (view is androidx.media3.ui.PlayerView) (view.player as? androidx.media3.exoplayer.ExoPlayer)?.setVideoSurface(android.view.Surface(android.graphics.SurfaceTexture(0)))
    // Walks the view tree depth first, so players nested at any level receive a surface.
    if (view is android.view.ViewGroup) repeat(view.childCount) { attachSurfaces(view.getChildAt(it)) }
}
