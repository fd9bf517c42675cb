/*
 * Base fragment that runs web requests through a WebCommPresenter and gives subclasses one
 * progress dialog and one alert dialog. startPresenter builds a fresh presenter with this fragment
 * as its callbacks and executes it with the payload. showRetry does the same with a null payload.
 * Both dialogs are created lazily and set back to null when dismissed, so at most one of each is
 * held at a time. The default click handler closes the alert, so the error dialog's OK button just
 * dismisses it.
 */
package com.zenrivio.verizon.web.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.ixsarix.activities.WaitDialog;
import com.quavevex.suite.R;

public abstract class VZWWebCommFragment extends BaseFragment
        implements DialogInterface.OnClickListener, WebCommCallbacks {
    private static final String logTag = VZWWebCommFragment.class.getSimpleName();

    private WebCommPresenter presenter;
    private AlertDialogCompat alertDialog;

    protected void showRetry() {
        startPresenter(null);
    }

    /**
     * Each call replaces the presenter reference, so isPresenterBusy reports only on the latest
     * presenter. Synchronization keeps creation and execute paired when called from more than one
     * thread.
     */
    protected synchronized void startPresenter(Object payload) {
        presenter = new WebCommPresenter(requireContext(), this);
        presenter.execute(payload);
    }

    protected boolean isPresenterBusy() {
        if (presenter != null) {
            return presenter.isBusy();
        }
        return false;
    }

    //Progress Dialog
    protected WaitDialog progressDialog;

    @Override
    public void showProgressDialog() {
        // The null check stops repeated show calls from stacking dialogs. hideProgressDialog
        // clears the field so the next show builds a new one.
        if (progressDialog == null) {
            Context ctx = getActivity();
            progressDialog = WaitDialog.show(ctx, ctx.getString(R.string.app_name),
                    ctx.getString(R.string.cdc_progress_dialog_message));
        }
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //AlertDialog
    protected void showErrorDialog() {
        showAlertDialog(getString(R.string.app_name),
                getString(R.string.something_went_wrong), this);
    }

    protected void showAlertDialog(String title, String message,
                                   DialogInterface.OnClickListener listener) {
        // The dialog is built only once. While it exists, later calls reuse it and ignore their
        // title, message and listener until dismissAlertDialog clears it.
        if (alertDialog == null) {
            alertDialog = new AlertDialogCompat.AlertDialogBuilder(getActivity())
                    .setMessage(message)
                    .setTitle(title)
                    .setButton(R.string.ok_string, 1, listener)
                    .setCancelable(false)
                    .create();
        }

        // Skips show when the reused dialog is already on screen.
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    protected void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismissAlertDialog();
    }
}
