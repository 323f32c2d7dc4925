package com.zalsavel.android.commons.state

import com.zalsavel.android.commons.thread.EventsLoop

interface StateObserver<in T> {
    fun onNext(state: T)
}

/**
 * A value that observers follow: each gets the current value, then every update, on its own loop.
 */
interface State<T> {
    val value: T

    fun addObserver(observer: StateObserver<T>, loop: EventsLoop)

    fun removeObserver(observer: StateObserver<T>)
}

interface MutableState<T> : State<T> {
    fun update(block: (T) -> T)

    companion object {
        fun <T> create(initial: T): MutableState<T> = MutableStateImpl(initial)
    }
}

private class MutableStateImpl<T>(initial: T) : MutableState<T> {
    private val observers = mutableMapOf<StateObserver<T>, EventsLoop>()

    @Volatile
    override var value: T = initial
        private set

    @Synchronized
    override fun addObserver(observer: StateObserver<T>, loop: EventsLoop) {
        observers[observer] = loop
        deliver(observer, loop, value)
    }

    @Synchronized
    override fun removeObserver(observer: StateObserver<T>) {
        observers.remove(observer)
    }

    @Synchronized
    override fun update(block: (T) -> T) {
        value = block(value)
        observers.forEach { (observer, loop) -> deliver(observer, loop, value) }
    }

    // A value still queued for an observer that has been removed since is not delivered.
    private fun deliver(observer: StateObserver<T>, loop: EventsLoop, value: T) {
        loop.post {
            if (synchronized(this) { observers.containsKey(observer) }) observer.onNext(value)
        }
    }
}
