/*
 * Shows a bottom sheet with the amount being charged and a list of application names, and tells
 * the listener passed to newInstance which one the user picked, by list position, or that the user
 * closed the sheet. newInstance puts the amount, names and listener straight into fields rather
 * than an arguments bundle, and retainInstance keeps that instance through a rotation.
 * onViewCreated schedules the amount title and the list to be filled 250 ms later. Each of those
 * posted blocks catches the NullPointerException thrown when the view or context is gone by then.
 * Picking an item or tapping close notifies the listener and then dismisses the dialog.
 */
package sr.pago.sdk.fragments.payment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.srpago.sdkentities.utils.AmountParser
import sr.pago.sdk.R
import sr.pago.sdk.core.extensions.adjustExpandedState
import sr.pago.sdk.insights.NewRelicReport
import sr.pago.sdk.utils.Logger

class AppSelectBottomDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set only through newInstance; the instance is kept across a rotation, and one recreated in a
     * restored process, which has them unset, dismisses itself in onCreate.
     */
    private lateinit var applications: List<String>
    /**
     * Shown in the title as "Cobrando " plus the currency-formatted value, and stays 0.0 unless
     * newInstance sets it.
     */
    private var amount: Double = 0.0

    /**
     * Whether this is initialized is what onCreate checks to tell a fresh instance from one
     * rebuilt by a restored process.
     */
    private lateinit var listener: AppSelectorListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside touches don't close the sheet, so the user leaves only through
        // the close icon or by picking an item, and both notify the listener.
        this.isCancelable = false
        val dialog = BottomSheetDialog(this.requireContext(), theme)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle runs here, before onCreateDialog, so the `theme` passed to BottomSheetDialog
        // there is this custom theme.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        retainInstance = true
        // A restored process has no payment waiting for the choice, nor a listener to hear it.
        if (!this::listener.isInitialized) dismiss()
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_app_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adjustExpandedState(this)

        fillAmountTexts()
        setAppList()

        setCloseButton()
    }

    private fun setCloseButton() {
        requireView().findViewById<ImageView>(R.id.fr_bottom_appsel_cancel).apply {
            setOnClickListener {
                listener.onCancelled()
                dialog?.dismiss()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fillAmountTexts() {
        // The no-argument Handler posts to the looper of the calling thread; after the 250 ms
        // delay the view may already be destroyed, which makes view!! throw into the catch below.
        Handler().postDelayed({
            try {
                view!!.findViewById<TextView>(R.id.fr_bottom_appsel_title_amount).apply {
                    text = "Cobrando ${AmountParser.formatToCurrency(amount)}"
                }
            } catch (npe: NullPointerException) { // Thrown when the views are no longer available to update.
                NewRelicReport.addToStackTrace("viewsWasNull: DataBinding && findViewById")
                Logger.logError(npe)
            }
        }, 250)
    }


    private fun setAppList() {
        Handler().postDelayed({
            try {
                // context!! and view!! throw NullPointerException if the fragment was detached
                // before the delayed block ran, and the catch below handles it.
                val adapter = ArrayAdapter<String>(context!!, R.layout.item_appsel, applications)
                view!!.findViewById<ListView>(R.id.appsel_listview).apply {
                    setAdapter(adapter)
                }

                view!!.findViewById<ListView>(R.id.appsel_listview).apply {
                    // The adapter keeps the order of applications, so the position sent to the
                    // listener is an index into that list; for example, with ["A", "B"], tapping
                    // "B" sends 1.
                    onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                        val item = parent.getItemAtPosition(position) as String
                        Log.e("AppSel", "onAppSelected -> $item -> position $position")
                        listener.onApplicationSelected(position)
                        dialog?.dismiss()
                    }
                }


                view!!.findViewById<TextView>(R.id.fr_bottom_appsel_title_amount).apply {
                    text = "Cobrando ${AmountParser.formatToCurrency(amount)}"
                }
            } catch (npe: NullPointerException) { // Thrown when the views are no longer available to update.
                NewRelicReport.addToStackTrace("viewsWasNull: DataBinding && findViewById")
                Logger.logError(npe)
            }
        }, 250)
    }


    companion object {
        @JvmStatic
        fun newInstance(totalAmount: Double, applications: List<String>, listener: AppSelectorListener): AppSelectBottomDialogFragment {
            val fragment = AppSelectBottomDialogFragment()
            fragment.amount = totalAmount
            fragment.applications = applications
            fragment.listener = listener

            return fragment
        }
    }

    interface AppSelectorListener {
        /**
         * Receives the tapped row's index in the list given to newInstance, not the application
         * name.
         */
        fun onApplicationSelected(application: Int)
        fun onCancelled()
    }
}
