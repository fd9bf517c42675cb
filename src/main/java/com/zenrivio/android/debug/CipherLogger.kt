/*
 * Encrypts each log write before FileLogger's file receives it. A fresh 128-bit AES key is
 * generated and sealed with the RSA public key from BuiltInKeyLogs, and the result is stored as a
 * tag 0 entry. The data encrypted under that key follows as a tag 1 entry. Every entry is a
 * one-byte tag, a base-128 length from writeLength and then the bytes. The crypto classes are
 * reached through AREReflect calls with AREString names, and enable turns logging on or off at
 * runtime for isLoggable and log.
 */
package com.zenrivio.android.debug

import android.content.Context
import android.os.Build
import android.os.Environment

import com.zenrivio.android.security.AREReflect
import com.zenrivio.android.security.AREString
import com.zenrivio.android.security.BuiltInKeyLogs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset

import kotlin.io.use

open class CipherLogger : FileLogger {

    companion object {
        private val keyEncryptAlgorithm = AREString("RSA/ECB/PKCS1Padding")

        private val dataEncryptAlgorithm = AREString("AES/CBC/PKCS7Padding")

        private val keyGenerateAlgorithm = AREString("AES")
    }

    /**
     * Shorthand that applies a MAX_FILE_COUNT clear policy with num as its count.
     */
    constructor(dir: String, file: String, num: Int) : this(
        dir,
        file,
        FileLogger.ClearPolicy(FileLogger.ClearMode.MAX_FILE_COUNT, num, -1)
    )

    constructor(dir: String, file: String, clearPolicy: FileLogger.ClearPolicy) : super(
        dir,
        file,
        clearPolicy
    )

    /**
     * Holds the current AES cipher as Any because it is created through reflection. Each write
     * replaces it with a new one.
     */
    private var logCipher: Any? = null

    /**
     * Volatile, so a change made through enable on one thread is seen by loggers on other threads.
     */
    @Volatile
    private var enabled = true

    /**
     * One file entry: a tag byte, 0 for a key header or 1 for encrypted data, followed by a
     * length-prefixed field.
     */
    private fun writeEntry(stream: OutputStream, i: Int, bs: ByteArray) {
        stream.write(i)
        writeField(stream, bs)
    }

    private fun writeField(stream: OutputStream, bs: ByteArray) {
        writeLength(stream, bs.size)
        stream.write(bs)
    }

    /**
     * Generates the AES key and sets up an AES/CBC cipher in encrypt mode. It then seals the key
     * bytes, algorithm name and IV with the RSA key in sealKey and appends them to file as a tag 0
     * entry. The returned cipher is used to encrypt the next data chunk. Any failed reflective
     * step or file write is thrown as an exception.
     */
    @Throws(Exception::class)
    protected fun createLogCipher(file: File?, sealKey: Any?): Any {
        // create data encrypt key
        val random =
            AREReflect.newInstance(
                AREReflect.classForName(AREString("java.security.SecureRandom")),
                null
            )
        val factory = AREReflect.invokeMethod(
            AREString("javax.crypto.KeyGenerator"),
            AREString("getInstance"),
            arrayOf<Any>(String::class.java),
            null,
            keyGenerateAlgorithm.get()
        )
        AREReflect.invokeMethod(
            AREString("init"),
            arrayOf<Any>(
                Int::class.java,
                AREReflect.classForName(AREString("java.security.SecureRandom"))
            ),
            factory,
            128,
            random
        )
        val encryptKey = AREReflect.invokeMethod(AREString("generateKey"), null, factory)
        val cipher =
            AREReflect.invokeMethod(
                AREString("javax.crypto.Cipher"),
                AREString("getInstance"),
                arrayOf<Any>(String::class.java),
                null,
                dataEncryptAlgorithm.get()
            )
        // 1 is the encrypt mode
        AREReflect.invokeMethod(
            AREString("init"),
            arrayOf<Any>(
                Int::class.java,
                AREReflect.classForName(AREString("java.security.Key"))
            ),
            cipher,
            1,
            encryptKey
        )
        val ekeyCipher =
            AREReflect.invokeMethod(
                AREString("javax.crypto.Cipher"),
                AREString("getInstance"),
                arrayOf<Any>(String::class.java),
                null,
                keyEncryptAlgorithm.get()
            )

        AREReflect.invokeMethod(
            AREString("init"),
            arrayOf<Any>(
                Int::class.java,
                AREReflect.classForName(AREString("java.security.Key"))
            ),
            ekeyCipher,
            1,
            sealKey
        )

        // write encrypt key and IV
        val stream = ByteArrayOutputStream()
        val estream =
            AREReflect.newInstance(
                AREReflect.classForName(AREString("javax.crypto.CipherOutputStream")),
                arrayOf<Any>(
                    OutputStream::class.java, AREReflect.classForName(
                        AREString("javax.crypto.Cipher")
                    )
                ),
                stream, ekeyCipher
            ) as OutputStream

        val keyBytes = AREReflect.invokeMethod(AREString("getEncoded"), null, encryptKey) as ByteArray
        val algorithm =
            AREReflect.invokeMethod(AREString("getAlgorithm"), null, encryptKey) as String
        // The IV is read after init because a CBC cipher picks a random IV when none is supplied.
        val iv = AREReflect.invokeMethod(AREString("getIV"), null, cipher) as ByteArray

        writeField(estream, keyBytes)
        writeField(estream, algorithm.toByteArray(Charset.forName("UTF-8")))
        writeField(estream, iv)
        estream.flush()
        // Closing the CipherOutputStream finishes the RSA encryption, so the sealed block is
        // complete in stream only after this call.
        estream.close()
        //next entry
        FileOutputStream(file, true).use { fos ->
            val body = stream.toByteArray()
            // The file is opened in append mode, so each header is added after earlier entries
            // rather than replacing them.
            writeEntry(fos, 0, body)
        }
        return cipher
    }

