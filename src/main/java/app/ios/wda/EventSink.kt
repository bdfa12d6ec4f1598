package app.ios.wda

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CopyOnWriteArrayList

/** Receives one line per session event. */
fun interface EventSink {
    fun record(event: String)

    companion object {
        fun default(): EventSink = EventSink { AppLogger.i("IosSession", it) }
    }
}

typealias Listener = EventSink

/** Keeps the events it records, to be read back. */
class EventBuffer : EventSink {
    private val events = CopyOnWriteArrayList<String>()

    override fun record(event: String) {
        events.add(event)
    }

    fun events(): List<String> = events.toList()
}
