/*
 * Validates and uploads the drawn signature on a background thread. doInBackground pulls the
 * bitmap through SignatureInterface and rejects one that is too small in pixels or in PNG bytes.
 * It encodes the rest as Base64 and, for payments, uploads it while blocking on a latch until the
 * repository listener answers. A failed upload is handed to WorkManager through a Base64 text file
 * and is still reported as success. onPostExecute then calls back on the main thread with either
 * the Base64 string or the error type recorded along the way.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;
import sr.pago.sdk.utils.BitmapUtils;
import sr.pago.sdk.utils.Logger;

final class SignatureHandler extends AsyncTask<String, Void, Boolean> {
    private final String TAG = getClass().getSimpleName();

    private final SignatureInterface activityInterface;
    /**
     * Stays null while every check passes; the first check that fails sets it, and no later check
     * runs.
     */
    private SignatureInterface.ErrorType errorType;

    private String ext, token;  //POSTPONE
    private String signatureBase64;
    /**
     * Set by the listener before it counts the latch down, and read by doInBackground after await
     * returns.
     */
    private boolean succeed;
    private CountDownLatch latch;

    SignatureHandler(@NonNull SignatureInterface activityInterface) {
        this.activityInterface = activityInterface;
    }


    @Override
    protected Boolean doInBackground(String... strings) {
        // Thresholds for a blank signature: a bitmap under 128 px on either side, or a PNG under
        // 4096 bytes.
        final int MIN_PX_DIMEN = 128;
        final int MIN_BYTE_SIZE = 4096;

        Bitmap signature = null;
        Bundle bundle = activityInterface.getActivityExtras();

        try {
            // A NullPointerException from the pad is recorded as PAD_NULL_EX, which moves the
            // activity into retry mode.
            signature = activityInterface.getSignatureFromPad();
        } catch (NullPointerException ignored) {
            errorType = SignatureInterface.ErrorType.PAD_NULL_EX;

        }

        if (errorType == null) {
            if (signature == null) {
                errorType = SignatureInterface.ErrorType.NO_SIGNATURE;
            } else if (signature.getHeight() < MIN_PX_DIMEN || signature.getWidth() < MIN_PX_DIMEN) {
                errorType = SignatureInterface.ErrorType.NO_SIGNATURE;
            } else {
                // A very small PNG is taken as a blank signature
                if (computeSizeOnDisk(signature) < MIN_BYTE_SIZE) {
                    // computeSizeOnDisk returns -1 when it cannot measure, which is also under
                    // 4096, so that case counts as blank too.
                    errorType = SignatureInterface.ErrorType.NO_SIGNATURE;
                } else {
                    if (bundle != null) {
                        boolean isPayment = bundle.getBoolean("SIGNATURE_FOR_PAYMENT", true);
                        byte[] imageSig = BitmapUtils.toByteArray(signature, Bitmap.CompressFormat.PNG, false);
                        // Base64.DEFAULT wraps its output into lines; SignatureUploader joins the
                        // lines again when it reads a queued copy.
                        signatureBase64 = Base64.encodeToString(imageSig, Base64.DEFAULT);

                        if (!isPayment) {
                            // Outside a payment nothing is uploaded; the Base64 string is simply
                            // handed back to the activity.
                            succeed = true;
                        } else {
                            token = bundle.getString("SIGNATURE_TRANSACTION_TOKEN_KEY");
                            ext = bundle.getString("SIGNATURE_TRANSACTION_EXT_KEY");

                            if ((token == null || ext == null)) {
                                errorType = SignatureInterface.ErrorType.TRANSACTION_INFO_MISSING;
                                succeed = false;
                            } else {
                                // A count of one makes await block this background thread until a
                                // repository callback calls countDown.
                                latch = new CountDownLatch(1);
                                sendSignature(activityInterface.getContext(), signatureBase64, token, ext);
                                try {
                                    latch.await();
                                } catch (InterruptedException ignored) {
                                    succeed = true;
                                }
                            }
                        }
                    } else {
                        errorType = SignatureInterface.ErrorType.TRANSACTION_INFO_MISSING;
                    }
                }
            }
        }
        return succeed;
    }

    @Override
    protected void onPostExecute(Boolean taskSucceeded) {
        // Runs on the main thread, so the callbacks can touch the activity's dialogs and views.
        if (taskSucceeded) {
            activityInterface.onSignatureProcessSuccess(signatureBase64);
        } else {
            activityInterface.onSignatureProcessError(errorType);
        }
    }

    /**
     * Measures the image as a full PNG by writing it to a private file named Signature.png and
     * reading the file's length. The file is deleted afterwards, and any exception yields -1.
     */
    private long computeSizeOnDisk(@NonNull Bitmap signature) {
        Context context = activityInterface.getContext();
        String filename = "Signature.png";
        FileOutputStream outputStream = null;
        File file = null;
        long size;

        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            signature.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            file = new File(context.getFilesDir(), filename);
            size = file.length();
            outputStream.flush();

        } catch (Exception e) {
            size = -1;
            Logger.logError(e);
        } finally {
            try {
                outputStream.close();
                // Close and delete run in finally so the temporary file is removed even after a
                // failure; errors here are ignored.
                file.delete();
            } catch (IOException | NullPointerException ignored) {
            }
        }

        return size;
    }

    /************************
     *
     *  Handle the upload of the signature.
     *
     ************************/
    private void sendSignature(Context context, @NonNull String signature, @NonNull String token, @NonNull String ext) {
        Repository repository = new Repository(context);
        repository.sendDigitalSignature(repositoryListener, token, ext, signature);
    }

    /**
     * Shares succeed and latch with doInBackground: each callback sets the flag first and only
     * then releases the waiting thread.
     */
    private RepositoryListener repositoryListener = new RepositoryListener() {
        @Override
        public void onSuccess(@Nullable Object response) {
            succeed = true;
            Log.i(TAG, "onSuccess: ");
            latch.countDown();
        }

        @Override
        public void onError(@NonNull String code, String error) {
            // A failed upload is queued for later delivery and still counted as success, so the
            // payment flow continues with the local Base64 copy.
            postponeDelivery(signatureBase64, token, ext);
            succeed = true;
            latch.countDown();
        }

        @Override
        public void onError(CardPaymentError rs) {
        }
    };

    /**
     * Writes the Base64 text to a private file with a random UUID name, so queued uploads never
     * overwrite one another. It returns that name, which the worker resolves against
     * getFilesDir().
     */
    private String saveToFile(@NonNull String signature) {
        String filename = "Signature-" + UUID.randomUUID() + ".txt";
        Context context = activityInterface.getContext();
        FileOutputStream outputStream = null;

        try {
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(signature.getBytes());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }

        return filename;
    }

    private void postponeDelivery(@NonNull String signature, @NonNull String token, @NonNull String ext) {
        String signatureFile = saveToFile(signature);
        // Only the file name goes into Data, under the IMAGE_BASE64 key, because WorkManager
        // limits the size of input data.
        Data data = new Data.Builder()
                .putString("IMAGE_BASE64", signatureFile)
                .putString("SIGNATURE_TRANSACTION_TOKEN_KEY", token)
                .putString("SIGNATURE_TRANSACTION_EXT_KEY", ext)
                .build();

        // The queued job runs only once the device has a network connection.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SignatureUploader.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        WorkManager.getInstance().enqueue(request);
    }
}
