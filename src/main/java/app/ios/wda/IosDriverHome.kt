/*
 * Finds the per-user tool directory under the home folder, moving an older directory name to the
 * newer one on first use. The driver subdirectory is derived from it.
 */
package app.ios.wda

import ge.devtool.app.storage.AppLogger

import java.io.File
import java.io.IOException
import java.nio.file.Files

object IosDriverHome {
    /**
     * Lazy, so the migration check and any move happen only once, on first access.
     */
    val home: File by lazy {
        migrateDirectory(File(userHome, ".devtool"), File(userHome, ".devscenario"))
    }

    val wdaDir: File
        get() = File(home, "ios-driver")

    // Moves the old directory to the new location once; falls back to the old one if the move fails.
    fun migrateDirectory(from: File, to: File): File =
        when {
            to.exists() -> to
            !from.isDirectory -> to
            else -> try {
                Files.move(from.toPath(), to.toPath())
                to
            } catch (e: IOException) {
                when {
                    // If the destination exists as a directory despite the failed move, it is used
                    // and no warning is logged.
                    to.isDirectory -> to
                    else -> {
                        AppLogger.w("IosDriverHome", "Couldn't move $from to $to; still using $from", e)
                        from
                    }
                }
            }
        }

    private val userHome: File
        get() = File(System.getProperty("user.home"))
}
