/*
 * Lists PaymentMonth options for direct payment and for installments in a RecyclerView, using one
 * of four row layouts. getItemViewType picks a type code from the collapsed flag and from whether
 * months is 0 or 1. onCreateViewHolder inflates the matching layout and holder for that code.
 * onBindViewHolder then casts the holder by the same code and fills it. Every holder sends its
 * container's click to clickListener.onClick with the row's months value, and items is read by all
 * three adapter methods, so it must be non-null while the adapter is in use.
 */
package sr.pago.sdk.fragments.months

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.srpago.sdkentities.utils.AmountParser
import sr.pago.sdk.R
import sr.pago.sdk.`object`.PaymentMonth
import sr.pago.sdk.utils.RecyclerViewClickListener

/**
 * collapsed sets the layout family for every row. true gives short installment rows and a direct
 * row without details; false gives expanded rows with amounts and commission.
 */
class MonthsAdapter(
    val items: ArrayList<PaymentMonth>?,
    val context: Context?,
    val clickListener: RecyclerViewClickListener,
    val collapsed: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Type codes: collapsed with months 0 or 1 gives 3, other collapsed rows give 0, non-collapsed
     * with months 0 or 1 gives 1, and all other rows give 2. For example, months 6 with collapsed
     * false yields 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if(collapsed){
            if(items!![position].months == 0 || items!![position].months == 1 ) 3
            else 0
        } else {
            if(items!![position].months == 0 || items!![position].months == 1 ) 1
            else 2
        }
    }

    /**
     * Codes 1 and 3 inflate the same item_msi_direct layout; they differ only in the holder, and
     * the holder for code 3 hides the commission views when it binds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            //Mostrar item corto (Meses sin intereses)
            0 -> {
                val itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_msi_collapsed,
                    parent,
                    false
                )
                return CollapsedViewHolder(itemView)
            }

            // Mostrar item extendido (Pago directo)
            1 -> {
                val itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_msi_direct,
                    parent,
                    false
                )
                return ExpandedBottomViewHolder(itemView)
            }

            //Mostrara item extendido (Meses sin intereses)
            2 -> {
                val itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_msi_expanded,
                    parent,
                    false
                )
                return ExpandedViewHolder(itemView)
            }

            // Mostrar item extendido (Pago directo) sin datos de plazos
            else -> {
                val itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_msi_direct,
                    parent,
                    false
                )
                return ExpandedBottomNoDetailsViewHolder(itemView)
            }

        }
    }

    override fun getItemCount(): Int {
        // The !! makes a null list throw here, so items must be set before the RecyclerView asks
        // for the count.
        return items!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // holder.itemViewType is the code getItemViewType returned for this holder, so each cast
        // matches the holder class that onCreateViewHolder built for that code.
        when (holder.itemViewType) {
            // Mostrar item corto (Meses sin intereses)
            0 -> {
                val collapsedViewHolder = holder as CollapsedViewHolder
                collapsedViewHolder.bindItems(items!![position])
            }

            // Mostrar item extendido (Pago directo)
            1 -> {
                val expandedBottomViewHolder = holder as ExpandedBottomViewHolder
                expandedBottomViewHolder.bindItems(items!![position])
            }

            // Mostrara item extendido (Meses sin intereses)
            2 -> {
                val expandedViewHolder = holder as ExpandedViewHolder
                expandedViewHolder.bindItems(items!![position])
            }

            // Mostrar item extendido (Pago directo) sin datos de plazos
            else -> {
                val expandedBottomViewHolder = holder as ExpandedBottomNoDetailsViewHolder
                expandedBottomViewHolder.bindItems(items!![position])

            }
        }
    }

    /**
     * Short row for type 0 that shows the month count; tapping it reports that count.
     */
    inner class CollapsedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(paymentMonth: PaymentMonth) {
            // Months 0 or 1 show a cash-payment label in larger text, and the installment label is
            // hidden.
            if (paymentMonth.months == 0 || paymentMonth.months == 1) {
                itemView.findViewById<TextView>(R.id.txt_month).text = "Pago de contado"
                itemView.findViewById<TextView>(R.id.txt_month).textSize = 24F
                itemView.findViewById<TextView>(R.id.lbl_msi_collapsed).visibility = View.GONE

            } else {
                itemView.findViewById<TextView>(R.id.txt_month).text =
                    paymentMonth.months.toString()
            }
            // The listener is set on every bind, so a recycled row reports the months of the item
            // bound now rather than an earlier item.
            itemView.findViewById<ConstraintLayout>(R.id.msi_collapsed_container)
                .setOnClickListener { clickListener.onClick(paymentMonth.months) }
        }

    }

    /**
     * Expanded installment row for type 2: moneyPerMonth and net are formatted as currency and
     * commission as a percentage via AmountParser.
     */
    inner class ExpandedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(paymentMonth: PaymentMonth) {
            itemView.findViewById<TextView>(R.id.txt_msi).text = paymentMonth.months.toString()
            itemView.findViewById<TextView>(R.id.txt_monthly_amount).text =
                AmountParser.formatToCurrency(paymentMonth.moneyPerMonth)
            itemView.findViewById<TextView>(R.id.txt_gets).text =
                AmountParser.formatToCurrency(paymentMonth.net)
            itemView.findViewById<TextView>(R.id.txt_commission).text =
                AmountParser.formatToPercentage(paymentMonth.commission)

            itemView.findViewById<ConstraintLayout>(R.id.msi_expanded_container)
                .setOnClickListener { clickListener.onClick(paymentMonth.months) }
        }
    }

    /**
     * Direct-payment row for type 1: raw is shown as currency and commission as a percentage.
     */
    inner class ExpandedBottomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(paymentMonth: PaymentMonth) {
            itemView.findViewById<TextView>(R.id.txt_contado_expanded).text =
                AmountParser.formatToCurrency(paymentMonth.raw)
            itemView.findViewById<TextView>(R.id.txt_commission_expanded_bottom).text =
                AmountParser.formatToPercentage(paymentMonth.commission)
            itemView.findViewById<ConstraintLayout>(R.id.direct_expanded_container)
                .setOnClickListener { clickListener.onClick(paymentMonth.months) }
        }
    }

    /**
     * Type 3 row: it uses the same layout as ExpandedBottomViewHolder, but the commission label
     * and value are set to GONE, so only the raw amount is visible.
     */
    inner class ExpandedBottomNoDetailsViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bindItems(paymentMonth: PaymentMonth) {
            itemView.findViewById<TextView>(R.id.lbl_commission_msi_direct).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.txt_commission_expanded_bottom).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.txt_contado_expanded).text =
                AmountParser.formatToCurrency(paymentMonth.raw)
            itemView.findViewById<TextView>(R.id.txt_commission_expanded_bottom).text =
                AmountParser.formatToPercentage(paymentMonth.commission)

            itemView.findViewById<ConstraintLayout>(R.id.direct_expanded_container)
                .setOnClickListener { clickListener.onClick(paymentMonth.months) }
        }
    }
}
