package app.ios.wda

import java.util.concurrent.ConcurrentHashMap

/** Durations of named phases, in milliseconds. */
internal class PhaseTimings {
    private val timings = ConcurrentHashMap<String, Long>()

    fun <T> measure(phase: String, block: () -> T): T {
        val started = System.nanoTime()
        return block().also { markSince(phase, started) }
    }

    /** Records the time since [startedNanos], a System.nanoTime() reading. */
    fun markSince(phase: String, startedNanos: Long) {
        timings[phase] = (System.nanoTime() - startedNanos) / 1_000_000
    }

    fun snapshot(): Map<String, Long> = timings.toMap()
}
