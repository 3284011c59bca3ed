/*
 * Covers the MSI months path. When months are allowed at sign-in and the amount reaches the
 * minimum, a MonthsFragment bottom sheet appears after the swipe, survives an activity recreate,
 * and sends the chosen months to the server. Otherwise the payment goes through at once with
 * months "0". The helpers read rows from RecyclerViews and the months field of the last payment
 * request.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sr.pago.example.Host.await;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sr.pago.sdk.fragments.payment.MonthsFragment;
import sr.pago.example.Host;

/** A host whose customers may pay in monthly instalments (MSI), chosen on the months screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstalmentPaymentTest extends CardPaymentHost {

  private void allowMonths(String months) {
    // The months string is the last sign-in argument, and an empty string allows no months.
    Host.signIn(TOKEN, "2099-12-31 23:59:59", false, months);
  }

  private String monthsSent() {
    // Reads "months" as a string from the JSON of the last payment the server received; it is "0"
    // for a payment at once.
    return server.getLastPaymentRequest().get("months").getAsString();
  }

  /** Each row of a list as the texts it shows, one line per row. */
  private static List<String> rows(RecyclerView list) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      ViewGroup row = (ViewGroup) list.getChildAt(i);
      StringBuilder text = new StringBuilder();
      for (int j = 0; j < row.getChildCount(); j++) {
        View view = row.getChildAt(j);
        // Only visible TextViews count, joined by single spaces, so a row whose detail is hidden
        // reads as its title alone, for example "3 meses sin intereses".
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
          text.append(text.length() == 0 ? "" : " ").append(((TextView) view).getText());
        }
      }
      rows.add(text.toString());
    }
    return rows;
  }

  private void assertPaidAtOnce(double amount, double tip) throws Exception {
    signAndAwaitSuccess(swipeUntilSignature(VISA_TRACK1, VISA_TRACK2,
        () -> srPago.makePayment(amount, tip, "Mesa 8", listener)));
    // A payment at once never shows the months screen.
    assertFalse(screens.contains("ON_REQUEST_MONTHS"));
    assertEquals("0", monthsSent());
  }

  @Test
  public void customerPaysInTheMonthsChosenOnTheMonthsScreen() throws Exception {
    allowMonths("3,6");
    connect();
    swipe(VISA_TRACK1, VISA_TRACK2, () -> srPago.makePayment(1200.00, 0, "Mesa 8", listener));
    await(() -> host.getSupportFragmentManager().findFragmentByTag("ON_REQUEST_MONTHS") != null);
    controller.recreate(); // the device turns while the options are shown
    // recreate builds a new activity, so host must be read again before its fragment manager is
    // searched.
    host = controller.get();
    // Idling lets the restored fragment lay out its views before they are read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    MonthsFragment screen = (MonthsFragment) host.getSupportFragmentManager().findFragmentByTag("ON_REQUEST_MONTHS");
    // The collapsed list shows one row per allowed month option, then the option to pay at once
    // with the formatted amount.
    assertEquals(List.of("3 meses sin intereses", "6 meses sin intereses", "Pago de contado $1,200.00"),
        rows(screen.requireView().findViewById(R.id.rv_collapsed)));

    // Expanding the bottom sheet fills rv_expanded with the monthly amount, the amount received
    // and the commission. For 1,200.00 over 6 months that is 200.00 a month, and at 7.5% the
    // commission is 90.00, which leaves 1,110.00.
    BottomSheetBehavior.from(screen.requireDialog().findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    RecyclerView details = screen.requireView().findViewById(R.id.rv_expanded);
    assertEquals(List.of("3 meses de $400.00 Recibes $1,146.00 Comisión 4.5%",
        "6 meses de $200.00 Recibes $1,110.00 Comisión 7.5%", "Pago de contado $1,200.00 Comisión 0%"), rows(details));
    // Row 1 is the 6-month option, and clicking it opens a confirmation dialog.
    details.getChildAt(1).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("¿Deseas realizar el cargo a 6 meses sin intereses?",
        ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
    // Confirming moves the payment on to the signature step.
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    signAndAwaitSuccess(signatureScreen());
    assertEquals("6", monthsSent());
    // For this choice the server records the transaction type as sale_6_months.
    assertEquals("sale_6_months", server.getTransaction(transaction.getTransactionId())
        .getAsJsonObject("result").getAsJsonObject("recipe").get("transaction_type").getAsString());
    assertNull(error);

    // With no months allowed, the same amount pays at once.
    allowMonths("");
    assertPaidAtOnce(1200.00, 0);
  }

  /** The minimum (500 unless the host sets another) is for the amount without the tip. */
  @Test
  public void belowTheMinimumTheCardPaysAtOnce() throws Exception {
    allowMonths("3,6");
    connect();
    // 450.00 plus a 100.00 tip totals 550.00, which is above 500, yet the payment goes through at
    // once because only the amount is compared with the minimum.
    assertPaidAtOnce(450.00, 100.00);
    // Raising the minimum to 1500 makes 1,200.00 pay at once as well, although the first test
    // offered months for that amount.
    srPago.setMinMSIAmount(1500.00);
    assertPaidAtOnce(1200.00, 0);
  }
}
