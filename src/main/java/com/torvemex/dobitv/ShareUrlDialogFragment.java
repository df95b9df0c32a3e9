package com.torvemex.dobitv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torvemex.dobitv.util.ShareUrl;

/**
 * Non-cancelable spinner shown while ShareUrl.share works. It stays until mOnFinish is run, or
 * until the activity is re-created.
 */
public class ShareUrlDialogFragment extends DialogFragment {

    /**
     * Values go into the arguments Bundle so they survive when the system recreates the fragment.
     */
    public static ShareUrlDialogFragment newInstance(String dest, String longUrl, String title) {
        ShareUrlDialogFragment f = new ShareUrlDialogFragment();

        Bundle args = new Bundle();
        args.putString("dest", dest);
        args.putString("longUrl", longUrl);
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    private class FinishRunnable implements Runnable {
        @Override
        public void run() {
            // After a re-creation this fragment is no longer added, and the restored one has closed.
            if (isAdded()) {
                dismiss();
            }
        }
    }

    private String mDest;
    private String mLongUrl;
    private String mTitle;
    /**
     * Handed to ShareUrl; running it dismisses this dialog.
     */
    private FinishRunnable mOnFinish;

    public ShareUrlDialogFragment() {
        mOnFinish = new FinishRunnable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDest = getArguments().getString("dest");
        mLongUrl = getArguments().getString("longUrl");
        mTitle = getArguments().getString("title");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back and outside taps do not close it; only mOnFinish ends it.
        dialog.setCancelable(false);
        dialog.setMessage("Make a URL shorter...");

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here, once the fragment is attached, so getActivity() returns the host activity.
        // Restored after a re-creation, it closes: the share under way goes on without it.
        if (savedInstanceState == null) {
            ShareUrl.share(getActivity(), mDest, mLongUrl, mTitle, mOnFinish);
        } else {
            dismiss();
        }
    }
}
