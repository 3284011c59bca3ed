package sr.pago.sdk.fragments.payment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sr.pago.example.HostActivity;
import sr.pago.sdk.R;

@RunWith(RobolectricTestRunner.class)
public class LoadingFragmentTest {
  private View show(LoadingFragment.LoadingState state) {
    HostActivity host = Robolectric.setupActivity(HostActivity.class);
    host.show(LoadingFragment.Companion.newInstance("Procesando pago", "Espere un momento", state));
    return host.findViewById(android.R.id.content);
  }

  @Test
  public void showsTitleCaptionAndRetryOnlyOnFailure() {
    View loading = show(LoadingFragment.LoadingState.LOADING);
    assertEquals("Procesando pago", ((TextView) loading.findViewById(R.id.fr_loading_text)).getText().toString());
    assertEquals("Espere un momento", ((TextView) loading.findViewById(R.id.fr_loading_caption)).getText().toString());
    assertEquals(View.GONE, loading.findViewById(R.id.fr_loading_next).getVisibility());
    assertEquals(View.VISIBLE, show(LoadingFragment.LoadingState.FAILURE).findViewById(R.id.fr_loading_next).getVisibility());
  }
}
