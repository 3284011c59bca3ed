/*
 * Robolectric tests of RegisterAudioDeviceFragment placed in RegisterVinculationActivity for the
 * QPOS audio reader. CardReaderController.setAudioNeedsAutoconfig decides whether plain connection
 * attempts fail and the fragment has to fall back to autoconfig. Each test clears any stored
 * pairing and prepares the reader type before committing the fragment, then checks the button
 * label, the status text and SrPagoTP.isReaderPaired. One test follows the path from retries to
 * autoconfig, and the other follows a first start without permissions that resumes once they are
 * granted.
 */
package sr.pago.sdk.readers.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.TextView;

import com.cardreader.controller.CardReaderController;
import com.srpago.sdkentities.reader.SrPagoDefinitions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import sr.pago.example.Host;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoTP;

@RunWith(RobolectricTestRunner.class)
public class RegisterAudioDeviceFragmentTest {

  @Test
  public void offersAutoconfigAfterTwoRetriesAndConnectsOnceItCompletes() {
    // The audio permissions are granted before the screen opens, so the fragment goes straight to
    // connecting rather than asking for them.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    Host.setMetaData("sr_pago_api_url", "http://127.0.0.1:9");
    // With autoconfig needed, the plain attempts fail and the button keeps offering Retry.
    CardReaderController.setAudioNeedsAutoconfig(true);
    ActivityController<RegisterVinculationActivity> screen = Robolectric.buildActivity(RegisterVinculationActivity.class).setup();
    RegisterVinculationActivity activity = screen.get();
    // Clears any pairing left from earlier runs so that isReaderPaired later reflects only this
    // test; it needs the activity as a Context.
    SrPagoTP.getInstance().clearReaderVinculation(activity);
    SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
    // commitNow attaches the fragment at once, so its views can be found right after.
    activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RegisterAudioDeviceFragment()).commitNow();
    shadowOf(getMainLooper()).idle();

    Button button = activity.findViewById(R.id.btn_continue);
    // Before each of the two retries the button reads Retry; after the second one fails it offers
    // autoconfig.
    for (int retry = 0; retry < 2; retry++) {
      assertEquals(activity.getString(R.string.retry), button.getText().toString());
      button.performClick();
      shadowOf(getMainLooper()).idle();
    }
    assertEquals(activity.getString(R.string.use_autoconfig), button.getText().toString());

    button.performClick();
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    // Autoconfig runs on main-looper time: the progress is at 50 after 1000 ms, and after another
    // 1000 ms the dialog has closed.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(50, progress.getProgress());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertFalse(progress.isShowing());
    assertEquals(activity.getString(R.string.accept), button.getText().toString());
    assertTrue(SrPagoTP.getInstance().isReaderPaired(activity));

    // Turned once paired: the screen still shows it paired.
    screen.recreate();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    // After recreate, screen.get() is the new activity; the local activity variable still points
    // to the old one.
    assertEquals(activity.getString(R.string.pairing_success), ((TextView) screen.get().findViewById(R.id.lbl_audio_status)).getText().toString());
  }

  @Test
  public void startsTheReaderWhenTheUserComesBackFromGrantingThePermissions() {
    Host.setMetaData("sr_pago_api_url", "http://127.0.0.1:9");
    // No autoconfig is needed, so the reader pairs on the first start once the permissions exist.
    CardReaderController.setAudioNeedsAutoconfig(false);
    ActivityController<RegisterVinculationActivity> screen = Robolectric.buildActivity(RegisterVinculationActivity.class).setup();
    SrPagoTP.getInstance().clearReaderVinculation(screen.get());
    SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.QPOS_AUDIO_READER);
    screen.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RegisterAudioDeviceFragment()).commitNow();
    shadowOf(getMainLooper()).idle();
    // Without the audio permissions, the fragment shows a dialog rather than starting the reader.
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    // The user goes to settings, grants the permissions and comes back.
    screen.pause().stop();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    // No button is pressed after returning, so the pairing must come from the fragment reacting to
    // the resume.
    screen.restart().resume();
    shadowOf(getMainLooper()).idle();
    assertEquals(screen.get().getString(R.string.pairing_success), ((TextView) screen.get().findViewById(R.id.lbl_audio_status)).getText().toString());
    assertTrue(SrPagoTP.getInstance().isReaderPaired(screen.get()));
  }
}
