/*
 * WorkManager worker that posts one enqueued report map to the insights collector through
 * Retrofit. doWork builds the HTTP client and service, sends the input Data as the request body,
 * then blocks on a latch until a listener callback records a Result and counts down. A success
 * maps to success and an error response to failure. No internet, a server error, a timeout or an
 * interruption maps to retry.
 */
package sr.pago.sdk.insights;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import sr.pago.sdk.models.Executor;
import sr.pago.sdk.models.interfaces.AppServices;
import sr.pago.sdk.models.interfaces.NetworkErrorListener;
import sr.pago.sdk.models.interfaces.NetworkSuccessListener;
import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;
import sr.pago.sdk.models.responses.NewRelicReportRS;
import sr.pago.sdk.utils.Logger;

public final class NewRelicReporter extends Worker {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Written by whichever callback fires, then returned by doWork once the latch opens.
     */
    private Result result;
    /**
     * Created in doWork before the call starts. The listeners count it down, so it must be
     * assigned before handleCall runs.
     */
    private CountDownLatch latch;

    public NewRelicReporter(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final String apiKey = "YOUR_NEW_RELIC_INSERT_KEY";
        // Uses 60-second connect, read and write timeouts; the network interceptor lets Stetho
        // inspect the traffic.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addNetworkInterceptor(new StethoInterceptor()).build();

        String url = "https://insights-collector.newrelic.com";
        Bundle metaData = NewRelicReport.getAppMetaData(getApplicationContext());
        // Manifest metadata can replace the default base URL; with no metadata or no such key, the
        // default stays.
        if (metaData != null) url = metaData.getString("sr_pago_insights_url", url);
        AppServices services = new Retrofit.Builder().baseUrl(url).client(client).addConverterFactory(GsonConverterFactory.create()).build().create(AppServices.class);
        final Map<String, Object> jsonReport = getInputData().getKeyValueMap();
        Call<NewRelicReportRS> call = services.sendReport(apiKey, jsonReport);
        // An empty input map fails at once without sending, so WorkManager does not retry it.
        if (jsonReport.isEmpty()) {
            result = Result.failure();
        } else {
            latch = new CountDownLatch(1);
            new Executor<NewRelicReportRS>().handleCall(call, successListener, errorListener);
            try {
                // Blocking is acceptable because Worker.doWork runs off the main thread. The wait
                // ends when a listener counts down.
                latch.await();
            } catch (InterruptedException ex) {
                result = Result.retry();
                Logger.logDebug(TAG, getLogMessage(ex.getMessage(), result));
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * A rejection reported through onError fails the work for good, unlike the transport problems
     * in errorListener, which retry.
     */
    private NetworkSuccessListener<NewRelicReportRS> successListener = new NetworkSuccessListener<NewRelicReportRS>() {
        @Override
        public void onSuccess(NewRelicReportRS newRelicReportRS) {
            result = Result.success();
            Logger.logDebug(TAG, getLogMessage("Metrics sent", result));
            latch.countDown();
        }

        @Override
        public void onError(BaseResponse<ErrorRS> errorResponse) {
            result = Result.failure();
            Logger.logDebug(TAG, getLogMessage(errorResponse.getResult().getMessage(), result));
            latch.countDown();
        }
    };

    /**
     * Includes the work request id, so each log line can be matched to the UUID that
     * sendRestReport returned.
     */
    private String getLogMessage(String log, Result result) {
        return "LOG = [" + log + "]" +
                ", UUID = [" + getId() + "]" +
                ", Result = [" + result + "]";
    }


    /**
     * Every transport-level problem asks WorkManager to retry the work later under the same
     * network constraint.
     */
    private NetworkErrorListener errorListener = new NetworkErrorListener() {
        @Override
        public void onNoInternet() {
            result = Result.retry();
            Logger.logDebug(TAG, getLogMessage("onNoInternet", result));
            latch.countDown();
        }


        @Override
        public void onServerError() {
            result = Result.retry();
            Logger.logDebug(TAG, getLogMessage("onServerError", result));
            latch.countDown();
        }

        @Override
        public void onTimeout() {
            result = Result.retry();
            Logger.logDebug(TAG, getLogMessage("onTimeout", result));
            latch.countDown();
        }
    };

}
