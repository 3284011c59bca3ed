/*
 * Full-screen signature capture screen. It reads the title, currency, watermark, theme and amounts
 * from the launching intent and lets the user draw on a pad. On confirm it hands the pad to a
 * SignatureHandler background task through the SignatureInterface implemented at the end of the
 * class. The handler answers through that same interface: in a payment flow the Base64 result goes
 * to BaseReader's static listener, otherwise it is returned as the activity result. Two dialogs, a
 * prompt and a progress spinner, stay non-focusable until shown, and on show they copy the
 * activity's system UI flags so the bars stay hidden.
 */
package sr.pago.sdk.signature;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.srpago.sdkentities.utils.AmountParser;

import sr.pago.sdk.R;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.utils.Logger;

public final class SignatureActivity extends AppCompatActivity {
    private SignaturePad pad;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Read from SIGNATURE_FOR_PAYMENT, default true; it decides whether back is blocked, whether
     * amounts are shown and where the finished signature is delivered.
     */
    private boolean isPaymentProcess;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        /*  Set System UI Visibility Flags methods  */
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        // Hiding runs before super.onCreate and again whenever the bars reappear, through the
        // listener registered just above.
        hideSystemBars();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String currency = "";
        String titleText = "";
        Bitmap watermarkImage = null;

        if ("app".contains("wpos")) {
            adjustDensity();
        }

        /*  Extracting data from intent */
        if (bundle != null) {
            Resources resources = getResources();
            watermarkImage = bundle.getParcelable("SIGNATURE_WATERMARK_IMAGE_KEY");
            // The title falls back to the digital_signature string resource when the key is
            // absent; it is also reused as the alert title.
            titleText = bundle.getString("SIGNATURE_TITLE_TEXT_KEY", resources.getString(R.string.digital_signature));
            currency = bundle.getString("SIGNATURE_CURRENCY_KEY", "MXN");
            // A missing key gives 0, which keeps the manifest theme; setTheme must run before
            // super.onCreate and setContentView so the layout is inflated with the chosen theme.
            int themeResource = bundle.getInt("SIGNATURE_THEME_KEY");
            if (themeResource > 0) {
                setTheme(themeResource);
            }
        }

        isPaymentProcess = intent.getBooleanExtra("SIGNATURE_FOR_PAYMENT", true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        pad = findViewById(R.id.signature_pad);
        Button btnOk = findViewById(R.id.signature_btnOk);
        Button btnClr = findViewById(R.id.signature_btnClr);
        TextView tvLabel = findViewById(R.id.signature_lblTitle);
        TextView tvCharge = findViewById(R.id.signature_tvCharge);
        FrameLayout frameLayout = findViewById(R.id.signature_imageContainer);

        tvLabel.setText(titleText);
        btnClr.setOnClickListener(actionListener);
        btnOk.setOnClickListener(actionListener);

        // The bitmap passed here is null when the intent has no extras or no watermark entry.
        SignatureWatermark background = new SignatureWatermark(this, watermarkImage);
        frameLayout.addView(background);

        if (isPaymentProcess) {
            TextView lblAmount = findViewById(R.id.signature_lblAmount);
            String amount = intent.getStringExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY");
            String tip = intent.getStringExtra("SIGNATURE_TRANSACTION_TIP_KEY");
            // The currency code, MXN when the key is absent, is appended after a space to the
            // formatted amount.
            String formattedAmount = AmountParser.Companion.formatToCurrency(amount);
            // The tip row is revealed only for a non-empty tip string; a null or empty tip leaves
            // the group as laid out.
            if (tip != null && !tip.isEmpty()) {
                TextView tvTip = findViewById(R.id.signature_lblTip);
                Group groupTip = findViewById(R.id.signature_groupTip);
                groupTip.setVisibility(View.VISIBLE);
                String formattedTip = AmountParser.Companion.formatToCurrency(tip);
                tvTip.setText(formattedTip);
            }
            lblAmount.setText(formattedAmount + " " + currency);
        } else {
            // Outside a payment there is no charge to show, so the whole charge block is removed
            // from the layout.
            tvCharge.setVisibility(View.GONE);
        }

        // One alert is reused for every prompt; onSignatureProcessError replaces its message
        // before each show.
        alertDialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage("Firme por favor")
                .setTitle(titleText)
                .create();
        alertDialog.setOnDismissListener(onAlertDismissListener);
        alertDialog.setOnShowListener(onAlertShowListener);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Procesando firma...");
        // The spinner cannot be dismissed by the user, so the screen waits for the handler's
        // success or error callback.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnShowListener(onProgressShowListener);
        progressDialog.setOnDismissListener(onProgressDismissListener);

        // Running both dismiss listeners by hand marks both dialog windows FLAG_NOT_FOCUSABLE
        // before either is first shown. The null argument is ignored by these listeners.
        onProgressDismissListener.onDismiss(null);
        onAlertDismissListener.onDismiss(null);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void adjustDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Configuration config = getResources().getConfiguration();
        // Forces a 200 dpi density on this activity's resources.
        config.densityDpi = DisplayMetrics.DENSITY_200;
        getResources().updateConfiguration(config, metrics);
    }


