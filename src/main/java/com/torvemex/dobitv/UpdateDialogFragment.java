/*
 * Tells the user an update is available and then finishes the hosting activity, whichever way the
 * dialog ends. Choosing update now opens the store page for com.torvemex.dobitv before finishing,
 * while declining or dismissing reaches onDismiss, which also finishes. finishParent is guarded by
 * mAfterProcess, so the click and the dismissal that follows act only once.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

public class UpdateDialogFragment extends DialogFragment implements
        android.content.DialogInterface.OnClickListener {

    /**
     * Set once finishParent has run, and reset each time the dialog is built.
     */
    boolean mAfterProcess = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAfterProcess = false;

        Context ctx;
        // Wraps the activity in a platform dialog theme chosen by API level: Holo light from
        // Honeycomb on, and the older dialog theme below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = new ContextThemeWrapper(this.getActivity(),
                    android.R.style.Theme_Holo_Light_Dialog);
        } else {
            ctx = new ContextThemeWrapper(this.getActivity(),
                    android.R.style.Theme_Dialog);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.dialog_title_update_notice)
                .setMessage(R.string.text_update_notice)
                .setPositiveButton(R.string.button_text_update_now, this)
                .setNegativeButton(android.R.string.no, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.torvemex.dobitv"));
            startActivity(intent);
            finishParent();
            break;
        case Dialog.BUTTON_NEGATIVE:
        default:
            break;
        }

    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        finishParent();
    }

    /**
     * The host must be MainActivity, because getActivity is cast to it before fakeExit is called.
     * The activity is then finished.
     */
    private void finishParent() {
        if (!mAfterProcess) {
            mAfterProcess = true;

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.fakeExit();
            }

            Activity parent = getActivity();
            if (parent != null) {
                parent.finish();
            }

            continueParent();
        }
    }

    private void continueParent() {
    }
}
