/*
 * Wraps one AlertDialog so each button's listener decides whether it closes. The button setters
 * store the listener in mListeners and give the AlertDialog a null one; show then replaces each
 * button's click handler with one that calls the stored listener, or dismisses when none is
 * stored. Buttons exist only once the AlertDialog is shown, so anything touching them needs show
 * first. The static helpers build plain AlertDialogs whose buttons close them as usual.
 */
package com.cyrilor.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.cyrilor.android.R;
import com.cyrilor.android.widgets.MXRProgressDialog;

/**
 * An AlertDialog whose buttons call their listener and leave closing to it (a null listener closes the dialog), so a
 * form can stay open on bad input; plus the app's one-call alerts, confirmations, lists and progress dialogs.
 */
public class MXRDialog {

    private final AlertDialog mDialog;
    /**
     * Indexed by -1 - which: BUTTON_POSITIVE (-1) is 0, BUTTON_NEGATIVE (-2) is 1, BUTTON_NEUTRAL
     * (-3) is 2.
     */
    private final DialogInterface.OnClickListener[] mListeners = new DialogInterface.OnClickListener[3];

    public MXRDialog(Context context) {
        mDialog = new AlertDialog.Builder(context).create();
    }

    public AlertDialog getDialog() {
        return mDialog;
    }

    public void setTitle(int titleId) {
        mDialog.setTitle(titleId);
    }

    public void setView(View view) {
        mDialog.setView(view);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, textId, listener);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, textId, listener);
    }

    public void setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, textId, listener);
    }

    public void setPositiveButtonText(int textId) {
        // Before show the button does not exist yet, so it is added instead; its listener slot
        // stays as set before, and an empty slot closes the dialog on press.
        Button b = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            b.setText(textId);
        } else {
            mDialog.setButton(DialogInterface.BUTTON_POSITIVE, mDialog.getContext().getString(textId), (DialogInterface.OnClickListener) null);
        }
    }

    public void showNeutralButton() {
        // Call only after show; before it there is no button to change.
        mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
    }

    public void hideNeutralButton() {
        mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    private void setButton(int which, int textId, DialogInterface.OnClickListener listener) {
        mListeners[-1 - which] = listener;
        // This null listener is never reached for presses after show, because show installs its
        // own click handler on the button.
        mDialog.setButton(which, mDialog.getContext().getString(textId), (DialogInterface.OnClickListener) null);
    }

    public void show() {
        // Must come first, since the Button views exist only once the dialog is shown.
        mDialog.show();
        for (int i = 0; i < 3; i++) {
            final int which = -1 - i;
            Button b = mDialog.getButton(which);
            // Buttons never set are skipped.
            if (b != null) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The slot is read at press time, so a setter called after show still
                        // takes effect.
                        DialogInterface.OnClickListener l = mListeners[-1 - which];
                        if (l != null) {
                            // The listener must dismiss the dialog itself; otherwise it stays
                            // open, e.g. to keep a form with bad input.
                            l.onClick(mDialog, which);
                        } else {
                            mDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static MXRProgressDialog createProgressDialog(Context context, String message) {
        MXRProgressDialog dialog = new MXRProgressDialog(context);
        dialog.setMessage(message);
        // Back and outside touches cannot close it; the caller must dismiss the returned dialog.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static MXRProgressDialog createProgressDialog(Context context, int messageId) {
        return createProgressDialog(context, context.getString(messageId));
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // A null listener on a plain AlertDialog button still closes it.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void showAlertDialog(Context context, int titleId, int messageId) {
        showAlertDialog(context, context.getString(titleId), context.getString(messageId));
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveId, int negativeId,
                                         DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveId, onPositive)
                .setNegativeButton(negativeId, null).show();
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveId,
                                         DialogInterface.OnClickListener onPositive) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveId, onPositive).show();
    }

    public static void showConfirmDialog(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                         DialogInterface.OnClickListener onPositive) {
        showConfirmDialog(context, context.getString(titleId), context.getString(messageId), positiveId, negativeId, onPositive);
    }

    public static void showConfirmDialog(Context context, int titleId, int messageId, int positiveId,
                                         DialogInterface.OnClickListener onPositive) {
        showConfirmDialog(context, context.getString(titleId), context.getString(messageId), positiveId, onPositive);
    }

    /** Both buttons call the listener, which tells them apart by `which`. */
    public static void showConfirmDialogActionOnNegative(Context context, int titleId, int messageId, int positiveId,
                                                         int negativeId, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(positiveId, listener)
                .setNegativeButton(negativeId, listener).show();
    }

    public static void showListDialog(Context context, String title, int itemsArrayId, DialogInterface.OnClickListener listener) {
        // The listener gets the tapped item's position in the string array as which.
        new AlertDialog.Builder(context).setTitle(title).setItems(itemsArrayId, listener).show();
    }
}
