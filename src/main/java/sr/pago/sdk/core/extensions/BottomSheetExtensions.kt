package sr.pago.sdk.core.extensions

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Makes the fragment's bottom sheet open fully expanded and skip the collapsed state when it is
 * dragged down. Call it once the dialog exists, from onViewCreated.
 */
fun adjustExpandedState(fragment: BottomSheetDialogFragment) {
    // Before the dialog exists, or for a dialog that is not a BottomSheetDialog, returns without
    // changing anything.
    val dialog = fragment.dialog as? BottomSheetDialog ?: return
    // With skipCollapsed, dragging down from expanded goes straight to hidden.
    dialog.behavior.skipCollapsed = true
    dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
}
