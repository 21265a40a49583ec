/*
 * Shows and removes a non-cancelable spinner dialog registered under TAG. showProgress stores the
 * text in a static field and shows a new fragment, and onCreateDialog reads that field. Every
 * dialog built afterwards therefore shows the last text given to showProgress, including one
 * recreated through the public empty constructor. dismissProgress does nothing when no fragment
 * with TAG is present.
 */
package de.dorvaza.quickandeasy;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Zeigt einen modalen ProgressDialog
 */
public class ProgressDialogFragment extends DialogFragment {

    public static String TAG = "ProgressDialogFragment";
    private static String message = "Bitte warten...";

    public ProgressDialogFragment() {
    }

    private ProgressDialogFragment(String message) {
        ProgressDialogFragment.message = message;
    }

    public static void dismissProgress(FragmentManager fm) {
        DialogFragment dialog;
        Fragment progress = fm.findFragmentByTag(TAG);
        if (progress != null) {
            dialog = (DialogFragment)progress;
            dialog.dismiss();
        }
    }

    public static void showProgress(FragmentManager fm, String text) {
        ProgressDialogFragment progressDialogFragment =
                new ProgressDialogFragment(text);
        progressDialogFragment.show(fm, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog progressDialog = new ProgressDialog(
                getActivity(), getTheme());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return progressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the back key and outside taps from closing the dialog, so dismissProgress is
        // needed to remove it.
        setCancelable(false);
    }

}
