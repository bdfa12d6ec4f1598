package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.WdaGateBusyException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Execution gate in front of WebDriverAgent's XCTest server.
 *
 * The gate guarantees:
 *  - only one request is *executing* at a time (later arrivals block or are refused);
 *  - a request leaves the gate only once its future has completed, not merely once the caller stopped
 *    waiting for it;
 *  - no request ever waits unbounded on another request.
 */
internal class WdaGate(
    private val deviceId: String,
    private val cooldownMillis: Long = DEFAULT_COOLDOWN_MS,
    private val hardCapMillis: Long = DEFAULT_HARD_CAP_MS,
    private val executor: ExecutorService = defaultExecutor,
) {
    /**
     * One lock guards busy, generation and lastReleasedAt; every state change signals this
     * condition.
     */
    private val lock = ReentrantLock()
    private val stateChanged = lock.newCondition()

    // The flag decides whether a request may start at all; [generation] counts occupancies and lets a
    // late-completing request recognise (and ignore) a newer owner. Guarded by [lock].
    private var busy = false
    /**
     * Each acquire and each forced release bumps this, so a token taken at acquire matches only
     * while that same occupancy lasts.
     */
    private var generation = 0L
    /**
     * A System.nanoTime() reading, not wall time; null until the first release, so the first
     * snapshot request sees no cooldown.
     */
    private var lastReleasedAt: Long? = null

    /** Whether a request currently occupies the gate. */
    val isBusy: Boolean get() = lock.withLock { busy }

    /**
     * Runs [callback] once the gate is free, then waits (bounded) for it to finish.
     *
     * [callback] receives the effective request timeout in milliseconds — the request timeout plus the
     * hard cap. The gate is held until the future running [callback] has completed, so the next request
     * cannot start while this one may still be running.
     *
     * Acquisition depends on the kind of caller. [DriverKind.FLOW] waits for the gate up to the
     * effective timeout. [DriverKind.INSPECTOR] is refused at once while the gate is busy; a snapshot
     * request waits out the cooldown after the previous release, but not past three times the cooldown.
     */
    fun <T> execute(
        kind: RequestKind,
        requestTimeoutMillis: Long,
        driverKind: DriverKind = DriverKind.FLOW,
        prepare: () -> Unit = {},
        callback: (effectiveTimeoutMillis: Int) -> T,
    ): T {
        // For example, a 30_000 ms request with the default 100_000 ms hard cap hands the callback
        // 130_000 ms.
        val effectiveTimeoutMillis = requestTimeoutMillis + hardCapMillis
        // The generation token of this occupancy; every release path for this request passes it
        // back.
        val acquired = when (driverKind) {
            DriverKind.FLOW -> acquireWhenIdle(effectiveTimeoutMillis)
            DriverKind.INSPECTOR -> acquireFor(kind)
        }
        // Covers prepare and scheduling: if prepare throws or the executor rejects the task, no
        // completion hook exists yet to free the gate.
        val future = try {
            // Runs while the gate is already held and before the callback is scheduled.
            prepare()
            CompletableFuture
                .supplyAsync(
                    { callback(effectiveTimeoutMillis.toInt()) },
                    executor,
                )
                // Guard against a callback that never returns: the future completes exceptionally after
                // the grace period, and the gate is released by the completion hook below, so it stays
                // closed until this future produces *any* outcome.
                .orTimeout(effectiveTimeoutMillis + COMPLETION_GRACE_MS, TimeUnit.MILLISECONDS)
        } catch (error: Exception) {
            releaseIfCurrent(acquired)
            throw error
        }

        // Release only once the future has genuinely completed — including after the caller gives up
        // waiting below — so a request still running keeps the gate closed no matter how the
        // outer `awaitResult` timeout may fire.
        future.whenComplete { _, _ -> releaseIfCurrent(acquired) }

        // The caller waits only the bare request timeout. With a 5_000 ms request it gives up
        // after 5 s, while the future may run until 5_000 + 100_000 + 2_000 = 107_000 ms and keeps
        // the gate closed that long.
        return awaitResult(future, requestTimeoutMillis)
    }

    /** Forces the gate free. Returns whether a request was holding it. */
    fun release(): Boolean {
        // A forced release does not stop a running callback. The next request may start beside it.
        lock.withLock {
            if (!busy) return false
            busy = false
            // Bumping the generation makes the displaced request's completion hook a no-op in
            // releaseIfCurrent.
            generation++
            lastReleasedAt = System.nanoTime()
            // Wakes both FLOW waiters and inspector requests waiting out a cooldown.
            stateChanged.signalAll()
            return true
        }
    }

    /**
     * Releases the gate only while [acquired] still owns it. A request can complete after the gate was
     * forced free and taken by a newer request; its completion must not clear the flag underneath that
     * newer owner.
     */
    private fun releaseIfCurrent(acquired: Long) {
        lock.withLock {
            if (busy && acquired == generation) {
                busy = false
                // Starts the cooldown that a following snapshot request waits out.
                lastReleasedAt = System.nanoTime()
                stateChanged.signalAll()
            }
        }
    }

    /**
     * Blocks until the gate is free, then takes it — following any holder through a release, so at most
     * one request ever owns the gate. Throws [E2eExecutionException] if it is not free within
     * [timeoutMillis].
     */
    private fun acquireWhenIdle(timeoutMillis: Long): Long {
        lock.withLock {
            // The deadline is fixed once, so wake-ups and signals do not extend the total wait.
            val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
            // Re-checks after every wake-up, since another waiter may have taken the gate first.
            while (busy) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0) {
                    throw E2eExecutionException(
                        "iOS automation for $deviceId still busy after ${timeoutMillis}ms",
                    )
                }
                stateChanged.awaitNanos(remainingNanos)
            }
            return markBusy()
        }
    }

    /**
     * Takes the gate without waiting out a busy holder: throws [WdaGateBusyException] at once while the
     * gate is busy, or when the remaining cooldown of a snapshot request would run past three times the
     * cooldown.
     */
    private fun acquireFor(kind: RequestKind): Long {
        // Taken before the lock, so time spent blocked on the lock counts too. With the default
        // 300 ms cooldown the cap is 900 ms.
        val deadlineNanos = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(cooldownMillis * INSPECTOR_ACQUIRE_FACTOR)
        lock.withLock {
            while (true) {
                if (busy) {
                    throw WdaGateBusyException(
                        "iOS automation for $deviceId is busy with another request",
                    )
                } else {
                    // Only a snapshot request waits out the cooldown; any other request starts at once.
                    val cooling = kind == RequestKind.SNAPSHOT
                    val remaining = if (cooling) {
                        cooldownRemaining()
                    } else {
                        0L
                    }
                    if (remaining <= 0L) return markBusy()
                    // Fails at once when the wait could not finish in time, instead of sleeping
                    // and then failing.
                    if (System.nanoTime() + remaining > deadlineNanos) {
                        throw WdaGateBusyException(
                            "iOS automation for $deviceId is serving back-to-back requests",
                        )
                    }
                    // A release during this wait restarts the cooldown, so the loop works the
                    // remaining time out again.
                    stateChanged.awaitNanos(remaining)
                }
            }
        }
    }

    /** How much of the cooldown has yet to elapse, in nanoseconds (non-positive once it has passed). */
    private fun cooldownRemaining(): Long {
        return (lastReleasedAt ?: return 0L) +
            TimeUnit.MILLISECONDS.toNanos(cooldownMillis) - System.nanoTime()
    }

    /**
     * Callers hold the lock; the returned value is the token passed to releaseIfCurrent.
     */
    private fun markBusy(): Long {
        busy = true
        generation++
        return generation
    }

    private fun <T> awaitResult(
        future: CompletableFuture<T>,
        requestTimeoutMillis: Long,
    ): T {
        return try {
            future.get(requestTimeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            throw E2eExecutionException(
                "iOS automation request timed out after ${requestTimeoutMillis}ms (" +
                    "$deviceId still busy)",
            )
        } catch (error: ExecutionException) {
            // The cause is whatever the callback or orTimeout completed the future with.
            throw unwrapError(error.cause ?: error)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that get() cleared.
            Thread.currentThread().interrupt()
            throw error
        }
    }

    private fun unwrapError(error: Throwable): Throwable {
        // Peels nested CompletionException layers down to the underlying failure.
        error.cause?.let { cause ->
            if (error is CompletionException) {
                return unwrapError(cause)
            }
        }

        // A TimeoutException here can only come from orTimeout, since get() timeouts are caught
        // earlier.
        return when (error) {
            is TimeoutException -> E2eExecutionException(
                "iOS automation request for $deviceId hit the hard cap",
            )

            else -> error
        }
    }

    companion object {
        /**
         * Added on top of the effective timeout, so the callback's own timeout can fire before the
         * gate's guard does.
         */
        private const val COMPLETION_GRACE_MS = 2_000L

        /**
         * The spacing an inspector's snapshot request keeps after the previous request released the
         * gate; see [execute].
         */
        private const val DEFAULT_COOLDOWN_MS = 300L

        /** The most an inspector attempt will wait out the cooldown for, in multiples of the cooldown. */
        private const val INSPECTOR_ACQUIRE_FACTOR = 3

        /** Added to every request timeout to form the effective timeout handed to the callback. */
        private const val DEFAULT_HARD_CAP_MS = 100_000L

        private val threadCount = AtomicInteger()
        /**
         * A cached pool gives each concurrent request its own thread. Daemon threads do not keep
         * the JVM alive when a callback hangs.
         */
        private val defaultExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "wda-gate-${threadCount.incrementAndGet()}").apply {
                isDaemon = true
            }
        }
    }
}
