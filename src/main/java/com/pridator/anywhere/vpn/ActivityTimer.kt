/*
 * Detects idleness: a repeating task on the executor checks each period whether update set the
 * flag. If it did, the task clears the flag; if not, it cancels itself and calls onTimeout.
 * setTimeout restarts the period, and cancel stops it permanently. These share the object's lock,
 * while update only writes a volatile flag.
 */
package com.pridator.anywhere.vpn

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Calls [onTimeout] once when a whole timeout period passes without [update] being called.
 */
class ActivityTimer(
    private val executor: ScheduledExecutorService,
    timeoutMs: Long,
    private val onTimeout: () -> Unit
) {
    private var cancelled = false
    private var future: ScheduledFuture<*>? = null

    @Volatile
    private var hasActivity = false

    init {
        startTimer(timeoutMs)
    }

    fun update() {
        hasActivity = true
    }

    @Synchronized
    fun setTimeout(timeoutMs: Long) {
        if (cancelled) return
        future?.cancel(false)
        // A non-positive timeout expires immediately.
        if (timeoutMs <= 0L) {
            cancel()
            onTimeout()
            return
        }
        startTimer(timeoutMs)
    }

    @Synchronized
    fun cancel() {
        if (cancelled) return
        cancelled = true
        future?.cancel(false)
        future = null
    }

    /**
     * The flag is cleared at each check, so the timeout fires between one and two periods after
     * the last update.
     */
    private fun startTimer(timeoutMs: Long) {
        future = executor.scheduleAtFixedRate(Runnable {
            synchronized(this) {
                if (cancelled) return@Runnable
                if (hasActivity) {
                    hasActivity = false
                } else {
                    cancel()
                    onTimeout()
                }
            }
        }, timeoutMs, timeoutMs, TimeUnit.MILLISECONDS)
    }
}
