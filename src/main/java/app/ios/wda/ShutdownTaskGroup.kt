package app.ios.wda

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Registry of in-flight [IosWdaBackgroundStarter] instances. Every registered task is stopped
 * on JVM shutdown.
 *
 * Registration installs a single JVM shutdown hook (thread: "wda-background-start-stop").
 */
class ShutdownTaskGroup(
    private val hookInstaller: (Thread) -> Unit = Runtime.getRuntime()::addShutdownHook,
) {
    private val tasks: MutableSet<IosWdaBackgroundStarter> = ConcurrentHashMap.newKeySet()
    private val hookInstalled = AtomicBoolean(false)

    /** Register an active [IosWdaBackgroundStarter]; lazily installs the shutdown hook once. */
    fun register(task: IosWdaBackgroundStarter) {
        tasks.add(task)
        // Only the first register call to win the compareAndSet installs the hook; concurrent and
        // later callers skip it.
        if (hookInstalled.compareAndSet(false, true)) {
            // Created unstarted; the JVM starts it at shutdown.
            hookInstaller(thread(start = false, name = "wda-background-start-stop") { stopAll() })
        }
    }

    /** Remove a task; safe to call for tasks never registered. */
    fun unregister(task: IosWdaBackgroundStarter) {
        tasks.remove(task)
    }

    /** Stop every currently-registered task. */
    private fun stopAll() {
        // Iterates a snapshot, so tasks unregistering themselves during stop() do not change the
        // loop.
        tasks.toList().forEach { it.stop() }
    }

    companion object {
        private val DEFAULT = ShutdownTaskGroup()

        /** Process-wide task group shared by all WDA background starters. */
        fun getDefault(): ShutdownTaskGroup = DEFAULT
    }
}
