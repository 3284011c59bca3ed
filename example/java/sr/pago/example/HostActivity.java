package sr.pago.example;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/** The host app's screen: it shows the fragments the SDK hands over. */
public class HostActivity extends AppCompatActivity {
  public void show(Fragment fragment) {
    // commitNow attaches the fragment before returning. It must run on the main thread.
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
  }
}
