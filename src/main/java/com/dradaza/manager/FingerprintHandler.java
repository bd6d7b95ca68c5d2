/*
 * Connects fingerprint authentication to a login screen's controls. startAuth resets the status
 * icon, makes a fresh CancellationSignal and starts listening. Every callback goes through update:
 * success shows the success icon and sends a local "FINGERPRINT_LOGIN" broadcast with Login=Y. A
 * failure toasts the message and shows the error icon for two seconds before restoring it. The
 * context must be an Activity that holds ibFingerPrintStatus, ibFingerPrint and llFingerPrint.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback
{
    private Context
            context;
    private CancellationSignal
            cancellationSignal;

    public FingerprintHandler(Context context)
    {
        this.context = context;
    }

    public void startAuth(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject)
    {
        ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.drawable.fingerprint);

        cancellationSignal = new CancellationSignal();

        try
        {
            // A SecurityException from authenticate is swallowed, leaving the idle icon shown with
            // no listening in progress.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
        catch (SecurityException ignored) {}
    }

    /**
     * Only works after startAuth has created the signal.
     */
    public void cancel()
    {
        cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString)
    {
        super.onAuthenticationError(errMsgId, errString);

        // FINGERPRINT_ERROR_CANCELED follows our own cancel() and so is not shown.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            this.update(false, errString.toString());
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        super.onAuthenticationHelp(helpMsgId, helpString);
        // Help hints such as a partial scan are shown like errors but do not end the
        // authentication.
        this.update(false, helpString.toString());

    }

    @Override
    public void onAuthenticationFailed()
    {
        super.onAuthenticationFailed();
        this.update(false, "Fingerprint not matched");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        super.onAuthenticationSucceeded(result);
        this.update(true, "");
    }

    public void update(final Boolean bStatus, final String sError)
    {
        if (bStatus) {
            ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.drawable.fingerprint_success);

            // Listeners registered with LocalBroadcastManager for "FINGERPRINT_LOGIN" receive this
            // inside the app only.
            Intent intent = new Intent("FINGERPRINT_LOGIN");
            intent.putExtra("Login", "Y");

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } else
        {
            Toast.makeText(context, sError, Toast.LENGTH_SHORT).show();
            ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.drawable.fingerprint_error);

            // After 2000 ms the idle icon comes back, so each error shows for two seconds.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrintStatus)).setImageResource(R.drawable.fingerprint);

                    // The comparison is on the platform's message text (ignoring case). Only when
                    // that lockout text matches is the fingerprint panel hidden and the
                    // ibFingerPrint button shown.
                    if (sError.equalsIgnoreCase("Too many attempts. Try again later."))
                    {
                        ((ImageButton) ((Activity) context).findViewById(R.id.ibFingerPrint)).setVisibility(View.VISIBLE);
                        ((LinearLayout) ((Activity) context).findViewById(R.id.llFingerPrint)).setVisibility(View.GONE);
                    }
                }
            }, 2000);
        }
    }
}
