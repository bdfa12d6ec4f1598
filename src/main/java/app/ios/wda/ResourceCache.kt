package app.ios.wda

import java.util.concurrent.ConcurrentHashMap

class ResourceCache(
    private val factory: (ShellExecutor) -> BridgeSession = { e -> createDefault(e) },
) {

    private enum class LoadState { RUNNING, DONE }

    private val entries = ConcurrentHashMap<String, BridgeSession>()
    // No entry means the key never started or its last run failed. RUNNING blocks new starts. DONE
    // allows a restart only after a driver error.
    private val states = ConcurrentHashMap<String, LoadState>()

    fun get(key: String, executor: ShellExecutor): IosWdaBackgroundStarter {
        // The session is built once per key. Later calls with another executor reuse the first
        // session and pass only the new executor to the runner.
        val driver = entries.computeIfAbsent(key) { createEntry(executor, it) }
        return IosWdaBackgroundStarter.createRunner(key, executor, driver)
    }

    fun request(key: String, starter: IosWdaBackgroundStarter): Boolean {
        // Atomic gate: returns the previous state of `key`, or null if this
        // caller installed the RUNNING marker.
        val prev = states.putIfAbsent(key, LoadState.RUNNING)
        when (prev) {
            LoadState.RUNNING -> return false
            LoadState.DONE -> {
                // A finished key is only restarted when its driver reports an error;
                // the CAS keeps two racing callers from both starting a run.
                if (starter.driver.getErrorMessage() == null) return false
                if (!states.replace(key, LoadState.DONE, LoadState.RUNNING)) return false
            }
            null -> { }
        }
        starter.startAsync(key) { ok -> updateState(key, ok) }
        return true
    }

    private fun createEntry(executor: ShellExecutor, key: String): BridgeSession =
        factory(executor)

    private fun updateState(key: String, ok: Boolean) {
        if (ok) {
            states[key] = LoadState.DONE
        } else {
            // Release the RUNNING gate so a later request() can retry.
            states.remove(key)
        }
    }

    companion object {

        /**
         * The shared instance always uses the default factory.
         */
        private val instance = ResourceCache()

        @JvmStatic
        fun getInstance(): ResourceCache = instance

        private fun createDefault(executor: ShellExecutor): BridgeSession =
            IosWdaManager(executor)
    }
}
