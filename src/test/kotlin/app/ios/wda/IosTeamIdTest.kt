/*
 * Exercises IosTeamId, which writes, reads and validates a development team id and merges a team
 * file with environment variables into a LaunchConfig through resolveSigningConfig. The
 * environment is a mutable map passed as a lookup function, so each test sets variables without
 * touching the process environment.
 */
package app.ios.wda

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IosTeamIdTest {
    @TempDir
    lateinit var dir: File

    private val env = mutableMapOf<String, String>()

    @Test
    fun `a team written to the driver home signs, keeping a stored bundle id`() {
        // This is the file in the driver home, so the finally block clears it again whatever the
        // assertions do.
        val file = IosTeamId.teamIdFile()
        try {
            // Surrounding spaces are trimmed before the id is stored.
            IosTeamId.writeTeamId(" ABCDE12345 ")
            assertEquals(LaunchConfig("ABCDE12345"), IosTeamId.resolveSigningConfig(env::get))
            // A line holds the team, a colon, then the bundle id; everything after the first colon
            // stays the bundle id, colon included.
            file.writeText("ABCDE12345:com.x.runner:beta\n")
            // Writing a new team replaces only the team part and keeps the stored bundle id.
            IosTeamId.writeTeamId("ZYXWV98765")
            assertEquals(LaunchConfig("ZYXWV98765", "com.x.runner:beta"), IosTeamId.resolveSigningConfig(env::get))
        } finally {
            // Writing an empty id removes the file, after which no signing config resolves.
            IosTeamId.writeTeamId("")
        }
        assertFalse(file.exists())
        assertNull(IosTeamId.resolveSigningConfig(env::get))
    }

    @Test
    fun `the environment wins, and its bundle id counts only with its team`() {
        val file = File(dir, "ios-team-id").apply { writeText("FILETEAM01:com.file\n") }
        env["DEVSCENARIO_IOS_WDA_BUNDLE_ID"] = "com.env"
        // With only the bundle id variable set, the environment is ignored and both values come
        // from the file.
        assertEquals(LaunchConfig("FILETEAM01", "com.file"), IosTeamId.resolveSigningConfig(env::get, file))
        assertNull(IosTeamId.readTeamId(env::get))
        // Once the team variable is set, it is trimmed and it and the environment bundle id
        // replace the file's values entirely.
        env["DEVSCENARIO_IOS_DEVELOPMENT_TEAM"] = " ENVTEAM001 "
        assertEquals(LaunchConfig("ENVTEAM001", "com.env"), IosTeamId.resolveSigningConfig(env::get, file))
        assertEquals("ENVTEAM001", IosTeamId.readTeamId(env::get))
    }

    @Test
    fun `a team id is ten uppercase letters or digits`() {
        assertTrue(IosTeamId.isValidTeamId(" ABCDE12345 "))
        // Lowercase letters, nine or eleven characters and a hyphen each fail; the second argument
        // names the failing case in the report.
        listOf("abcde12345", "ABCDE1234", "ABCDE123456", "ABCDE-1234").forEach { assertFalse(IosTeamId.isValidTeamId(it), it) }
    }
}
