package com.zalsavel.android.commons.ext.state

import androidx.lifecycle.LiveData
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop

/**
 * Follows the state while the LiveData has active observers; values reach them on the main thread.
 */
fun <T> State<T>.toLiveData(): LiveData<T> = object : LiveData<T>() {
    private val observer = object : StateObserver<T> {
        override fun onNext(state: T) = postValue(state)
    }

    override fun onActive() = addObserver(observer, EventsLoop.Background)

    override fun onInactive() = removeObserver(observer)
}
