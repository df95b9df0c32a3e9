/*
 * Keeps the title, message, button text and afterFinish flag in the fragment's arguments, so they
 * survive the fragment being recreated. onCreateDialog builds the AlertDialog from them, and
 * onDismiss reads afterFinish again.
 */
package com.torvemex.dobitv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message dialog with one button. With afterFinish its host activity finishes when the dialog
 * goes away.
 */
public class CommonDialogFragment extends DialogFragment {

    /**
     * title and buttonText may be null. onCreateDialog then uses the app's commonDialogTitle
     * string and the platform's OK text.
     */
    public static CommonDialogFragment newInstance(String title, String content, boolean afterFinish,
            CharSequence buttonText) {
        CommonDialogFragment f = new CommonDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putBoolean("afterFinish", afterFinish);
        args.putCharSequence("buttonText", buttonText);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        CharSequence buttonText = args.getCharSequence("buttonText");
        String title = args.getString("title");

        // The positive button has no listener, so pressing it just dismisses the dialog. That
        // dismissal reaches onDismiss like any other.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title != null ? title : getString(R.string.commonDialogTitle))
                .setMessage(args.getString("content"))
                .setPositiveButton(buttonText != null ? buttonText : getString(android.R.string.ok), null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment has detached, and finish is skipped then.
        if (getArguments().getBoolean("afterFinish") && getActivity() != null) {
            getActivity().finish();
        }
    }
}
