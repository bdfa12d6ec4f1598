package app.ios.wda

import java.io.File
import java.security.MessageDigest

/** SHA-256 fingerprints, as lowercase hex. */
internal object FingerprintStore {
    /** Of a file's bytes, or of a whole directory: each file's relative path and bytes, in path order. */
    fun hashFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.walkTopDown()
            .filter { it.isFile }
            .sortedBy { it.relativeTo(file).invariantSeparatorsPath }
            .forEach {
                if (file.isDirectory) digest.update((it.relativeTo(file).invariantSeparatorsPath + "\u0000").toByteArray())
                digest.update(it.readBytes())
            }
        return digest.digest().toHex()
    }

    fun hashString(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).toHex()

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
