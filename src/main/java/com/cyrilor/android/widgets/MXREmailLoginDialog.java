/*
 * Shows an email sign-in dialog that can switch between logging in to an existing account and
 * creating a new one, and that offers a password reset. Login requests go straight to the
 * listener, while account creation and password reset are sent through MXRApiController and their
 * results come back as bus events handled by the @Subscribe methods. The instance registers on the
 * bus when it is built and unregisters when its dialog is dismissed, so events only reach it while
 * the dialog is open. The mode flag decides which checks the positive button runs and which
 * request it sends.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrilor.android.R;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.auth.providers.IMXRSessionProviderListener;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.EmailAccountCreatedEvent;
import com.cyrilor.android.events.PasswordResetRequestCompletedEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.volley.MXRVolleyError;
import com.squareup.otto.Subscribe;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class MXREmailLoginDialog {

    /**
     * Matched against the upper-cased address, which is why the character classes hold only
     * capital letters; the part after the final dot must be two to four letters.
     */
    private static final String EMAIL_REGEX = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";

    /**
     * Allows 6 to 18 characters drawn from letters, digits, underscore, space, dot, single quote,
     * double quote and hyphen; it is checked only when creating an account, not at login.
     */
    private static final String PASSWORD_REGEX = "^[a-zA-Z0-9_ .'\"-]{6,18}$";

    /**
     * Static, so it is shared by every instance; it stops a second reset confirmation from
     * stacking on top of one already showing, and it is cleared only when that confirmation's
     * button is pressed.
     */
    private static boolean isShowingEmailErrDialog = false;

    private IMXRSessionProviderListener mListener;

    private Context mContext;

    private MXRDialog mDialog;

    private EditText mEmailAddressEditText;

    private EditText mPasswordEditText, mPasswordConfirmEditText;
    
    private TextView mLoginSwitchTextView;

    /**
     * False means login mode and true means create-account mode; the switch label flips it, and
     * the positive button and its checks depend on it.
     */
    private boolean mDialogInCreateMode = false;
    
    private MXRProgressDialog mProgressDialog;

    /**
     * Building the instance also builds the dialog and subscribes to the bus, but nothing is shown
     * until show() is called.
     */
    public MXREmailLoginDialog(Context context, IMXRSessionProviderListener listener) {
        mContext = context;
        mListener = listener;

        prepareDialog();

        // Registration is undone by the dismiss listener set in prepareDialog, so an instance that
        // is never dismissed stays subscribed.
        BusProvider.getInstance().register(this);
    }

    private void prepareDialog() {
        mDialog = new MXRDialog(mContext);
        // A back press or outside touch is reported as a cancelled login, the same as the negative
        // button.
        mDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null)
                    mListener.onLoginCancelled();
                mDialog.dismiss();
            }
        });
        mDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every path that closes the dialog comes through here, so this is the single
                // place where bus events stop being delivered.
                BusProvider.getInstance().unregister(MXREmailLoginDialog.this);
            }
        });

        View loginPane = LayoutInflater.from(mContext).inflate(R.layout.dialog_email_login, null);
        mEmailAddressEditText = (EditText) loginPane.findViewById(R.id.login_email);

        // Fill in the most recently used email address for convenience (if one exists)
        String lastEmailAddr = MXRUserSettings.getLastAttemptedEmailLogin();
        if (!TextUtils.isEmpty(lastEmailAddr)) {
            mEmailAddressEditText.setText(lastEmailAddr);
        }
        
        mPasswordEditText = (EditText) loginPane.findViewById(R.id.login_password);
        mPasswordConfirmEditText = (EditText) loginPane.findViewById(R.id.login_confirm_password);
        mLoginSwitchTextView = (TextView) loginPane.findViewById(R.id.login_switch);
        mLoginSwitchTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The branch reads the mode from before the click; the flag is flipped only after
                // the views are updated.
                if (mDialogInCreateMode) {
                    mPasswordConfirmEditText.setVisibility(View.INVISIBLE);
                    mDialog.setTitle(R.string.login_email_dialog_title);
                    mDialog.showNeutralButton();
                    mDialog.setPositiveButtonText(R.string.login);
                    mLoginSwitchTextView.setText(R.string.switch_to_create_account);
                } else {
                    mPasswordConfirmEditText.setVisibility(View.VISIBLE);
                    mDialog.setTitle(R.string.login_email_dialog_create_title);
                    // Forgot-password is hidden while creating an account and shown again in login
                    // mode.
                    mDialog.hideNeutralButton();
                    mDialog.setPositiveButtonText(R.string.create);
                    mLoginSwitchTextView.setText(R.string.switch_to_existing_account);
                }
                    
                mDialogInCreateMode = !mDialogInCreateMode ? true : false;
            }
        });
        mDialog.setTitle(R.string.login_email_dialog_title);
        mDialog.setView(loginPane);
        mDialog.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = mEmailAddressEditText.getText().toString();
                String password = mPasswordEditText.getText().toString();

                // An invalid address is reported before the password is looked at, so only one
                // error shows at a time.
                if (!email.toUpperCase(Locale.US).matches(EMAIL_REGEX)) {
                    MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error,
                            R.string.invalid_email_message);
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(mContext, R.string.no_password, Toast.LENGTH_SHORT).show();
                } else {
                    // Email is valid and a password was supplied
                    MXRUserSettings.setLastAttemptedEmailLogin(email);
                    if (mDialogInCreateMode) {
                        String passwordConfirm = mPasswordConfirmEditText.getText().toString();
                        // In create mode the password rule is checked first and the confirmation
                        // match second; for example "abc" fails the length rule before the two
                        // fields are compared.
                        if (!password.matches(PASSWORD_REGEX)) {
                            MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error,
                                    R.string.invalid_password_message);
                        } else if (!password.equals(passwordConfirm)) {
                            MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error,
                                    R.string.nonmatching_password_message);
                        } else {
                            // Kept in a field so whichever event handler receives the result can
                            // dismiss it.
                            mProgressDialog = MXRDialog.createProgressDialog(mContext, R.string.creating_account);
                            
                            // Send off account creation request; the result arrives as an
                            // EmailAccountCreatedEvent or an APIErrorEvent
                            MXRApiController.getInstance().createEmailAccount(email, password);
                        }
                    } else {
                        // If all else is good, start the session
                        mListener.onSessionStarted(email, password);
                        dialog.dismiss();
                    }
                }
            }
        });

        mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onLoginCancelled();
                dialog.dismiss();
            }
        });

        mDialog.setNeutralButton(R.string.login_email_forgot_password,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty field would fail the pattern anyway, so the isEmpty check just
                        // returns early.
                        String emailAddr = mEmailAddressEditText.getText().toString();
                        if (!TextUtils.isEmpty(emailAddr)
                                && emailAddr.toUpperCase(Locale.US).matches(EMAIL_REGEX)) {
                            MXRUserSettings.setLastAttemptedEmailLogin(emailAddr);
                            mProgressDialog = MXRDialog.createProgressDialog(mContext,
                                    R.string.resetting_password);
                            // The outcome arrives as PasswordResetRequestCompletedEvent or as an
                            // APIErrorEvent for the "reset-password" endpoint.
                            MXRApiController.getInstance().resetPassword(emailAddr);
                        } else {
                            MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error,
                                    R.string.invalid_email_message);
                        }
                    }
                });
    }

    public void show() {
        mDialog.show();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onAccountCreated(EmailAccountCreatedEvent event) {

        if(mProgressDialog != null) mProgressDialog.dismiss();
        // Only the password is stored here; the address was already saved when the create button
        // was pressed.
        MXRUserSettings.setLastAttemptedEmailPassword(event.password);
        mListener.onSessionStarted(event.email, event.password);
        mDialog.dismiss();
    }
    
    @SuppressWarnings("unused")
    @Subscribe
    public void onPasswordResetRequestCompleted(PasswordResetRequestCompletedEvent event) {
        if (mProgressDialog != null) mProgressDialog.dismiss();
        // If a confirmation is already on screen, this event only dismisses the progress dialog.
        if (!isShowingEmailErrDialog) {
            isShowingEmailErrDialog = true;
            MXRDialog.showConfirmDialog(mContext, R.string.password_reset_dialog_title,
                    R.string.password_reset_dialog_message, R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The reset flow ends the login dialog as a cancellation, so the user
                            // has to sign in again with the new password.
                            mDialog.dismiss();
                            mListener.onLoginCancelled();
                            isShowingEmailErrDialog = false;
                        }
                    });
        }
    }
    
    @SuppressWarnings("unused")
    @Subscribe
    public void onApiError(APIErrorEvent event) {
        // The progress dialog is closed for any API error, even one from an endpoint this class
        // does not handle below.
        if(mProgressDialog != null) mProgressDialog.dismiss();
        // The endpoint name tells which of this dialog's two requests failed; errors from other
        // endpoints show no message.
        if (event.endpoint.equals("create-account")) {
            // If something goes wrong creating the account, display a dialog describing the issue
            if (event.error instanceof MXRVolleyError) {
                MXRVolleyError volleyError = (MXRVolleyError) event.error;
                
                // Only an access-denied code gets its own message; any other code, or an error
                // that is not an MXRVolleyError, falls back to the generic creation error.
                if (volleyError.error.error_code == MXRVolleyError.MXR_API_ACCESS_DENIED) {
                    MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error,
                            R.string.error_creating_email_account);
                } else {
                    MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error, 
                            R.string.error_creating_account);
                }
            } else {
                MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_error, 
                        R.string.error_creating_account);
            }
        } else if (event.endpoint.equals("reset-password")) {
            // Display an error to indicate to the user their password was not reset properly
            if (event.error instanceof MXRVolleyError) {
                MXRVolleyError volleyError = (MXRVolleyError) event.error;
                
                // An invalid-parameter reply to a reset is shown as "account doesn't exist";
                // anything else gets the generic reset error.
                if (volleyError.error.error_code == MXRVolleyError.MXR_API_ERROR_INVALID_PARAMETER) {
                    MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_reset_pw_error, 
                            R.string.error_account_doesnt_exist);
                } else {
                    MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_reset_pw_error, 
                            R.string.error_resetting_password);
                }
            } else {
                MXRDialog.showAlertDialog(mContext, R.string.login_email_dialog_reset_pw_error, 
                        R.string.error_resetting_password);
            }
        }
    }
}
