package com.srpago.sdkentities.features.core.extensions

import java.lang.ref.WeakReference

/**
 * Runs block with the referenced object while it is still alive; does nothing otherwise.
 */
fun <T> unwrap(ref: WeakReference<T>?, block: (T) -> Unit) {
    // A null reference and a cleared one both skip block.
    ref?.get()?.let(block)
}
