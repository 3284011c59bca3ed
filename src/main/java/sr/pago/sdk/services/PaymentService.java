/*
 * Builds one GET request per call. It reads a release flag from the app's manifest meta-data to
 * choose the base URL. It then fetches the bearer token asynchronously and sends the request only
 * inside that callback, so every listener call comes after the token arrives. Every callback
 * carries WS_ID as the service identifier.
 */
package sr.pago.sdk.services;

import android.content.Context;
import android.content.pm.PackageManager;

import com.srpago.connectionmanager.Connection;
import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;
import com.srpago.connectionmanager.ConnectionRequest;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.storagemanager.repository.AccountRepository;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;
import sr.pago.sdk.utils.Logger;

/**
 * Payment-token lookups, on Repository's base URL with the signed-in account's bearer token. The
 * parsed PaymentTokenInfoRS is the response's only item, whether the server found the token or
 * refused it; a failed connection gives no response.
 */
public class PaymentService {
  private static final String TAG = PaymentService.class.getSimpleName();
  private static final int WS_ID = 64;
  private static final String DEB_URL_BASE = "https://sandbox-api.payments.example";
  private static final String REL_URL_BASE = "https://api.payments.example";

  public static void getTokenInfo(Context context, String paymentToken, WebServiceListener listener) {
    // The token goes into the path unchanged, so "abc" gives "/v1/payment/token/abc".
    final String endPoint = "/v1/payment/token/" + paymentToken;
    Logger.logDebug(TAG, "WS " + WS_ID + " endpoint: " + endPoint);
    // Stays false when the package lookup fails or the flag is absent, which selects the sandbox
    // base URL.
    boolean release = false;
    try {
      release = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
          .metaData.getBoolean(Definitions.Companion.SR_PAGO_RELEASE(), false);
    } catch (PackageManager.NameNotFoundException e) {
      Logger.logError(e);
    }
    Connection connection = new Connection(context, release ? REL_URL_BASE : DEB_URL_BASE);

    AccountRepository.Companion.getBearerToken(context, authToken -> {
      HashMap<String, String> headers = new HashMap<>();
      // The header value is the shared HEADER_CONTENT format, filled with the bearer scheme and
      // then the token.
      headers.put(Definitions.Companion.AUTH_TOKEN(), String.format(Definitions.Companion.HEADER_CONTENT(), Definitions.Companion.BEARER(), authToken));
      ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.GET);
      request.setHeaders(headers);
      // A connection failure calls onError with a null response and a count of 0, which tells it
      // apart from a server refusal, reported with the parsed body and 1.
      connection.makeConnection(request, PaymentTokenInfoRS.class, new ConnectionListener() {
        @Override
        public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
          SPResponse spResponse = new SPResponse();
          // The parsed body is wrapped in both outcomes, so an onError handler can still read the
          // server's reply.
          spResponse.setItems(Collections.<Object>singletonList(response));
          // The body's own isSuccess flag chooses the callback; both branches report one item.
          if (((PaymentTokenInfoRS) response).isSuccess()) {
            listener.onSuccess(WS_ID, spResponse, 1);
          } else {
            listener.onError(WS_ID, spResponse, 1);
          }
        }
      }, error -> listener.onError(WS_ID, null, 0));
    });
  }
}
