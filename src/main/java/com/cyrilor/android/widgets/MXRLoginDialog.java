/*
 * Shows a sliding login panel with several sign-in providers. Clicking one starts login through
 * the session manager and opens a progress dialog. The panel listens on the event bus for a
 * successful login, an authentication failure or a login API error, and each of these closes that
 * dialog. It registers with the bus in its constructor and unregisters when detached, and a
 * repeating 20-second timer also closes the progress dialog if it is still showing.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.auth.providers.MXRProviderType;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.AuthenticationFailedEvent;
import com.cyrilor.android.events.UserLoggedInEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRDialog;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

public class MXRLoginDialog extends LinearLayout implements View.OnClickListener {

    private MXRActivity activity;
    private MXRProgressDialog progressDialog;

    private LayoutInflater mInflater;

    private boolean showing;
    
    private Timer mProgressTimer;

    public MXRLoginDialog(Context context) {
        this(context, null);
    }

    public MXRLoginDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an MXRActivity; any other context makes this cast throw.
        this.activity = (MXRActivity) context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = mInflater.inflate(R.layout.dialog_login, this);
        if(content != null){
            content.findViewById(R.id.cancel).setOnClickListener(this);
            content.findViewById(R.id.fbook).setOnClickListener(this);
            content.findViewById(R.id.gplus).setOnClickListener(this);
            content.findViewById(R.id.twitter).setOnClickListener(this);
            content.findViewById(R.id.email).setOnClickListener(this);
            
            // The Google+ button is hidden on Froyo and older, or when Google Play services are
            // missing.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO || GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SERVICE_MISSING){
                content.findViewById(R.id.gplus).setVisibility(View.GONE);
            }
            
            if (!MXRAppConfig.getInstance().hasEmailSupport()) {
                content.findViewById(R.id.email).setVisibility(View.GONE);
            }
        }

        // This registration is paired with the unregister in onDetachedFromWindow.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
    }

    private void dismissProgressDialog() {
        // Cancelling stops the repeating timer check started by doLogin.
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Subscribe
    public void onLogin(UserLoggedInEvent event) {
        // The success toast appears only if the progress dialog is still up, that is, if login
        // completed before it was closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            Toast.makeText(activity, R.string.login_success, Toast.LENGTH_SHORT).show();
        }
        dismissProgressDialog();
        dismiss();
    }

    @Subscribe
    public void onAuthFailureError(AuthenticationFailedEvent event) {
        // The message defaults to "Unknown error", and no toast is shown for a cancelled login.
        // The progress dialog is closed in every case.
        if (event != null) {
            String errorMsg = "Unknown error";
            
            if (event.errorMessage != null) {
                errorMsg = event.errorMessage;
            }
            if (!event.cancelled) {
                Toast.makeText(activity, "Login failed: " + errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        dismissProgressDialog();
    }

    @Subscribe
    public void onApiError(APIErrorEvent event) {
        // Only errors from the "login" endpoint close the progress dialog.
        if (event.endpoint.equals("login")) {
            dismissProgressDialog();
        }
    }

    private void doLogin(MXRProviderType provider) {
        // Each call replaces both the progress dialog and the timer fields.
        progressDialog = MXRDialog.createProgressDialog(getContext(), "Logging in...");
        MXRLoginSessionManager.getInstance(activity).login(provider);

        final TimerTask progressCheckTask = new TimerTask() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    dismissProgressDialog();
                }
            }
        };

        mProgressTimer = new Timer();
        // The first check runs after 20 seconds and then repeats every 20 seconds until
        // dismissProgressDialog cancels the timer.
        mProgressTimer.scheduleAtFixedRate(progressCheckTask, 20000, 20000);
    }

    public void dismiss() {
        activity.slideDown(this);
        // The flag records the last show or dismiss call, not the state of the slide animation.
        showing = false;
    }

    public void show() {
        activity.slideUp(this);
        showing = true;
    }

    public boolean isShowing() {
        return showing;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.gplus:
            doLogin(MXRProviderType.GPLUS);
            break;
        case R.id.fbook:
            doLogin(MXRProviderType.FACEBOOK);
            break;
        case R.id.email:
            doLogin(MXRProviderType.EMAIL);
            break;
        case R.id.twitter:
            doLogin(MXRProviderType.TWITTER);
            // For Twitter, the progress dialog is closed right after the login starts.
            dismissProgressDialog();
            break;
        case R.id.cancel:
            // The session manager's logging-in flag is cleared before the panel closes.
            MXRLoginSessionManager.getInstance(activity).setLoggingIn(false);
            // falls through to dismiss the dialog
        default:
            dismiss();
            break;
        }
    }
    
    public void showEmailLogin(){
        doLogin(MXRProviderType.EMAIL);
    }
}
