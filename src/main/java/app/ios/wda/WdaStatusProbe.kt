package app.ios.wda

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Probes a WebDriverAgent server's `/status` endpoint for reachability, its driver version and its
 * UDID, and reads the version the app's bundled WDA source claims.
 *
 * Transport and parse failures of the probes fold to null ("not up" / "version unknown").
 */
internal object WdaStatusProbe {
    /**
     * Captures the quoted string assigned to driverVersion in the Swift source.
     */
    private val driverVersionRegex =
        Regex("""static\s+let\s+driverVersion\s*=\s*"([^"]+)"""")

    // The `"version"` member of a `/status` body.
    private val versionRegex =
        Regex(""""version"\s*:\s*"([^"]+)"""")

    private val libraryVersionRegex =
        Regex("""static\s+let\s+libraryVersion\s*=\s*"([^"]+)"""")

    // The `"udid"` member of a `/status` body.
    private val udidRegex =
        Regex(""""udid"\s*:\s*"([^"]*)"""")

    /**
     * Returns true when a WDA server answers `GET <baseUrl>/status` with a driver version.
     */
    fun isServerUp(baseUrl: String): Boolean = fetchDriverVersion(baseUrl) != null

    /**
     * The checked-out `driver/ios/src/iosWdaRunner/` directory, found by walking up at most five levels
     * from the JVM's working directory, or null when it cannot be located.
     */
    fun findRepoRoot(): File? =
        generateSequence(File(System.getProperty("user.dir"))) { it.parentDir() }
            .take(5)
            .map { it.runnerDir() }
            .firstOrNull { File(it, "DevtoolIosWda.xcodeproj/project.pbxproj").isFile }

    /** Parent directory, or null at a filesystem root — pure path arithmetic, no I/O. */
    private fun File.parentDir(): File? = parentFile

    /** The runner project's directory beneath this candidate root. */
    private fun File.runnerDir(): File = File(this, "driver/ios/src/iosWdaRunner")

    /**
     * Returns the WDA driver build version, or null when the server is not up, does not report one, or
     * the response cannot be fetched/parsed.
     */
    fun fetchDriverVersion(baseUrl: String): String? =
        try {
            // Trimming avoids a double slash when baseUrl ends with one.
            val statusUrl = "${baseUrl.trimEnd('/')}/status"
            val connection =
                (URL(statusUrl).openConnection() as HttpURLConnection).apply {
                    // One-second limits keep a probe of a dead server short.
                    connectTimeout = 1_000
                    readTimeout = 1_000
                }

            try {
                readDriverVersion(connection)
            } finally {
                // The connection is disconnected whether reading succeeds or throws.
                connection.disconnect()
            }
        } catch (_: Exception) {
            // A malformed URL, refused connection, timeout or read error all become null.
            null
        }

    /**
     * The UDID a WDA server reports in its `/status`, or null when it reports none (or a blank one)
     * or cannot be reached.
     */
    fun fetchUdid(baseUrl: String): String? =
        try {
            val statusUrl = "${baseUrl.trimEnd('/')}/status"
            val connection =
                (URL(statusUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 1_000
                    readTimeout = 1_000
                }

            try {
                readUdid(connection)
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }

    private fun readUdid(connection: HttpURLConnection): String? {
        // A non-2xx status returns null without reading the body.
        if (connection.responseCode !in 200..299) return null

        val body = connection.inputStream.bufferedReader().use { it.readText() }

        return udidRegex
            .find(body)
            ?.groupValues
            ?.get(1)
            ?.takeIf { it.isNotBlank() }
    }

    private fun readDriverVersion(connection: HttpURLConnection): String? {
        if (connection.responseCode !in 200..299) return null

        val body = connection.inputStream.bufferedReader().use { it.readText() }

        // Only a body that names a driver counts as a WDA status.
        if (!body.contains(""""driver"""")) return null

        // Takes the first "version" member anywhere in the body.
        return versionRegex.find(body)?.groupValues?.get(1)
    }

    /**
     * The WDA driver version this build's bundled source claims to be, read from the driver-version
     * declaration.
     *
     * With [explicitRepoRoot] only the source beneath it is read. Otherwise (first hit wins):
     *  1. the checked-out WDA source under the located repo root;
     *  2. the WDA source carried on the classpath;
     *  3. neither is found — yields null.
     */
    fun readDriverVersionFromSource(explicitRepoRoot: File? = null): String? {
        val source =
            if (explicitRepoRoot != null) {
                // An explicit root gets no classpath fallback.
                File(explicitRepoRoot, "DevtoolIosWdaUITests/DevtoolIosWdaServerTests.swift")
                    .takeIf { it.isFile }
                    ?.readText()
            } else {
                // A missing checkout or file falls through to the classpath copy.
                findRepoRoot()
                    ?.let { File(it, "DevtoolIosWdaUITests/DevtoolIosWdaServerTests.swift") }
                    ?.takeIf { it.isFile }
                    ?.readText()
                    ?: IosDeviceSession::class.java
                        .getResourceAsStream(
                            "/devtool/ios-driver/wda-src/DevtoolIosWdaUITests/" +
                                "DevtoolIosWdaServerTests.swift",
                        )?.bufferedReader()
                        ?.use { it.readText() }
            }

        if (source == null) return null

        return driverVersionRegex.find(source)?.groupValues?.get(1)
    }
}
