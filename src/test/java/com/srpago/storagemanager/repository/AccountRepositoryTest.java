/*
 * Checks that the session stored by Host.signIn is read back by the AccountRepository companion
 * lookups: the bearer token with its expiration, the band-cards flag and the allowed MSI months.
 * Results arrive through callbacks or LiveData, so each one is captured in an AtomicReference or a
 * MutableLiveData before it is asserted.
 */
package com.srpago.storagemanager.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.srpago.sdkentities.MSI;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sr.pago.example.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountRepositoryTest {
  private final Context context = Host.context();

  /**
   * Reads the value the callback set as soon as the call returns, so this helper expects the
   * callback to have run by then; a null result means it was not called or was passed null.
   */
  private Pair<String, String> tokenAndExpiration() {
    AtomicReference<Pair<String, String>> pair = new AtomicReference<>();
    AccountRepository.Companion.getBearerTokenAndExpiration(context, pair::set);
    return pair.get();
  }

  @Test
  public void signedInAccountComesBackAsThePaymentsReadIt() {
    // Before any sign-in the lookup yields null rather than an empty pair.
    assertNull(tokenAndExpiration());

    Host.signIn("tok-4821", "2030-06-30 23:59:59", true, "3,6,12");
    assertEquals(new Pair<>("tok-4821", "2030-06-30 23:59:59"), tokenAndExpiration());

    MutableLiveData<Boolean> bandCards = new MutableLiveData<>();
    AccountRepository.Companion.getAllowedBandCards(context, bandCards);
    // Idling the main looper runs work queued on it, so a value posted to the LiveData arrives
    // before getValue reads it.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(bandCards.getValue());

    AtomicReference<List<MSI>> msi = new AtomicReference<>();
    AccountRepository.Companion.getAllowedMSI(context, msi::set);
    // The comma-separated months given at sign-in, "3,6,12", come back as MSI values in the same
    // order.
    assertEquals(Arrays.asList(MSI.MSI_3, MSI.MSI_6, MSI.MSI_12), msi.get());
  }
}
