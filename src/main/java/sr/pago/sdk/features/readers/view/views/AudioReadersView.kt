/*
 * Callbacks for showing or hiding the QPos and BBPos audio reader views.
 */
package sr.pago.sdk.features.readers.view.views

interface AudioReadersView {
    fun onShowQPosReader()
    fun onHideQPosReader()
    fun onShowBBPosReader()
    fun onHideBBPosReader()
}
