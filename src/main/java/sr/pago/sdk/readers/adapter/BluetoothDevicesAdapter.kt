/*
 * Shows nearby Bluetooth devices in a RecyclerView list and reports the one the user picks.
 * applyFiltersFor removes devices from the caller's own list, keeping only named devices that
 * match an allowed reader prefix. Each row's view holder turns the device name into a masked
 * serial label and a reader icon. Checking a row's box passes that device to the
 * SelectedDeviceCallback. setCallback must run before any view holder is created.
 */
package sr.pago.sdk.readers.adapter

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.srpago.sdkentities.reader.SrPagoDefinitions

import sr.pago.sdk.R
import sr.pago.sdk.readers.callback.SelectedDeviceCallback

class BluetoothDevicesAdapter(private val items: ArrayList<BluetoothDevice>) :
    RecyclerView.Adapter<BluetoothDevicesAdapter.BluetoothViewHolder>() {

    /**
     * Read in onCreateViewHolder; if setCallback was never called, the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mCallback: SelectedDeviceCallback

    companion object {
        /**
         * Name substrings that identify each supported reader family; the same constants drive
         * filtering, labels and icons.
         */
        private const val QPOS_INITIALS = "MPOS"
        private const val BBPOS_INITIALS = "CHB"

        private const val PINPAD_INITIALS = "D180"
        private const val NEWLAND_INITIALS = "C-ME30S"
    }

    /**
     * Mutable per adapter: removals persist, so a prefix dropped by one applyFiltersFor call is
     * never restored by a later call.
     */
    private val readersToShow = arrayListOf(QPOS_INITIALS, BBPOS_INITIALS, PINPAD_INITIALS, NEWLAND_INITIALS)

    fun setCallback(callback: SelectedDeviceCallback) {
        mCallback = callback
    }

    /**
     * Only QPOS and BBPOS can be filtered out; the PINPAD and NEWLAND prefixes always stay
     * allowed.
     */
    fun applyFiltersFor(enabledDevices: ArrayList<SrPagoDefinitions.Reader>) {
        if (!enabledDevices.contains(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER))
            readersToShow.remove(QPOS_INITIALS)

        if (!enabledDevices.contains(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER))
            readersToShow.remove(BBPOS_INITIALS)

        selectDevicesToShow()
    }

    // Removes named devices whose name matches none of the readers still allowed
    private fun selectDevicesToShow(){
        // The iterator removes entries from items, which is the list passed to the constructor, so
        // the caller sees the same removals.
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val device = iterator.next()
            var showCurrentReader = false
            // Devices with a null name are never removed here; bindData shows them as blank rows.
            if(device.name != null){
                for (initials in readersToShow) {
                    // Matching is by substring: with only QPOS disabled, "C-ME30S-77" still
                    // matches NEWLAND_INITIALS and is kept, while "MPOS123" is removed.
                    if (device.name.contains(initials)) {
                        showCurrentReader = true
                        break
                    }
                }

                if(!showCurrentReader)
                    iterator.remove()
            }
        }
    }

    class BluetoothViewHolder (view: View, private val callback: SelectedDeviceCallback):
        RecyclerView.ViewHolder(view) {

        private val deviceNameTextView: TextView = view.findViewById(R.id.lbl_device)
        private val pairDeviceCheckBox: CheckBox = view.findViewById(R.id.chk_vinculate)
        private val deviceContainerLayout: ConstraintLayout = view.findViewById(R.id.container)
        private val readerImageView: ImageView = view.findViewById(R.id.notification_icon_layout)

        /**
         * Holders are reused, so the row is cleared first: a null-named device gets a blank row
         * that selects nothing, and the checkbox starts unchecked.
         */
        fun bindData(bluetoothDevice: BluetoothDevice){
            pairDeviceCheckBox.setOnCheckedChangeListener(null)
            pairDeviceCheckBox.isChecked = false
            deviceContainerLayout.setOnClickListener(null)
            deviceNameTextView.text = ""
            readerImageView.setImageDrawable(null)
            if(bluetoothDevice.name != null) {
                deviceNameTextView.text = getName(bluetoothDevice.name)
                readerImageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        itemView.context,
                        getIcon(bluetoothDevice.name)
                    )
                )


                // Attached only after the checkbox is reset to unchecked, so the reset does not
                // report a selection; unchecking never calls the callback.
                pairDeviceCheckBox.setOnCheckedChangeListener { _, isChecked ->
                    if(isChecked) {
                        callback.onDeviceSelected(bluetoothDevice)
                    }
                }

                deviceContainerLayout.setOnClickListener {
                    // Checking the box fires the listener above; if the box is already checked,
                    // the state does not change and no second callback is sent.
                    pairDeviceCheckBox.isChecked = true
                }
            }
        }

        /**
         * The first prefix found wins and every occurrence of it is masked; for example "MPOS1234"
         * becomes "SN: ****1234 V.3". A name that matches no prefix gives an empty label.
         */
        private fun getName(name: String?): String {
            if (name != null){
                if (name.contains(QPOS_INITIALS)){
                    return "SN: ${name.replace(QPOS_INITIALS, "****")} V.3"
                }
                if (name.contains(BBPOS_INITIALS)){
                    return "SN: ${name.replace(BBPOS_INITIALS, "****")} V.4"
                }
                if (name.contains(PINPAD_INITIALS)){
                    return "SN: ${name.replace(PINPAD_INITIALS, "****")} V.5"
                }
                if (name.contains(NEWLAND_INITIALS)){
                    return "SN: ${name.replace(NEWLAND_INITIALS, "****")} V.6"
                }
            }
            return ""
        }

        /**
         * PINPAD and NEWLAND names get ic_pin; QPOS, BBPOS and any unmatched name get ic_no_pin.
         */
        private fun getIcon(name: String?): Int {
            if (name != null){
                if (name.contains(QPOS_INITIALS)){
                    return R.drawable.ic_no_pin
                }
                if (name.contains(BBPOS_INITIALS)){
                    return R.drawable.ic_no_pin
                }
                if (name.contains(PINPAD_INITIALS)){
                    return R.drawable.ic_pin
                }
                if (name.contains(NEWLAND_INITIALS)){
                    return R.drawable.ic_pin
                }
            }
            return R.drawable.ic_no_pin
        }
    }




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BluetoothViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bluetooth_reader, parent, false)
        return BluetoothViewHolder(itemView, mCallback)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BluetoothViewHolder, position: Int) {
        holder.bindData(items[position])
    }
}
