package sr.pago.sdk.utils

/**
 * Receives the id of the tapped RecyclerView element.
 */
interface RecyclerViewClickListener {
    // Detects click events on
    // elements of the RecyclerView
    fun onClick(id: Int)
}
