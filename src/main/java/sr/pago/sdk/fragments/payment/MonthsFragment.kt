/*
 * Shows a bottom sheet of installment (months) options for a payment and passes the chosen number
 * to SrPagoTP.getInstance().selectMonths. The list comes in through newInstance, which stores it
 * in the arguments, and onCreate reads it back. onViewCreated has MonthsViewModel filter the list
 * into a one-shot LiveData. Its observer fills two RecyclerViews, a two-column collapsed grid and
 * a single-column expanded list, and for one to seven options it sizes the peek height. On the
 * first layout the sheet expands and then collapses; sliding cross-fades the two lists and rotates
 * the arrow, and state changes set isExpanded, which decides whether a tap asks for confirmation.
 */
package sr.pago.sdk.fragments.payment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.math.roundToInt

import sr.pago.sdk.R
import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.fragments.months.GridItemDecoration
import sr.pago.sdk.fragments.months.MonthsAdapter
import sr.pago.sdk.insights.NewRelicReport
import sr.pago.sdk.`object`.PaymentMonth
import sr.pago.sdk.utils.RecyclerViewClickListener
import sr.pago.sdk.viewmodel.payment.MonthsViewModel

class MonthsFragment : BottomSheetDialogFragment(), RecyclerViewClickListener {
    private val TAG = "MonthsFragment"
    private var mParentView: View? = null
    private lateinit var mMonthsViewModel: MonthsViewModel
    /**
     * Holds the unfiltered list until the observer replaces it with the filtered one. The span
     * lookup and both adapters read it afterwards, and the span lookup dereferences it with !!.
     */
    private var mPaymentMonths: ArrayList<PaymentMonth>? = null

    private fun setMonths(paymentTypes: ArrayList<PaymentMonth>) {
        mPaymentMonths = paymentTypes
        // Also kept in the arguments, which a fragment the system recreates gets back.
        arguments = Bundle().apply { putSerializable(MONTHS_EXTRA, paymentTypes) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the fragment was built without newInstance, and that null is then
        // passed on to filterAvailableMSI.
        mPaymentMonths = arguments?.getSerializable(MONTHS_EXTRA) as ArrayList<PaymentMonth>?
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps don't dismiss the sheet, so it closes only through the
        // dismiss calls in onClick.
        this.isCancelable = false
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_bottom_msi, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mParentView = view

        mMonthsViewModel = ViewModelProviders.of(this).get(MonthsViewModel::class.java)

        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself so that the expand-then-collapse below runs only on
                // the first layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // The cast holds because onCreateDialog always returns a BottomSheetDialog;
                // design_bottom_sheet is the Material container that BottomSheetBehavior is
                // attached to.
                val dialog = dialog as BottomSheetDialog
                val bottomSheet: FrameLayout =
                    dialog.findViewById(R.id.design_bottom_sheet)!!
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)

                behavior.setBottomSheetCallback(object :
                    BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        when (newState) {
                            BottomSheetBehavior.STATE_EXPANDED -> {
                                requireView().findViewById<View>(R.id.blank).visibility = View.INVISIBLE
                                requireView().findViewById<TextView>(R.id.txt_details).text =
                                    "Cerrar detalles"
                                requireView().findViewById<TextView>(R.id.txt_tittle).text =
                                    "Selecciona la opción de pago"
                                // onClick reads this flag to choose between confirming first and
                                // selecting at once.
                                isExpanded = true
                            }
                            BottomSheetBehavior.STATE_COLLAPSED -> {
                                requireView().findViewById<View>(R.id.blank).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.txt_details).text =
                                    "Ver detalles"
                                requireView().findViewById<TextView>(R.id.txt_tittle).setText(
                                    R.string.fr_msi_title
                                )
                                isExpanded = false
                            }
                        }
                    }

