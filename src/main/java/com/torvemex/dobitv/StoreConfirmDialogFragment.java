package com.torvemex.dobitv;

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

public class StoreConfirmDialogFragment extends DialogFragment
        implements android.content.DialogInterface.OnClickListener {

    /**
     * Holds the button constant that "yes" is wired to: the positive slot below Honeycomb and the
     * negative slot from Honeycomb on, mirroring onCreateDialog.
     */
    private static int BUTTON_POSITIVE;
    static {
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
            BUTTON_POSITIVE = AlertDialog.BUTTON_POSITIVE;
        else
            BUTTON_POSITIVE = AlertDialog.BUTTON_NEGATIVE;
    }

    /**
     * The fragment must be created here, because onCreate reads the "uri" argument this stores.
     */
    public static StoreConfirmDialogFragment newInstance(String uri) {
        StoreConfirmDialogFragment f = new StoreConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("uri", uri);
        f.setArguments(args);
        return f;
    }

    private Uri mUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = Uri.parse(getArguments().getString("uri"));

        String authority = mUri.getLastPathSegment();
        mUri = new Uri.Builder().scheme("market")
                .authority(authority)
                .encodedQuery(mUri.getEncodedQuery()).build();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ctx = this.getActivity();
        } else {
            ctx = new ContextThemeWrapper(this.getActivity(),
                    R.style.DobiTheme_Dialog_Alert);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            builder.setMessage(R.string.dialog_text_would_you_go_to_playstore)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, null);
        } else {
            builder.setMessage(R.string.dialog_text_would_you_go_to_playstore)
                    .setNegativeButton(android.R.string.yes, this)
                    .setPositiveButton(android.R.string.no, null);
        }

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Only the yes button has this listener, and comparing against BUTTON_POSITIVE matches
        // whichever slot holds it on this API level.
        if (which == BUTTON_POSITIVE) {
            Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
            startActivity(intent);
        }
    }
}
