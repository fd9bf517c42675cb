package com.zenrivio.fragment.toolkit;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentEx;

/**
 * Provide a set of dialog management functions.
 */
public class DialogicFragment extends FragmentEx {

    private static final String TAG = "DialogicFragment";
    /**
     * The map is created on first show and is keyed by dialog id. Instances are kept across shows
     * until removeDialog is called.
     */
    private SparseArray<Dialog> mDialogs;

    private static final String SAVED_DIALOG_IDS_KEY = "mfe:savedDialogIds";
    private static final String SAVED_DIALOG_KEY_PREFIX = "mfe:dialog_";
    private static final String SAVED_DIALOGS_TAG = "mfe:savedDialogs";

    /**
     * Show the dialog with the given id, creating it first if needed.
     * 
     * @param id The id of the dialog to be shown.
     * @return true if the dialog is shown; false if it could not be created.
     */
    public final boolean showDialog(int id) {

        // Calls from a non-UI thread are only logged, not blocked.
        if (Logger.isLoggable(TAG, Log.WARN) && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Logger.warning(TAG, "showDialog() is invoked in non-UI thread.", new Exception("Stack trace"));
        }

        if (mDialogs == null) {
            mDialogs = new SparseArray<Dialog>();
        }
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            dialog = onCreateDialog(id);
            if (dialog == null) {
                return false;
            }
            mDialogs.put(id, dialog);
        }
        // onPrepareDialog runs on every show, not just when the dialog is created.
        onPrepareDialog(id, dialog);
        dialog.show();
        return true;
    }

    /**
     * Dismiss the dialog with the given id.
     * 
     * @param id The id of the dialog to be dismissed.
     */
    public final void dismissDialog(int id) {

        if (Logger.isLoggable(TAG, Log.WARN) && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Logger.warning(TAG, "dismissDialog() is invoked in non-UI thread.", new Exception("Stack trace"));
        }

        if (mDialogs == null) {
            return;
        }
        Dialog dialog = mDialogs.get(id);
        if (dialog != null) {
            // The instance is kept, so the next showDialog reuses it without calling
            // onCreateDialog.
            dialog.dismiss();
        }
    }

    /**
     * Dismiss the dialog with the given id and remove from the list.
     * 
     * @param id The id of the dialog to be removed.
     */
    public final void removeDialog(int id) {

        if (Logger.isLoggable(TAG, Log.WARN) && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Logger.warning(TAG, "removeDialog() is invoked in non-UI thread.", new Exception("Stack trace"));
        }

        if (mDialogs == null) {
            return;
        }
        Dialog dialog = mDialogs.get(id);
        if (dialog != null) {
            dialog.dismiss();
            // Removing the entry makes the next showDialog call onCreateDialog again.
            mDialogs.remove(id);
        }
    }

    /**
     * Clients can override this to create the dialog. The returned dialog will
     * be shown through e.g. {@link #showDialog(int)}.
     * 
     * @param id The id of the dialog.
     * @return The dialog. If you return null, the dialog will not be created.
     */
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    /**
     * Provides an opportunity to prepare a managed dialog before it is being
     * shown.
     * 
     * Do at least call through to the superclass.
     * 
     * @param id The id of the dialog.
     * @param dialog The dialog.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Overrides must call through, or restored and reused dialogs have no owner activity.
        dialog.setOwnerActivity(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveManagedDialogs(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restore waits until here because onPrepareDialog needs getActivity().
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            restoreManagedDialogs(savedInstanceState);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDialogs != null) {
            int dialogCount = mDialogs.size();
            for (int i = 0; i < dialogCount; ++i) {
                Dialog dialog = mDialogs.valueAt(i);
                // Only dialogs that are showing are dismissed, so their windows do not outlive the
                // fragment. Entries stay in the map.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }
    
    /**
     * Each dialog's state goes under its own key; for example, id 5 becomes "mfe:dialog_5". The id
     * array lets restore find these keys. Nothing is written when there are no dialogs.
     */
    private void saveManagedDialogs(Bundle outState) {
        if (mDialogs == null) {
            return;
        }

        final int numDialogs = mDialogs.size();
        if (numDialogs == 0) {
            return;
        }

        Bundle dialogState = new Bundle();

        int[] dialogIds = new int[mDialogs.size()];

        /*
        * Save off the ids of the dialogs.
        */
        for (int i = 0; i < numDialogs; ++i) {
            int dialogId = mDialogs.keyAt(i);
            dialogIds[i] = dialogId;
            Dialog dialog = mDialogs.valueAt(i);
            dialogState.putBundle(savedDialogKeyFor(dialogId), dialog.onSaveInstanceState());
        }

        dialogState.putIntArray(SAVED_DIALOG_IDS_KEY, dialogIds);
        outState.putBundle(SAVED_DIALOGS_TAG, dialogState);
    }

    private void restoreManagedDialogs(Bundle savedInstanceState) {
        final Bundle dialogState = savedInstanceState.getBundle(SAVED_DIALOGS_TAG);
        if (dialogState == null) {
            return;
        }

        final int[] dialogIds = dialogState.getIntArray(SAVED_DIALOG_IDS_KEY);
        final int numDialogs = (dialogIds == null) ? 0 : dialogIds.length;
        // The whole map is replaced. Ids that have no saved bundle, or that onCreateDialog
        // declines to create, are dropped.
        mDialogs = new SparseArray<Dialog>(numDialogs);
        for (int i = 0; i < numDialogs; ++i) {
            Integer dialogId = dialogIds[i];
            Bundle dialogState2 = dialogState.getBundle(savedDialogKeyFor(dialogId));
            if (dialogState2 != null) {
                Dialog dialog = onCreateDialog(dialogId);
                if (dialog == null) {
                    continue; // means not created
                }
                mDialogs.put(dialogId, dialog);
                // The dialog is prepared before its state is restored.
                // Dialog.onRestoreInstanceState shows it again if it was showing when saved.
                onPrepareDialog(dialogId, dialog);
                dialog.onRestoreInstanceState(dialogState2);
            }
        }
    }

    private static String savedDialogKeyFor(int id) {
        return SAVED_DIALOG_KEY_PREFIX + id;
    }
}
