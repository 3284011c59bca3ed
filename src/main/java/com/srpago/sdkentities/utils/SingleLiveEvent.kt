package com.srpago.sdkentities.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData that delivers each value once: a value set before or while observed reaches one
 * observer a single time, and is not sent again on re-subscription.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Each observer is wrapped, and the first wrapper to run clears pending. With several
        // observers, only one of them receives each value.
        super.observe(owner, Observer<T> { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        // Raised before dispatch so the wrappers called from super.setValue see it. postValue also
        // ends up here on the main thread.
        pending.set(true)
        super.setValue(value)
    }
}
