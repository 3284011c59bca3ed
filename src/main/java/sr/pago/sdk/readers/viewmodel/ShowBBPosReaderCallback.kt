/*
 * Callback that tells the given AudioReadersView to show its BBPos reader when invoked.
 */
package sr.pago.sdk.readers.viewmodel

import sr.pago.sdk.features.readers.view.views.AudioReadersView

private object ShowBBPosReaderCallback : (AudioReadersView) -> Unit {
        override fun invoke(view: AudioReadersView) {
            view.onShowBBPosReader()
        }
}
