package com.zenrivio.encryption.algorithm

import android.util.Base64
import com.zenrivio.encryption.logging.Logging
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Performs AES encryption/decryption of the specified plain/encrypted text with the given key material.
 * AES 128-bit, 192-bit and 256-bit keys are supported <p>
 * The key material must be an even-number length string containing only hex chars from [a-fA-F0-9] . <p>
 * The key material is expected to be 32 (AES-128), 48 (AES-192) or 64 (AES-256) hex chars long. <p>
 */
class AESEncryption {

    companion object {
        /**
         * AES In or Out encryption direction (aka plain text is "in" and cipher is "out")
         */
        private enum class Direction(private var byteVal: Byte) {
            EEncrypt(0),
            EDecrypt(1);

            fun getByteVal() = byteVal
        }

        /**
         * AES Available encryption modes
         */
        private enum class EncryptionMode(private var byteVal: Byte) {
            EModeECB(1), /* ECB - Electronic Code Book */
            EModeCBC(2); /* CBC - Cipher Block Chaining */

            fun getByteVal() = byteVal
        }

        private const val logTag = "AESEncryption"
        private const val blockLen = 128
        private lateinit var key: ByteArray
        private lateinit var iv: ByteArray
        private lateinit var dcipher: Cipher

        fun decryptInput(encryptedInput: String?) : String? {
            try {
                val encryptedBytes: ByteArray = Base64.decode(encryptedInput, Base64.DEFAULT)
                // ALGORITHM/MODE/PADDING
                dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                val keySpec = SecretKeySpec(key, "AES")
                val ivSpec = IvParameterSpec(iv)
                dcipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
                val decryptedBytes = dcipher.doFinal(encryptedBytes)
                val plainText = String(decryptedBytes, Charset.forName("UTF-8"))
                return plainText;
            } catch (ex: Exception) {
                Logging.e(logTag, "Exception", ex)
            }
            return null
        }

        /**
         * Derives an AES encryption key instance from the given key material
         * @param aKeyMaterial Key material
         * @param aDirection In or Out encryption direction (aka plain text is "in" and cipher is "out")
         * @return AES encryption key instance
         */
        @Throws(Exception::class)
        private fun deriveKeyInstance(aKeyMaterial: String, aDirection: Direction) : RijndaelApi.Companion.keyInstance {

            val key = RijndaelApi.Companion.keyInstance()

            // verify that the key material has an even number of chars
            if (aKeyMaterial.length % 2 != 0)
                throw Exception("Bad key material length")

            // verify that the key material contains only chars in the range [a-f][A-F][0-9]
            if (aKeyMaterial.isNotEmpty()) {
                var aKeyPos = 0
                do {
                    val letter: Int = aKeyMaterial[aKeyPos++].toInt()

                    if (!((letter in 65..70) || (letter in 48..57) || (letter in 97..102)))
                        throw Exception("Bad key material data")

                } while (aKeyPos < aKeyMaterial.length)
            }

            // The key should be either 128-bits (32 hex chars == 16 key material bytes),
            // 192-bits (48 hex chars == 24 key material bytes),
            // or 256-bits (64 hex chars == 32 key material bytes).
            val keyMaterialHexSize = aKeyMaterial.length * 4
            if (keyMaterialHexSize == 128 || keyMaterialHexSize == 192 || keyMaterialHexSize == 256)
                key.setBlockLen(blockLen)
            else
                throw Exception("Bad key material length")


            RijndaelApi.makeKey(key, aDirection.getByteVal(), keyMaterialHexSize, aKeyMaterial)
            return key
        }

        /**
         * Encrypts the specified plain text with the supplied key material
         * @param aPlainText Plain text to encrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @param aMode Mode of encryption to use
         */
        @Throws(Exception::class)
        private fun encryptString(aPlainText: String, aKeyMaterial: String, aInitVector: String? = null, aMode: EncryptionMode) : ByteArray {

            val plainBytes = aPlainText.toByteArray(Charset.forName("UTF-8"))

            return encryptBytes(plainBytes, aKeyMaterial, aInitVector, aMode)
        }

        /**
         * Encrypts the specified plain bytes with the supplied key material
         * @param aPlainBytes Plain bytes to encrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @param aMode Mode of encryption to use
         */
        @Throws(Exception::class)
        private fun encryptBytes(aPlainBytes: ByteArray, aKeyMaterial: String, aInitVector: String? = null, aMode: EncryptionMode) : ByteArray {

            // Derive the encryption key from the specified key material
            val key = deriveKeyInstance(aKeyMaterial, Direction.EEncrypt)


            val cipherInstance = RijndaelApi.Companion.cipherInstance()
            cipherInstance.setBlockLen(blockLen)


            // Derive the Initialization Vector bytes from the specified text (unused if blank)
            val initVectorBytes = aInitVector?.let {
                if (it.trim { c -> c <= ' ' }.isNotEmpty()) it.toByteArray()
                else null
            }

            when (RijndaelApi.cipherInit(cipherInstance, aMode.getByteVal(), initVectorBytes)) {
                1 -> { /* TRUE - success */
                }
                0 -> {
                    throw Exception("Error initializing cipher")
                }
                else -> {
                    throw Exception("Error initializing cipher")
                }
            }

            // Determine and allocate the number of cipher blocks
            var numberOfBlocks: Int = aPlainBytes.size / (blockLen / 8)

            // Add an extra block if there exists a fractional remainder, which is the same as
            // rounding up the number of blocks to the next whole number
            if ((aPlainBytes.size % (blockLen / 8)) != 0)
                numberOfBlocks++

            // Allocate a fully zeroed byte array size that will hold all cipher block(s). This
            // will handle the case where the plain text is smaller than a full block, thus
            // ensuring the plain text is padded with all zeros.
            val cipherBytes = ByteArray(blockLen/8 * numberOfBlocks)

            // Copy all plain text bytes into the zero-padded block buffer.
            System.arraycopy(aPlainBytes, 0, cipherBytes, 0, aPlainBytes.size)


            // Encrypt the plain text to the cipher text
            val encryptedBytes = ByteArray(blockLen/8 * numberOfBlocks)

            RijndaelApi.blockEncrypt(cipherInstance, key, cipherBytes, numberOfBlocks * blockLen, encryptedBytes)

            return encryptedBytes

        }

        /**
         * Decrypts the specified encrypted text with the supplied key material
         * @param aEncryptedText Encrypted text to decrypt, represented as an array of bytes
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @param aMode Mode of encryption used
         */
        @Throws(Exception::class)
        private fun decryptString(aEncryptedText: ByteArray, aKeyMaterial: String, aInitVector: String? = null, aMode: EncryptionMode) : String {

            var decryptedBytes = decryptBytes(aEncryptedText, aKeyMaterial, aInitVector, aMode)

            var decryptedString: String
            val test = String(decryptedBytes, Charset.forName("UTF-8"))
            if (test.indexOf('\u0000') >= 0)
                decryptedString = test.substring(0, test.indexOf('\u0000'))
            else
                decryptedString = test

            return decryptedString
        }

        /**
         * Decrypts the specified encrypted text with the supplied key material
         * @param aEncryptedText Encrypted text to decrypt, represented as an array of bytes
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @param aMode Mode of encryption used
         */
        @Throws(Exception::class)
        private fun decryptBytes(aEncryptedText: ByteArray, aKeyMaterial: String, aInitVector: String? = null, aMode: EncryptionMode) : ByteArray {

            // Derive the encryption key from the specified key material
            val key = deriveKeyInstance(aKeyMaterial, Direction.EDecrypt)


            // Initialize cipher instance
            val cipherInstance = RijndaelApi.Companion.cipherInstance()
            cipherInstance.setBlockLen(blockLen)
            cipherInstance.setBlockLen(blockLen)


            // Derive the Initialization Vector bytes from the specified text (unused if blank)
            val initVectorBytes = aInitVector?.let {
                if (it.trim { c -> c <= ' ' }.isNotEmpty()) it.toByteArray()
                else null
            }

            when (RijndaelApi.cipherInit(cipherInstance, aMode.getByteVal(), initVectorBytes)) {
                1 -> { /* TRUE - success */
                }
                0 -> {
                    throw Exception("Error initializing cipher")
                }
                else -> {
                    throw Exception("Error initializing cipher")
                }
            }

            // Use a temporary buffer large enough to handle all of the expected (padded) plain text string bytes
            var decryptedBytes = ByteArray(aEncryptedText.count())


            // Decrypt the cipher text to the plain text

            RijndaelApi.blockDecrypt(cipherInstance, key, aEncryptedText, (aEncryptedText.count()/(blockLen/8)) * blockLen, decryptedBytes)

            return decryptedBytes
        }

        /**
         * Performs CBC encryption of the specified plain text with the supplied key material
         * @param aPlainText Plain text to encrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @return Cipher text in byte array format
         */
        @JvmOverloads
        @Throws(Exception::class)
        fun CBCEncrypt(aPlainText: String, aKeyMaterial: String, aInitVector: String? = null) : ByteArray? {
            return encryptString(aPlainText, aKeyMaterial, aInitVector, EncryptionMode.EModeCBC)
        }

        /**
         * Performs CBC encryption of the specified bytes with the supplied key material
         * @param data Byte array to encrypt
         * @param aKeyMaterial Key material
         * @return Cipher text in byte array format
         */
        @Throws(Exception::class)
        fun CBCEncryptData(data: ByteArray, aKeyMaterial: String) : ByteArray? {
            return encryptBytes(data, aKeyMaterial, null, EncryptionMode.EModeCBC)
        }

        /**
         * Performs CBC encryption and base-64 encoding of the specified plain text with the supplied key material
         * @param aPlainText Plain text to encrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @return Encrypted (cipher) text in base-64 encoded string format
         */
        @JvmOverloads
        @Throws(Exception::class)
        fun CBCEncryptAndBase64EncodeString(aPlainText: String, aKeyMaterial: String, aInitVector: String? = null) : String? {
            val encryptedBytes = encryptString(aPlainText, aKeyMaterial, aInitVector, EncryptionMode.EModeCBC)

            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        }

        /**
         * Performs CBC encryption and base-64 encoding of the specified bytes with the supplied key material
         * @param data Byte array to encrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @return Encrypted (cipher) text in base-64 encoded string format
         */
        @JvmOverloads
        @Throws(Exception::class)
        fun CBCEncryptAndBase64Encode(data: ByteArray, aKeyMaterial: String, aInitVector: String? = null) : String? {
            val encryptedBytes = encryptBytes(data, aKeyMaterial, aInitVector, EncryptionMode.EModeCBC)

            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        }

        /**
         * Performs CBC base-64 decoding and decryption of the specified cipher string with the supplied key material
         * @param aEncodedEncryptedText Base-64 encoded and encrypted plain text to decrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @return Decrypted (plain) text in string format
         */
        @JvmOverloads
        @Throws(Exception::class)
        fun CBCBase64DecodeAndDecryptString(aEncodedEncryptedText: String?, aKeyMaterial: String, aInitVector: String? = null) : String? {
            val decodedText = Base64.decode(aEncodedEncryptedText, Base64.DEFAULT)

            return decryptString(decodedText, aKeyMaterial, aInitVector, EncryptionMode.EModeCBC)
        }

        /**
         * Performs CBC base-64 decoding and decryption of the specified encrypted bytes with the supplied key material
         * @param aEncodedEncryptedText Base-64 encoded and encrypted plain text to decrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @return Decrypted (plain) text in byte array format
         */
        @JvmOverloads
        @Throws(Exception::class)
        fun CBCBase64DecodeAndDecrypt(aEncodedEncryptedText: String?, aKeyMaterial: String, aInitVector: String? = null) : ByteArray? {
            val decodedText = Base64.decode(aEncodedEncryptedText, Base64.DEFAULT)

            return decryptBytes(decodedText, aKeyMaterial, aInitVector, EncryptionMode.EModeCBC)
        }

        /**
         * Performs CBC decryption of the specified cipher string with the supplied key material
         * @param aEncryptedText Encrypted (cipher) text to decrypt
         * @param aKeyMaterial Key material
         * @param aInitVector Initialization Vector, used for Cipher-block chaining (CBC) mode of feedback
         * @return Decrypted (plain) text in string format
         */
        @JvmOverloads
        @Throws(Exception::class)
        fun CBCDecrypt(aEncryptedText: ByteArray, aKeyMaterial: String, aInitVector: String? = null) : String? {
            return decryptString(aEncryptedText, aKeyMaterial, aInitVector, EncryptionMode.EModeCBC)
        }

        /**
         * Performs CBC decryption of the specified cipher data with the supplied key material
         * @param data Encrypted (cipher) byte array to decrypt
         * @param aKeyMaterial Key material
         * @return Decrypted (plain) data in byte array format
         */
        @Throws(Exception::class)
        fun CBCDecryptData(data: ByteArray, aKeyMaterial: String) : ByteArray? {
            return decryptBytes(data, aKeyMaterial, null, EncryptionMode.EModeCBC)
        }
    }
}
