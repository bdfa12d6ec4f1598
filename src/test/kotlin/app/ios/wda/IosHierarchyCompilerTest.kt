package app.ios.wda

import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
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
        binary.writeText("compiled")
        assertTrue(IosHierarchyCompiler.ensureBinary())
        assertEquals("compiled", binary.readText())
        binary.delete()
        assertTrue(IosHierarchyCompiler.ensureBinary())
        assertContains(binary.readText(), "by the swiftc stand-in")
    }
}
