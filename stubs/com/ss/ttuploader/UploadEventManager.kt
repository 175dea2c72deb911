/* Stand-in for the image-cloud uploader library's event log (com.ss.ttuploader). */
package com.ss.ttuploader

class UploadEventManager private constructor() {
    private val events = ArrayList<String>()

    @Synchronized
    internal fun add(event: String) {
        events.add(event)
    }

    /** The attempts logged since the last call; the log is emptied. */
    @Synchronized
    fun popAllEvents(): List<String> = ArrayList(events).also { events.clear() }

    companion object {
        @JvmStatic
        val instance = UploadEventManager()
    }
}
