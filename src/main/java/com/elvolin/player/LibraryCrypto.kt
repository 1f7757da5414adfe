/*
 * Encrypts and decrypts library files with AES-GCM in framed chunks of up to 64 KiB. output writes
 * a magic header and a random 16-byte file id. It then seals each full chunk as its own frame, and
 * on close it seals the remainder plus an empty end frame. input checks the header, then decrypts
 * one frame at a time as its buffer drains. Each frame's additional data joins the magic, the file
 * id and the frame index, so a frame opens only at its own position in its own file.
 */
package com.elvolin.player

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object LibraryCrypto {
    private val magic = "ALTR0009".toByteArray()
    private const val CHUNK = 64 * 1024

    /**
     * For index 2 this is the 8 magic bytes, then the 16 file id bytes, then 00 00 00 02 in
     * big-endian order.
     */
    private fun aad(index: Int, fileId: ByteArray): ByteArray = magic + fileId + ByteBuffer.allocate(4).putInt(index).array()

    fun input(raw: InputStream, key: SecretKey): InputStream {
        val stream = DataInputStream(raw.buffered())
        val header = ByteArray(magic.size)
        stream.readFully(header)
        if (!header.contentEquals(magic)) {
            // Older files: a 12-byte nonce followed by a single GCM ciphertext.
            val rest = ByteArray(12 - magic.size)
            // The 8 bytes already read are the first part of the nonce; these 4 complete it to 12.
            stream.readFully(rest)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, header + rest))
            // The whole remaining file is decrypted in memory before any byte is returned.
            val plain = stream.use { cipher.doFinal(it.readBytes()) }
            return ByteArrayInputStream(plain)
        }
        val fileId = ByteArray(16)
        stream.readFully(fileId)
        return object : InputStream() {
            var buffer = ByteArray(0)
            var offset = 0
            var index = 0
            var ended = false

            // Each frame: length, 12-byte IV, ciphertext; an empty frame marks the end.
            fun next(): Boolean {
                if (ended) return false
                val length = stream.readInt()
                // A frame holds at least the 16-byte tag and at most a full 64 KiB chunk plus its
                // tag, which is 65552 bytes.
                require(length in 16..CHUNK + 16) { "Invalid encrypted frame." }
                val nonce = ByteArray(12).also(stream::readFully)
                val encrypted = ByteArray(length).also(stream::readFully)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
                cipher.updateAAD(aad(index++, fileId))
                buffer = cipher.doFinal(encrypted)
                offset = 0
                // Only the end frame decrypts to nothing; after it the stream must be exhausted,
                // so any appended bytes make the read fail.
                if (buffer.isEmpty()) {
                    require(stream.read() == -1) { "Unexpected trailing data." }
                    ended = true
                    return false
                }
                return true
            }

            override fun read(): Int {
                // next returns true only with a non-empty buffer, so the index below stays in
                // range.
                if (offset == buffer.size && !next()) return -1
                return buffer[offset++].toInt() and 0xff
            }

            override fun read(target: ByteArray, start: Int, length: Int): Int {
                if (length == 0) return 0
                if (offset == buffer.size && !next()) return -1
                val count = minOf(length, buffer.size - offset)
                buffer.copyInto(target, start, offset, offset + count)
                offset += count
                return count
            }

            override fun close() = stream.close()
        }
    }

    fun output(raw: OutputStream, key: SecretKey): OutputStream {
        val stream = DataOutputStream(raw.buffered())
        stream.write(magic)
        val fileId = ByteArray(16).also { SecureRandom().nextBytes(it) }
        stream.write(fileId)
        return object : OutputStream() {
            val buffer = ByteArray(CHUNK)
            var count = 0
            var index = 0
            var closed = false

            fun frame(length: Int) {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed, so the provider generates one; input expects it to be 12 bytes,
                // read back right after the length.
                cipher.init(Cipher.ENCRYPT_MODE, key)
                cipher.updateAAD(aad(index++, fileId))
                val ciphertext = cipher.doFinal(buffer, 0, length)
                stream.writeInt(ciphertext.size)
                stream.write(cipher.iv)
                stream.write(ciphertext)
                count = 0
            }

            override fun write(value: Int) {
                buffer[count++] = value.toByte()
                if (count == CHUNK) frame(count)
            }

            override fun write(source: ByteArray, start: Int, length: Int) {
                var copied = 0
                while (copied < length) {
                    val portion = minOf(length - copied, CHUNK - count)
                    source.copyInto(buffer, count, start + copied, start + copied + portion)
                    count += portion
                    copied += portion
                    if (count == CHUNK) frame(count)
                }
            }

            // Flushes only the frames already written; bytes still in buffer wait for a full chunk
            // or for close.
            override fun flush() = stream.flush()

            override fun close() {
                if (closed) return
                closed = true
                try {
                    // Writing 150000 bytes gives plaintext frames of 65536, 65536 and 18928 bytes,
                    // then this empty frame, which is stored as a bare 16-byte tag. The finally
                    // closes the file even if sealing throws.
                    if (count > 0) frame(count)
                    frame(0)
                } finally {
                    stream.close()
                }
            }
        }
    }
}
