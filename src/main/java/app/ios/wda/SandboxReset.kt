/*
 * Resets a sandbox directory tree in place. Files that match no exclude pattern are deleted,
 * emptied subdirectories below the top level are removed, and a fixed set of standard directories
 * is recreated. cleanSandbox turns the glob excludes into regexes and always adds the container
 * manager metadata plist. It walks the tree with SandboxCleanVisitor, then calls
 * ensureSandboxDirectories so directories removed as empty, such as Library/Caches, exist again.
 */
package app.ios.wda

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.invariantSeparatorsPathString

object SandboxReset {

    fun ensureSandboxDirectories(sandboxRoot: Path) {
        sandboxDirectories.forEach { relative -> Files.createDirectories(sandboxRoot.resolve(relative)) }
    }

    fun cleanSandbox(sandboxRoot: Path, excludes: List<String>) {
        // Example: Library/Pref* becomes an escaped Library/Pref followed by .*(/.*)?, keeping
        // Library/Preferences/x.plist. Because * also crosses slashes, Docu* keeps everything
        // under Documents.
        val excluded = (excludes + CONTAINER_MANAGER_METADATA).map { it.toGlobRegex() }
        Files.walkFileTree(sandboxRoot, SandboxCleanVisitor(sandboxRoot, excluded))
        ensureSandboxDirectories(sandboxRoot)
    }

    // '*' matches any run of characters; a matching path also covers everything below it.
    private fun String.toGlobRegex(): Regex =
        split('*').joinToString(".*") { Regex.escape(it) }.let { Regex("$it(/.*)?") }

    private fun Path.isEmptyDirectory(): Boolean =
        Files.newDirectoryStream(this).use { !it.iterator().hasNext() }

    private val sandboxDirectories = listOf(
        "Documents",
        "Library/Caches",
        "Library/Preferences",
        "SystemData",
        "tmp",
    )

    private const val CONTAINER_MANAGER_METADATA =
        ".com.apple.mobile_container_manager.metadata.plist"

    private class SandboxCleanVisitor(
        private val sandboxRoot: Path,
        private val excluded: List<Regex>,
    ) : SimpleFileVisitor<Path>() {

        // Deletes every file that no exclude pattern matches.
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
            // Separators are normalized to '/' so patterns match the same way on every platform.
            val relative = sandboxRoot.relativize(file).invariantSeparatorsPathString
            if (excluded.none { it.matches(relative) }) {
                Files.delete(file)
            }
            return FileVisitResult.CONTINUE
        }

        // Removes directories left empty, except the top-level ones.
        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
            if (exc != null) {
                // A directory that could not be fully read aborts the whole walk.
                throw exc
            }
            // The root and its direct children have fewer than two name elements and are kept even
            // when empty.
            if (sandboxRoot.relativize(dir).nameCount >= 2 && dir.isEmptyDirectory()) {
                Files.delete(dir)
            }
            return FileVisitResult.CONTINUE
        }
    }
}
