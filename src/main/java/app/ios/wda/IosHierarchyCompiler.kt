/*
 * Keeps a Swift hierarchy-dump tool compiled in the iOS driver home, rebuilding it only when the
 * bundled source differs from the copy saved beside the binary. ensureBinary is the single entry
 * point: it reads the resource, compares it with the saved source, and otherwise writes the source
 * and calls compileBinary, which runs swiftc and then ad-hoc signs the result through signBinary.
 * ensureBinary is synchronized, so concurrent callers cannot start two compiles.
 */
package app.ios.wda

import ge.devtool.app.storage.AppLogger
import ge.devtool.app.util.ProcessRunner
import java.io.File
import java.util.concurrent.TimeUnit

object IosHierarchyCompiler {
    private val dataDir = IosDriverHome.home

    val binaryFile = File(dataDir, "ios_hierarchy_dump")
    private val sourceFile = File(dataDir, "ios_hierarchy_dump.swift")

    /**
     * Set after a successful compile or a matching saved source; it is never cleared, so the fast
     * path also checks that the binary file still exists.
     */
    @Volatile private var compiled = false

    @Synchronized
    fun ensureBinary(): Boolean {
        // If the binary was deleted after compiling, this falls through and the source comparison
        // below triggers a rebuild.
        if (compiled && binaryFile.exists()) return true

        return try {
            dataDir.mkdirs()
            val source = readSourceResource() ?: return false
            // With no saved copy the empty string never equals the resource text, so a first run
            // always compiles.
            val existing = if (sourceFile.exists()) sourceFile.readText() else ""

            // Lets a fresh process reuse a binary built earlier without invoking swiftc, as long
            // as the bundled source is unchanged.
            if (binaryFile.exists() && existing == source) {
                compiled = true
                return true
            }

            // swiftc reads the source from this file, and the next call compares the bundled
            // source against it; a failed or thrown compile drops it, so that call compiles again.
            sourceFile.writeText(source)
            compileBinary().also { if (!it) sourceFile.delete() }
        } catch (e: Exception) {
            AppLogger.e("Inspector", "ensureIosBinary FAILED: ${e.message}", e)
            sourceFile.delete()
            false
        }
    }

    private fun readSourceResource(): String? {
        val stream = IosHierarchyCompiler::class.java.getResourceAsStream("/ios_hierarchy_dump.swift")
            ?: run {
                AppLogger.e("Inspector", "ios_hierarchy_dump.swift not found in resources")
                return null
            }
        return stream.use { it.bufferedReader().readText() }
    }

    private fun compileBinary(): Boolean {
        val swiftc = ProcessRunner.resolveCommand("swiftc")
        AppLogger.d("Inspector", "Compiling iOS binary: $swiftc")

        val process = ProcessRunner.prepare(
            ProcessBuilder(swiftc, "-O", sourceFile.absolutePath, "-o", binaryFile.absolutePath)
        )
            .redirectErrorStream(true)
            .start()

        // Output, with stderr merged, is read to the end before waiting, so the 60-second limit
        // only starts once the compiler closes its output.
        val output = process.inputStream.bufferedReader().readText()
        val completed = process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0

        if (completed) {
            // Signing runs only after a successful build; its failures are logged and never change
            // the returned result.
            binaryFile.setExecutable(true)
            signBinary()
            compiled = true
            AppLogger.i("Inspector", "iOS binary compiled successfully")
        } else {
            AppLogger.e("Inspector", "iOS binary compilation failed: exit=${process.exitValue()} output=${output.take(500)}")
        }

        return completed
    }

    private fun signBinary() {
        try {
            val sign = ProcessBuilder("codesign", "-s", "-", "-f", binaryFile.absolutePath)
                .redirectErrorStream(true)
                .start()
            val signOutput = sign.inputStream.bufferedReader().readText()
            sign.waitFor(10, TimeUnit.SECONDS)
            AppLogger.d("Inspector", "iOS binary signed: ${signOutput.trim()}")
        } catch (e: Exception) {
            AppLogger.w("Inspector", "Failed to sign iOS binary (non-fatal): ${e.message}")
        }
    }
}
