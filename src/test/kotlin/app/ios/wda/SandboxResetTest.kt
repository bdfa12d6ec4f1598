/*
 * Checks that SandboxReset.cleanSandbox empties an app container while keeping excluded paths and
 * the container metadata plist, and that AppContainerPaths maps AppDataDirectory values to
 * container subfolders.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SandboxResetTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `keeps excludes and the metadata plist, rebuilds standard folders`() {
        // Each file is written with its parent folders created first.
        listOf(
            ".com.apple.mobile_container_manager.metadata.plist", "Documents/a.txt", "Documents/keep-1.db",
            "Library/Caches/c/d.bin", "Library/Preferences/p.plist", "tmp/t", "Other/x",
        ).forEach { root.resolve(it).apply { parent.createDirectories() }.writeText("x") }
        // Excludes are relative to the container root; the first is a wildcard pattern, the second
        // keeps a whole folder.
        SandboxReset.cleanSandbox(root, listOf("Documents/keep*", "Library/Preferences"))
        // The walk includes the root itself as the empty path, and invariant separators keep the
        // expected list the same on every platform.
        val left = Files.walk(root).use { paths -> paths.map { root.relativize(it).invariantSeparatorsPathString }.sorted().toList() }
        // a.txt, the cache contents, tmp/t and Other/x are gone; Other survives empty and
        // Documents, Library/Caches, SystemData and tmp are present.
        assertEquals(listOf(
            "", ".com.apple.mobile_container_manager.metadata.plist", "Documents", "Documents/keep-1.db", "Library",
            "Library/Caches", "Library/Preferences", "Library/Preferences/p.plist", "Other", "SystemData", "tmp",
        ), left)
    }

    @Test
    fun `flows name the files, cache and data folders but not an external one`() {
        val folders = listOf(AppDataDirectory.FILES, AppDataDirectory.CACHE, AppDataDirectory.DATA).map(AppContainerPaths::getSubfolder)
        // DATA maps to the empty path, the container root itself.
        assertEquals(listOf("Documents", "Library/Caches", ""), folders)
        // EXTERNAL has no container subfolder and is rejected.
        assertFailsWith<E2eExecutionException> { AppContainerPaths.getSubfolder(AppDataDirectory.EXTERNAL) }
    }
}
