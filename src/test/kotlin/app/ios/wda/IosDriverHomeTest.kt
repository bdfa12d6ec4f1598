/*
 * Checks `migrateDirectory`: a missing source yields the target untouched, a present source is
 * moved once with its contents, an existing target leaves the source in place, and a target that
 * cannot be created yields the source.
 */
package app.ios.wda

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IosDriverHomeTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `moves the old folder once, else keeps the target or the source`() {
        val old = File(dir, ".devtool").apply { mkdirs(); File(this, "ios-team-id").writeText("T") }
        val new = File(dir, ".devscenario")
        assertEquals(new, IosDriverHome.migrateDirectory(File(dir, "none"), new))
        assertFalse(new.exists())
        assertEquals(new, IosDriverHome.migrateDirectory(old, new))
        assertFalse(old.exists())
        assertEquals("T", File(new, "ios-team-id").readText())
        old.mkdirs()
        assertEquals(new, IosDriverHome.migrateDirectory(old, new))
        assertTrue(old.exists())
        // Its parent is a plain file, so the target cannot be made.
        val underAFile = File(File(dir, "plain-file").apply { writeText("") }, "new")
        assertEquals(old, IosDriverHome.migrateDirectory(old, underAFile))
    }
}
