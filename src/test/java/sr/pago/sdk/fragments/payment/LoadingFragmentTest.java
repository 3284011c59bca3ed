/*
 * Tests LoadingFragment: the title, caption and retry button shown for each LoadingState, and how
 * updateTexts reaches the screen through the static instance kept by the companion. setUp clears
 * that instance, so each test starts with no screen registered.
 */
package sr.pago.sdk.fragments.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import sr.pago.example.HostActivity;
import sr.pago.sdk.R;

@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentTest {
  @Before
  public void setUp() {
    // The shown screen is static, so one left by an earlier test would take the updates.
    LoadingFragment.Companion.setInstance(null);
  }

  /**
   * Each call sets up a new HostActivity, so the two show calls in the first test check separate
   * screens.
   */
  private View show(LoadingFragment.LoadingState state) {
    HostActivity host = Robolectric.setupActivity(HostActivity.class);
    host.show(LoadingFragment.Companion.newInstance("Procesando pago", "Espere un momento", state));
    // Returns the activity's content root, which the text helper searches by id.
    return host.findViewById(android.R.id.content);
  }

  private static String text(View screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void showsTitleCaptionAndRetryOnlyOnFailure() {
    View loading = show(LoadingFragment.LoadingState.LOADING);
    assertEquals("Procesando pago", text(loading, R.id.fr_loading_text));
    assertEquals("Espere un momento", text(loading, R.id.fr_loading_caption));
    // The retry button fr_loading_next is hidden while loading and visible for FAILURE.
    assertEquals(View.GONE, loading.findViewById(R.id.fr_loading_next).getVisibility());
    assertEquals(View.VISIBLE, show(LoadingFragment.LoadingState.FAILURE).findViewById(R.id.fr_loading_next).getVisibility());
  }

  /** An update sent before the screen is up waits for it; a screen that replaces another takes the updates; one put on the back stack no longer shows. */
  @Test
  public void updatesReachTheScreenShown() {
    HostActivity host = Robolectric.setupActivity(HostActivity.class);
    LoadingFragment reading = LoadingFragment.Companion.newInstance("Leyendo", "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
    // The update is sent before the screen is shown, and the screen then displays the updated
    // title instead of "Leyendo".
    reading.updateTexts("Procesando pago", "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
    host.show(reading);
    // Idling for 200 ms runs the posted update before the text is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("Procesando pago", text(host.findViewById(android.R.id.content), R.id.fr_loading_text));

    LoadingFragment failure = LoadingFragment.Companion.newInstance("Procesando pago", "", LoadingFragment.LoadingState.LOADING);
    // failure replaces reading as the shown screen, so updates sent to it now appear.
    host.show(failure);
    failure.updateTexts("Error al realizar el pago", "Tarjeta declinada", LoadingFragment.LoadingState.FAILURE);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals("Error al realizar el pago", text(host.findViewById(android.R.id.content), R.id.fr_loading_text));
    // FAILURE sent through updateTexts also shows the retry button.
    assertEquals(View.VISIBLE, host.findViewById(R.id.fr_loading_next).getVisibility());

    // Replacing the screen with a plain Fragment and adding it to the back stack makes isShowing
    // false.
    host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
    host.getSupportFragmentManager().executePendingTransactions();
    assertFalse(LoadingFragment.Companion.isShowing());
  }
}
