/*
 * Runs a Retrofit call asynchronously and routes the outcome. A 2xx response goes to the success
 * listener, and a non-2xx response with a parseable error body goes to that same listener's
 * onError. Transport failures and unreadable error bodies go to the error listener's no-internet,
 * timeout or server-error callbacks. The instance holds no state, so one can serve many calls.
 */
package sr.pago.sdk.models;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;

public final class Executor<T> {


    /**
     * Returns at once; enqueue runs the request off the calling thread and invokes one callback
     * method later.
     */
    public void handleCall(@NonNull final Call<T> call,
                           @NonNull final NetworkSuccessListener<T> listener,
                           @NonNull final NetworkErrorListener errorListener) {


        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {

                if (!response.isSuccessful()) {
                    // Unsuccessful responses carry an error payload in the body
                    try {
                        Gson gson = new Gson();
                        // bytes() consumes the error body, so it can be read only once; any
                        // exception from reading lands in the catch below.
                        String response_string = new String(response.errorBody().bytes());
                        // The anonymous TypeToken subclass keeps the generic argument, so Gson
                        // builds an ErrorRS inside the BaseResponse.
                        Type errorType = new TypeToken<BaseResponse<ErrorRS>>() {
                        }.getType();
                        BaseResponse<ErrorRS> errorResponse = gson.fromJson(response_string, errorType);
                        // An HTTP error status goes to the success listener's onError, not to
                        // errorListener; an empty body (Gson returns null) is a server error.
                        if (errorResponse == null) throw new JsonParseException("Empty error body");
                        listener.onError(errorResponse);

                    } catch (Exception e) {
                        // A missing or unreadable error body is reported as a server error.
                        System.out.println(e);
                        // An exception thrown by listener.onError is also caught here, and in that
                        // case the error listener is called as well.
                        errorListener.onServerError();
                    }
                } else {
                    // A 2xx body can be null, for example when the response is empty, and it is
                    // passed on as it is.
                    listener.onSuccess(response.body());
                }

            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                System.out.println(t);
                // UnknownHostException arises when the host name cannot be resolved, so it is read
                // as no connectivity; any other failure that is not a timeout counts as a server
                // error.
                if (t instanceof UnknownHostException) {
                    errorListener.onNoInternet();
                } else {
                    if (t instanceof SocketTimeoutException) {
                        errorListener.onTimeout();
                    } else {
                        errorListener.onServerError();
                    }
                }

            }
        });
    }

}
