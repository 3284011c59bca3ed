/*
 * Callbacks that receive the available reader ids and hide the audio readers.
 */
package sr.pago.sdk.features.readers.view.views

interface AvailableReadersView {
    fun setAvailableReaders(availableIds: IntArray)
    fun hideAudioReaders()
}
