/*
 * Tests when `IosHierarchyCompiler.ensureBinary` compiles: when the saved source differs from the
 * bundled resource, or when the binary is missing; otherwise the binary is reused.
 */
package app.ios.wda

import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class IosHierarchyCompilerTest {
    @Test
    fun `the dumper is compiled when its saved source differs, then reused until the binary is gone`() {
        val binary = IosHierarchyCompiler.binaryFile
        val source = File(binary.parentFile, "ios_hierarchy_dump.swift")
        binary.parentFile.mkdirs()
        source.writeText("// an older dumper")
        binary.writeText("older binary")
        assertTrue(IosHierarchyCompiler.ensureBinary())
        assertContains(binary.readText(), "by the swiftc stand-in")
        assertEquals(javaClass.getResource("/ios_hierarchy_dump.swift")!!.readText(), source.readText())
        // The saved source now matches the resource, so the next call must keep this text.
        binary.writeText("compiled")
        assertTrue(IosHierarchyCompiler.ensureBinary())
        assertEquals("compiled", binary.readText())
        binary.delete()
        assertTrue(IosHierarchyCompiler.ensureBinary())
        assertContains(binary.readText(), "by the swiftc stand-in")
    }

    @Test
    fun `after a failed compile of a changed source the old binary is not reused`() {
        val binary = IosHierarchyCompiler.binaryFile
        File(binary.parentFile, "ios_hierarchy_dump.swift").apply { parentFile.mkdirs() }.writeText("// an older dumper")
        // The old binary is a folder here, so swiftc cannot write over it and the compile fails.
        binary.delete()
        binary.mkdirs()
        // Clears the private `compiled` flag through reflection, so a success earlier in the same
        // JVM cannot short-circuit the check.
        IosHierarchyCompiler::class.java.getDeclaredField("compiled").apply { isAccessible = true }.setBoolean(null, false)
        try {
            assertFalse(IosHierarchyCompiler.ensureBinary())
            // A second call also fails rather than reusing the old binary.
            assertFalse(IosHierarchyCompiler.ensureBinary())
        } finally {
            binary.deleteRecursively()
        }
    }
}