    override fun enable(enable: Boolean) {
        this.enabled = enable
    }

    fun getLogDir(context: Context): String? {
        val file =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) context.getExternalFilesDir(
                "log"
            ) else null
        // Uses the app-specific external "log" directory when it is available. Otherwise it uses a
        // folder named after the package under the external storage root.
        return if (file != null) file.absolutePath else File(
            Environment.getExternalStorageDirectory(),
            context.packageName
        ).absolutePath
    }

    @Throws(FileNotFoundException::class)
    override fun getLogStream(file: File): OutputStream? {
        // For a new file, or before any cipher exists, a header entry is written here before any
        // data.
        if (!file.exists() || logCipher == null) logCipher =
            createLogCipher(file, BuiltInKeyLogs.getPublicKey())
        val fileStream = FileOutputStream(file, true)
        return object : OutputStream() {
            @Throws(IOException::class)
            override fun close() {
                fileStream.close()
            }

            @Throws(IOException::class)
            override fun write(data: ByteArray?, off: Int, len: Int) {
                // Each call appends a fresh header, then encrypts and finalizes its own chunk, so one
                // write becomes one tag 0 entry followed by one tag 1 entry.
                try {
                    logCipher = createLogCipher(file, BuiltInKeyLogs.getPublicKey())
                    val stream = ByteArrayOutputStream()
                    val estream =
                        AREReflect.newInstance(
                            AREString("javax.crypto.CipherOutputStream"),
                            arrayOf<Any>(
                                OutputStream::class.java, AREReflect.classForName(
                                    AREString("javax.crypto.Cipher")
                                )
                            ),
                            stream, logCipher
                        ) as OutputStream

                    // Only the len bytes starting at off are encrypted. Closing the stream adds
                    // the PKCS7 padding, so a 20-byte chunk becomes 32 bytes of ciphertext.
                    estream.write(data, off, len)
                    estream.flush()
                    estream.close()
                    val body = stream.toByteArray()
                    writeEntry(fileStream, 1, body)
                } catch (exception: Exception) {
                    // Reflection and crypto failures are wrapped, so callers see only an
                    // IOException.
                    throw IOException(exception)
                }
            }

            @Throws(IOException::class)
            override fun write(b: Int) {
                // Single-byte writes are rejected, so all data must arrive through the array form.
                throw IOException("Not supported")
            }
        }
    }

    /**
     * Ignores tag and priority. Every message passes while logging is enabled, and none pass after
     * enable(false).
     */
    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return enabled
    }

    override fun log(priority: Int, tag: String, message: String, t: Throwable?) {
        if (!isLoggable(tag, priority)) return
        super.log(priority, tag, message, t)
    }

    /**
     * Writes length as a base-128 varint, low seven-bit groups first, with the high bit set on
     * every byte except the last. For example, 300 is written as 0xAC (0x2C | 0x80) and then 0x02.
     */
    @Throws(IOException::class)
    fun writeLength(os: OutputStream, length: Int) {
        var size = length
        var n = size shr 7
        if (n != 0) {
            do {
                os.write(size and 0x7F or 0x80)
                size = n
                n = size shr 7
            } while (n != 0)
        }
        os.write(size and 0x7F)
    }
}
