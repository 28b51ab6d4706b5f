package com.renvevik.syriangateway

import android.os.Handler
import android.os.Looper
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicLong

/** Observable runtime state shared by Tunnel / service / UI. */
object GwState {
    @Volatile var link: Link = Link.STOPPED
    @Volatile var net: NetInfo = NetInfo()
    @Volatile var streams: Int = 0
    @Volatile var linkError: String? = null
    @Volatile var checking: Boolean = false
    val bytesUp = AtomicLong()
    val bytesDown = AtomicLong()

    /**
     * Not synchronized: the service registers and unregisters on the main thread, and changed()
     * iterates there too.
     */
    private val listeners = LinkedHashSet<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    // Iterate over a snapshot so listeners may (un)register while notified.
    fun changed() = main.post { listeners.toList().forEach { it() } }
    private val main = Handler(Looper.getMainLooper())
}