                    // slideOffset runs from 0 when collapsed to 1 when expanded, and both updates
                    // map it onto that range.
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        updateViews(slideOffset)
                        updateImageview(slideOffset)
                    }
                })

                // Expanding and then collapsing 200 ms later takes the sheet through onSlide and
                // onStateChanged, so the lists, arrow and texts reach their collapsed values.
                // Handler() posts to the looper of the current thread.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                view.invalidate()

                // Collapse shortly after the first expanded layout
                Handler().postDelayed({
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    view.invalidate()
                }, 200)
            }
        })

        val filteredMonths = MutableLiveData<ArrayList<PaymentMonth>>()
        // The observer removes itself at its end, so only the first filtered list is handled and
        // the item decoration is added once.
        filteredMonths.observe(this, object : Observer<ArrayList<PaymentMonth>> {
            override fun onChanged(paymentMonths: ArrayList<PaymentMonth>?) {
                mPaymentMonths = paymentMonths
                setCollapsedMonths()
                setExpandedMonths()

                val dialog = dialog as BottomSheetDialog
                val bottomSheet: FrameLayout =
                    dialog.findViewById(R.id.design_bottom_sheet)!!
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)

                // Prevent bottomSheetDialog expanding when paymentMonths <= 7. Show all installments in one screen.
                if (mPaymentMonths!!.size <= 7 && mPaymentMonths!!.isNotEmpty()) {
                    // This is the number of collapsed grid rows. Three options give 2 rows, four
                    // or five give 3, and six or seven give 4; one or two options give that same
                    // count.
                    val noOfRows: Int? = when (mPaymentMonths?.size) {
                        3 -> {
                            2
                        }
                        4, 5 -> {
                            3
                        }
                        6, 7 -> {
                            4
                        }
                        else -> {
                            mPaymentMonths?.size
                        }
                    }
                    //Get displayMetrics for different screen sizes.
                    val displayMetrics = DisplayMetrics()
                    requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
                    var itemHeight = 0
                    // The row height in pixels depends on the screen height: up to 800 px gives
                    // 130, up to 1600 px gives 160, and anything taller gives 200.
                    itemHeight = if (displayMetrics.heightPixels <= 800) {
                        130
                    } else if (displayMetrics.heightPixels <= 1600) {
                        160
                    } else {
                        200
                    }
                    val layoutHeight: Int = view.measuredHeight
                    // For example, a 1920 px tall screen (200) with six options (4 rows) and a 300
                    // px measured root view gives a peek height of 200*4+300 = 1100.
                    val peekHeight = (itemHeight * noOfRows!!) + layoutHeight
                    behavior.peekHeight = peekHeight
                    dpToPx(16f, requireContext())
                }
                filteredMonths.removeObservers(this@MonthsFragment)
            }
        })
        mMonthsViewModel.filterAvailableMSI(requireContext(), mPaymentMonths, filteredMonths)
    }

    /**
     * Rounds dp times density, so 16 dp at density 2.75 gives 44 px.
     */
    fun dpToPx(dp: Float, context: Context): Int {
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }


    var isExpanded: Boolean = false
    internal fun updateImageview(progress: Float) {
        // A fresh matrix on each call makes the rotation absolute for the offset rather than
        // adding to the last one.
        val matrix = Matrix()
        requireView().findViewById<ImageView>(R.id.img_arrow_toggle).scaleType =
            ImageView.ScaleType.MATRIX
        // Offset 0 gives 0°, 0.5 gives 90° and 1 gives 180°, turning about the centre of the
        // drawable.
        val imRotationDegree = progress * 180f / 1
        matrix.postRotate(
            imRotationDegree,
            requireView().findViewById<ImageView>(R.id.img_arrow_toggle)
                .drawable.bounds.width() / 2.0f,
            requireView().findViewById<ImageView>(R.id.img_arrow_toggle)
                .drawable.bounds.height() / 2.0f
        )
        requireView().findViewById<ImageView>(R.id.img_arrow_toggle).imageMatrix = matrix
    }

    internal fun updateViews(offset: Float) {
        // Above the midpoint the expanded list fades in: offset 0.75 gives alpha 0.5. At exactly
        // 0.5 this branch wins, showing the expanded list at alpha 0 and hiding the collapsed one.
        // Negative offsets match neither branch and change nothing.
        if (offset >= 0.5 && offset <= 1.0) {

            //disable this view earlier
            requireView().findViewById<RecyclerView>(R.id.rv_collapsed).apply {
                visibility = View.INVISIBLE
                alpha = 0f
            }
            //enable this view and fade it in with the offset
            requireView().findViewById<RecyclerView>(R.id.rv_expanded).apply {
                if (this.visibility != View.VISIBLE) this.visibility = View.VISIBLE
                alpha = (offset * 2) - 1
            }
        } else if (offset >= 0 && offset <= 0.5) {
            requireView().findViewById<RecyclerView>(R.id.rv_expanded).apply {
                visibility = View.INVISIBLE
                alpha = 0f
            }
            //enable this view and fade it in as the offset decreases
            requireView().findViewById<RecyclerView>(R.id.rv_collapsed).apply {
                if (this.visibility != View.VISIBLE) this.visibility = View.VISIBLE
                alpha = 1 - offset * 2
            }
        }
    }

    private fun setCollapsedMonths() {
        val glm = GridLayoutManager(activity, 2)
        // Options with 0 or 1 months take both columns as a full row, and every other option takes
        // one column. For example, months 1, 3, 6, 9 and 12 fill three rows.
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (mPaymentMonths!![position].months == 1 ||
                    mPaymentMonths!![position].months == 0
                ) {
                    2
                } else {
                    1
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.rv_collapsed).layoutManager = glm
        requireView().findViewById<RecyclerView>(R.id.rv_collapsed).addItemDecoration(
            GridItemDecoration(10, 2)
        )

        // Both adapters take this fragment as their click listener, so taps on either list reach
        // onClick.
        requireView().findViewById<RecyclerView>(R.id.rv_collapsed).adapter =
            MonthsAdapter(mPaymentMonths, context, this, true)
    }

    private fun setExpandedMonths() {
        requireView().findViewById<RecyclerView>(R.id.rv_expanded).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_expanded).adapter =
            MonthsAdapter(mPaymentMonths, context, this, false)
    }

    /**
     * The id is used as the number of months. In the expanded state a confirmation dialog is shown
     * first, and 0 or 1 is worded as a single payment. In the collapsed state the option is
     * selected at once.
     */
    override fun onClick(id: Int) {
        if (isExpanded) {
            try {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(R.string.app_name)
                if (id == 0 || id == 1) {
                    builder.setMessage("\u00BFDeseas realizar el cargo a un solo pago?")
                } else {
                    builder.setMessage("\u00BFDeseas realizar el cargo a $id meses sin intereses?")
                }
                // Yes closes the sheet and the dialog and then reports the months.
                builder.setPositiveButton("Sí",
                    DialogInterface.OnClickListener { dialog, which ->
                        this@MonthsFragment.dismiss()
                        dialog.dismiss()
                        SrPagoTP.getInstance().selectMonths(id)
                    })
                // No only closes the dialog, so the sheet stays open for another choice.
                builder.setNegativeButton("No",
                    DialogInterface.OnClickListener { dialog, which -> })
                builder.create()
                builder.show()
            } catch (ex: Exception) {
                NewRelicReport.addToStackTrace("errorShowingMSIConfirmDialog")
                this@MonthsFragment.dismiss()
                SrPagoTP.getInstance().selectMonths(id)
            }
        } else {
            this@MonthsFragment.dismiss()
            SrPagoTP.getInstance().selectMonths(id)
        }
    }

    companion object {
        private const val MONTHS_EXTRA = "monthsExtra"

        /**
         * This is the entry point that puts the list into the arguments before the fragment is
         * attached.
         */
        fun newInstance(paymentTypes: ArrayList<PaymentMonth>): MonthsFragment {
            val fragment = MonthsFragment()
            fragment.setMonths(paymentTypes)
            return fragment
        }
    }
}
