package app.ios.wda

import ge.devtool.app.util.ProcessRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs `xcrun devicectl device notification observe` as a keep-alive subprocess.
 *
 * On shutdown, every live observe subprocess is destroyed via JVM shutdown hook.
 */
class TunnelHolder(private val launcher: ProcessLauncher = DefaultProcessLauncher) {

    /** Starts the observer subprocess. */
    interface ProcessLauncher {
        /** Start a process from the given argv. */
        fun launch(args: List<String>): Process
    }

    /**
     * Runs one `devicectl notification observe` keep-alive and returns its exit code; the process
     * tree is destroyed afterwards.
     */
    suspend fun runObserver(deviceId: String): Int {
        val process = launcher.launch(notificationArgs(deviceId))
        // Registered before waiting so the shutdown hook can kill it if the JVM exits mid-wait.
        liveProcesses[process] = Unit
        return try {
            // Coroutine cancellation interrupts waitFor, and the finally block still tears the
            // tree down.
            runInterruptible(Dispatchers.IO) { process.waitFor() }
        } finally {
            liveProcesses.remove(process)
            ProcessTools.stopProcess(process)
        }
    }

    companion object {
        fun notificationArgs(deviceId: String): List<String> =
            listOf(
                "xcrun",
                "devicectl",
                "device",
                "notification",
                "observe",
                "--device",
                deviceId,
                "--name",
                "com.devscenario.keepalive",
                "--timeout",
                "3600",
            )

        /**
         * Shared by every instance, so the single hook covers all observers.
         */
        private val liveProcesses = ConcurrentHashMap<Process, Unit>()

        /**
         * Companion init runs once per class load, so exactly one hook is installed.
         */
        init {
            Runtime.getRuntime().addShutdownHook(
                Thread(
                    {
                        for (process in liveProcesses.keys) {
                            ProcessTools.stopProcess(process)
                        }
                    },
                    "tunnel-holder-stop",
                ),
            )
        }
    }

    /** Production launcher: real subprocess with streaming output discarded. */
    private object DefaultProcessLauncher : ProcessLauncher {
        override fun launch(args: List<String>): Process =
            ProcessRunner.runStreaming(
                args = args,
                onLine = { /* discard */ },
            )
    }
}
