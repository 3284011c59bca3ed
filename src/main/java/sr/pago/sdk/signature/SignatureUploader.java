/*
 * WorkManager job that completes a signature upload queued by SignatureHandler. It reads the file
 * named in its input data from the app's files directory and joins its lines back into one Base64
 * string. It sends that string through Repository and blocks on a latch until the listener sets
 * the result. Connection errors, interrupts and read failures ask WorkManager to retry; other
 * server errors and missing input end in failure.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;
import sr.pago.sdk.utils.Logger;

public final class SignatureUploader extends Worker {
    private final String TAG = getClass().getSimpleName();

    /**
     * Written by the listener before it releases the latch, or directly by doWork on the error
     * paths, and returned from doWork.
     */
    private Result result;

    public SignatureUploader(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private CountDownLatch latch;

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        // Despite its key, this entry holds the name of the text file, not the Base64 data itself.
        String filename = data.getString("IMAGE_BASE64");
        String token = data.getString("SIGNATURE_TRANSACTION_TOKEN_KEY");
        String ext = data.getString("SIGNATURE_TRANSACTION_EXT_KEY");
        File signatureFile = null;
        FileReader reader = null;
        BufferedReader bufferedReader = null;
        Repository repository = new Repository(getApplicationContext());

        // Any missing entry ends in failure without a retry, since rerunning the job could not
        // supply it.
        if (filename != null && ext != null && token != null) {
            try {
                signatureFile = new File(getApplicationContext().getFilesDir(), filename);
                reader = new FileReader(signatureFile);
                bufferedReader = new BufferedReader(reader);
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line terminators, so the wrapped Base64.DEFAULT lines are
                // concatenated back into one unbroken string.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }

                String signature = builder.toString();

                // A fresh latch is created before the request so the listener's countDown releases
                // this run's wait.
                latch = new CountDownLatch(1);
                repository.sendDigitalSignature(repositoryListener, token, ext, signature);
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupted wait asks WorkManager to run the job again later.
                    result = Result.retry();
                    Log.i(TAG, getLogMessage(e.getMessage(), result));
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // A read failure, such as a missing file, also asks for a retry.
                result = Result.retry();
                Log.e(TAG, "doWork: " + e.getMessage());
            } finally {
                try {
                    reader.close();
                    bufferedReader.close();
                    // Keep the file when the upload is going to be retried
                    if (signatureFile != null && !Result.retry().equals(result))
                        signatureFile.delete();
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = Result.failure();
            Log.i(TAG, getLogMessage( "Parameters are null", result));
        }

        return result;
    }

    private RepositoryListener repositoryListener = new RepositoryListener() {
        @Override
        public void onSuccess(@Nullable Object response) {
            Logger.logInfo(TAG, "Signature sent successfully");
            result = Result.success();
            latch.countDown();
        }

        @Override
        public void onError(@NonNull String code, String error) {
            // Only CONNECTION_ERROR, matched ignoring case, is retried; every other code is
            // treated as a final failure.
            if (code.equalsIgnoreCase("CONNECTION_ERROR")) {
                result = Result.retry();
            } else {
                Logger.logWarning(TAG, "Failed to upload the signature due to this error: "+code);
                result = Result.failure();
            }

            Logger.logWarning(TAG, "onError: " + error);
            latch.countDown();
        }

        @Override
        public void onError(CardPaymentError rs) {
        }
    };

    /**
     * Builds a multi-line log entry from the worker's tags, its work id, the message and the
     * chosen result.
     */
    private String getLogMessage(String message, Result result) {
        return "TAG: " + getTags().toString() + "\n "
                + "UUID: " + getId() + "\n "
                + "LOG: " + message + "\n "
                + "Result: " + result.toString();
    }
}