    @Override
    public void onBackPressed() {
        // During a payment, back does nothing, so the screen can only be left through the
        // signature callbacks.
        if (!isPaymentProcess)
            super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed so their windows do not outlive the activity.
        progressDialog.dismiss();
        alertDialog.dismiss();
        super.onDestroy();
    }

    private View.OnClickListener actionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.signature_btnClr) {
                pad.clear();
            } else if (id == R.id.signature_btnOk) {
                // An empty pad only shows the prompt. Otherwise the spinner is shown and a new
                // task is started, because an AsyncTask instance can execute only once.
                if (pad.isEmpty()) {
                    alertDialog.show();
                } else {
                    progressDialog.show();
                    new SignatureHandler(handlerInterface).execute();
                }
            }
        }
    };

    private final View.OnSystemUiVisibilityChangeListener uiVisibilityListener
            = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // A zero FULLSCREEN bit means the user brought the bars back; they are hidden again
            // 1000 ms later on the UI thread's looper.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSystemBars();
                    }
                }, 1000);
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void hideSystemBars() {
        // Before KitKat only the status bar is hidden; immersive mode and navigation hiding are
        // added from KitKat on.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Hide the nav bar and status bar
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private DialogInterface.OnShowListener onProgressShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            setWindowOnShowFlags(SignatureActivity.this, progressDialog.getWindow());
        }
    };

    private DialogInterface.OnDismissListener onProgressDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            setWindowOnDismissFlags(progressDialog.getWindow());
        }
    };

    private DialogInterface.OnShowListener onAlertShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            setWindowOnShowFlags(SignatureActivity.this, alertDialog.getWindow());
        }
    };

    private DialogInterface.OnDismissListener onAlertDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            setWindowOnDismissFlags(alertDialog.getWindow());
        }
    };

    /**
     * Copies the activity's current system UI visibility into the dialog window, then makes it
     * focusable so it can take input; a null window is skipped.
     */
    private void setWindowOnShowFlags(@NonNull Activity activity, @Nullable Window window) {
        if (window != null) {
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

            //SHOW THE WINDOW
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Makes a dialog window non-focusable again after it closes, ready for the next show.
     */
    private void setWindowOnDismissFlags(@Nullable Window window) {
        if (window != null)
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private SignatureInterface handlerInterface = new SignatureInterface() {
        // False until the pad throws once (PAD_NULL_EX); after that, a different bitmap call is
        // used and any later error ends the flow.
        private boolean attempt = false;

        @Override
        public Context getContext() {
            return SignatureActivity.this;
        }

        @Override
        public Bundle getActivityExtras() {
            return getIntent().getExtras();
        }

        @Override
        public Bitmap getSignatureFromPad() throws NullPointerException {
            // The first attempt asks the pad for a transparent bitmap with blank borders trimmed;
            // the retry uses the plain bitmap.
            return attempt ?
                    pad.getSignatureBitmap() :
                    pad.getTransparentSignatureBitmap(true);
        }

        @Override
        public void onSignatureProcessError(ErrorType type) {
            // The spinner is closed first so the prompt is not shown behind it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!attempt) {
                try {
                    // The pad is cleared on every first-attempt error, so the user signs again
                    // from scratch.
                    pad.clear();
                    if (type == ErrorType.NO_SIGNATURE) {
                        alertDialog.setMessage("Firme por favor");
                        alertDialog.show();
                    } else if (type == ErrorType.PAD_NULL_EX) {
                        // Switching to retry mode makes the next getSignatureFromPad call use the
                        // plain bitmap.
                        attempt = true;
                        alertDialog.setMessage("Firme de nuevo por favor");
                        alertDialog.show();
                    } else {
                        alertDialog.setMessage("Ocurrió un error al subir la firma");
                        alertDialog.show();
                        Logger.logWarning("Signature Error",
                                "Missing parameters such as the token or another");
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            } else {
                // In retry mode any error completes with a null signature, so the flow ends
                // instead of prompting again.
                Logger.logWarning("Signature Error", "There was an error within the signature pad");
                onSignatureProcessSuccess(null);
            }
        }

        @Override
        public void onSignatureProcessSuccess(@Nullable String base64) {
            progressDialog.dismiss();
            // Payments finish the screen and pass the Base64, possibly null, to the reader's
            // static listener. Other callers get it under IMAGE_BASE64 with RESULT_OK.
            if (isPaymentProcess) {
                finish();
                BaseReader.onSignatureCompleteListener.onSignatureProcessComplete(base64);
            } else {
                Intent intent = new Intent();
                intent.putExtra("IMAGE_BASE64", base64);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };
}
