/*
 * Narrows a list of payment month plans to those the account allows and publishes the result
 * through a LiveData. filterAvailableMSI hands a Consumer to AccountRepository.getAllowedMSI, and
 * when that Consumer receives the allowed list, applyFilter builds a new list and posts it.
 * Nothing is posted when paymentMonths is null.
 */
package sr.pago.sdk.viewmodel.payment

import android.content.Context
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.srpago.sdkentities.MSI
import com.srpago.storagemanager.repository.AccountRepository
import sr.pago.sdk.`object`.PaymentMonth

internal class MonthsViewModel : ViewModel() {

    fun filterAvailableMSI(context: Context, paymentMonths: ArrayList<PaymentMonth>?, liveData: MutableLiveData<ArrayList<PaymentMonth>>) {
        paymentMonths?.let {
            val consumer = Consumer<ArrayList<MSI>> {
                applyFilter(it, paymentMonths, liveData)
            }
            AccountRepository.getAllowedMSI(context, consumer)
        }
    }

    private fun applyFilter(prefsList: ArrayList<MSI>?, paymentMonths: ArrayList<PaymentMonth>, liveData: MutableLiveData<ArrayList<PaymentMonth>>) {
        val resultList = ArrayList<PaymentMonth>()
        prefsList?.let {
            if (it.isNotEmpty()) {
                for (paymentMonth in paymentMonths) {
                    // Zero and one month plans are kept without consulting the allowed list.
                    if (paymentMonth.months == 0 || paymentMonth.months == 1) {
                        resultList.add(paymentMonth)
                        continue
                    }
                    for (msi in it) {
                        // Month count follows the first underscore of the entry name
                        val msiValue = msi.name.substring(msi.name.indexOf("_") + 1)
                        // A name with no underscore is used whole because indexOf returns -1; a
                        // name such as "A_6" yields 6, and a non-numeric remainder makes toInt
                        // throw NumberFormatException.
                        if (msiValue.toInt() == paymentMonth.months) {
                            resultList.add(paymentMonth)
                            break
                        } else if (paymentMonth.months == 3 || paymentMonth.months == 6 || paymentMonth.months == 9 || paymentMonth.months == 12) {
                            continue
                        } else {
                            resultList.add(paymentMonth)
                            break
                        }
                    }
                }
            }
        }
        // A null or empty allowed list keeps only the zero and one month plans.
        if (prefsList.isNullOrEmpty()) paymentMonths.filterTo(resultList) { it.months == 0 || it.months == 1 }
        // postValue lets the Consumer run off the main thread; observers receive the list later on
        // the main thread.
        liveData.postValue(resultList)
    }
}
