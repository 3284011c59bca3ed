/*
 * Checks which monthly-instalment terms filterAvailableMSI keeps. The filter helper signs in with
 * an allowed-terms string, turns the offered month counts into PaymentMonth options, runs the
 * filter into a LiveData and returns the kept counts in order.
 */
package sr.pago.sdk.viewmodel.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import sr.pago.example.Host;
import sr.pago.sdk.object.PaymentMonth;

@RunWith(RobolectricTestRunner.class)
public class MonthsViewModelTest {

  private static List<Integer> filter(String allowedMsi, int... offered) {
    Host.signIn("sesion", "2099-12-31 23:59:59", false, allowedMsi);
    ArrayList<PaymentMonth> options = new ArrayList<>();
    for (int months : offered) {
      PaymentMonth option = new PaymentMonth();
      option.setMonths(months);
      options.add(option);
    }
    MutableLiveData<ArrayList<PaymentMonth>> result = new MutableLiveData<>();
    new MonthsViewModel().filterAvailableMSI(Host.context(), options, result);
    // Idles the main looper so that a value the filter posts to the LiveData is set before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    return result.getValue().stream().map(PaymentMonth::getMonths).collect(Collectors.toList());
  }

  /** Plans of 3, 6, 9 and 12 months need the account's leave; other terms don't, unless nothing is allowed; a single payment never does. */
  @Test
  public void keepsTheAllowedPlansAndSinglePayments() {
    // With 12 allowed, 3, 6 and 9 are dropped and 12 is kept; 1, 18 and 0 pass as well.
    assertEquals(List.of(1, 12, 18, 0), filter("12", 1, 3, 6, 9, 12, 18, 0));
    // With nothing allowed, 18 is dropped too; only 1 and 0 stay, in the order offered.
    assertEquals(List.of(1, 0), filter("", 3, 1, 18, 0));
  }
}
