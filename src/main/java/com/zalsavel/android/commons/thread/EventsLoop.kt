package com.zalsavel.android.commons.thread

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs tasks one at a time, in order, on a single thread of its own.
 */
class EventsLoop private constructor(name: String) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }
    private val tasks = mutableMapOf<String, ScheduledFuture<*>>()

    fun post(task: () -> Unit) {
        executor.execute(task)
    }

    /**
     * Runs the task after the delay, unless cancel is called with the same tag first.
     */
    fun schedule(tag: String, delay: Long, unit: TimeUnit, task: () -> Unit) {
        synchronized(tasks) { tasks[tag] = executor.schedule(task, delay, unit) }
    }

    fun cancel(tag: String) {
        synchronized(tasks) { tasks.remove(tag) }?.cancel(false)
    }

    companion object {
        val Background = EventsLoop("EventsLoop.Background")
    }
}
