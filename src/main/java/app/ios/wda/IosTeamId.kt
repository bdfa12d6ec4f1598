/*
 * Stores and resolves the iOS development team id used for signing. The id and an optional bundle
 * id share one file under the tool home, and resolveSigningConfig lets environment variables
 * override that file.
 */
package app.ios.wda

import java.io.File

object IosTeamId {
    fun teamIdFile(): File = File(IosDriverHome.home, "ios-team-id")

    fun readTeamId(readEnv: (String) -> String? = System::getenv): String? =
        readEnv("DEVSCENARIO_IOS_DEVELOPMENT_TEAM")?.trim()?.takeIf { it.isNotBlank() }

    // The file holds "team[:bundleId]"; a bundle id already stored is kept when the team changes.
    fun writeTeamId(teamId: String, file: File = teamIdFile()) {
        val trimmed = teamId.trim()
        // A blank team id deletes the file, which drops any stored bundle id as well.
        if (trimmed.isEmpty()) {
            file.delete()
            return
        }
        val previousBundleId =
            runCatching { file.readText().trim().split(":", limit = 2).getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } }.getOrNull()
        file.parentFile?.mkdirs()
        file.writeText(
            if (previousBundleId != null) "$trimmed:$previousBundleId\n" else "$trimmed\n",
        )
    }

    /**
     * Requires exactly ten uppercase letters or digits after trimming, so lowercase input fails.
     */
    fun isValidTeamId(value: String): Boolean =
        Regex("[A-Z0-9]{10}").matches(value.trim())

    // Environment variables win over the stored team id file.
    fun resolveSigningConfig(
        readEnv: (String) -> String? = System::getenv,
        file: File = teamIdFile(),
    ): LaunchConfig? {
        readEnv("DEVSCENARIO_IOS_DEVELOPMENT_TEAM")?.trim()?.takeIf { it.isNotBlank() }?.let { teamId ->
            return LaunchConfig(
                developmentTeam = teamId,
                bundleId = readEnv("DEVSCENARIO_IOS_WDA_BUNDLE_ID")?.trim()?.takeIf { it.isNotBlank() },
            )
        }
        if (file.isFile) {
            val line = file.readText().trim()
            if (line.isEmpty()) return null
            val parts = line.split(":", limit = 2)
            val teamId = parts[0].trim()
            // A file holding ":bundle" has a blank team and returns null; "TEAM:" gives a null
            // bundle id.
            if (teamId.isBlank()) return null
            return LaunchConfig(
                developmentTeam = teamId,
                bundleId = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() },
            )
        }
        return null
    }
}
