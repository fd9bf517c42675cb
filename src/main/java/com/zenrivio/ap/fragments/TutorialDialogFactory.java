/*
 * Builds the tutorial and help dialogs of the app privacy screens for one activity and adjusts
 * their content from a flag bitmask. createTutorialDialog picks a builder method by dialog id. The
 * exposure and ad-library builders keep their inflated root views in fields, and prepareDialog
 * later rewrites or filters those roots by flags, so a dialog must be created before it is
 * prepared, or preparing does nothing. The start tutorial dialog reads and clears the manager's
 * show-tutorial setting, and createTustAlertDialog wraps a caller-supplied listener in a fixed
 * confirmation dialog.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;

/**
 * Tutorial dialog creation factory,
 */
public class TutorialDialogFactory {
    public static final String TAG = "TutorialDialogFactory";
    /**
     * Dialog ids accepted by createTutorialDialog and prepareDialog; an id without a matching
     * branch yields null or no change.
     */
    public static final int DIALOG_ALERT = 1;
    public static final int TUTORIAL_DIALOG_START = 2;
    public static final int DIALOG_EXPOSURE_HELP_TUTORIAL = 3;
    public static final int DIALOG_ADLIB_HELP_TUTORIAL = 4;

    /**
     * Single-bit flags combined with | for prepareDialog, with values 1 through 128; for example,
     * NOT_RATED | SYSTEM | HOW_TO_DO = 2 + 16 + 64 = 82.
     */
    public static final int EXPOSURE_DIALOG_FLAG_HELP_RATED = 1;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED = 2;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_ABOVE = 4;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_WITHIN = 8;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_SYSTEM = 1 << 4;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_TRUSTED_BY_MCAFEE = 1 << 5;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_HOW_TO_DO = 1 << 6;
    public static final int EXPOSURE_DIALOG_FLAG_HELP_DEFAULT = 1 << 7;

    /**
     * Activity used for every inflation, builder and string lookup.
     */
    private Activity mParent;
    /**
     * Root of the exposure help dialog most recently created, whose children
     * prepareExposureHelpDialog replaces; null until that dialog is built.
     */
    private ViewGroup mExpusureContainer = null;
    /**
     * Root of the ad-library help dialog most recently created, filtered in place by
     * prepareAdlibHelpDialog; null until that dialog is built.
     */
    private ViewGroup mAdlibContainer = null;

    private TutorialDialogFactory() {
    }

    /**
     * create a factory bound to the given activity.
     * 
     * @return factory instance
     */
    public static TutorialDialogFactory create(Activity activity) {
        // Instances come only from here, so mParent is set before any dialog method runs.
        TutorialDialogFactory dialogFactory = new TutorialDialogFactory();
        dialogFactory.mParent = activity;
        return dialogFactory;
    }

    /**
     * create dialogs.
     * 
     * @param id
     *            dialog id
     * @return dialog
     */
    public Dialog createTutorialDialog(int id) {
        final AlertDialogBuilder builder = new AlertDialogBuilder(mParent);
        Dialog dialog = null;
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "create dialog of " + id);
        // An id with no branch, DIALOG_ALERT among them, returns null.
        if (id == DIALOG_EXPOSURE_HELP_TUTORIAL) {
            dialog = createExposureHelpDialog(builder);
        } else if (id == TUTORIAL_DIALOG_START) {
            dialog = createStartTutorialDialog(builder);
        } else if (id == DIALOG_ADLIB_HELP_TUTORIAL) {
            dialog = createAdlibHelpDialog(builder);
        }
        return dialog;
    }

    /**
     * create make sure alert dialog
     * 
     * @param listener
     *            on click listener
     * @return dialog instance
     */
    public Dialog createTustAlertDialog(DialogInterface.OnClickListener listener) {
        // Non-cancelable, so the close button is the way out, and its clicks go to the caller's
        // listener.
        AlertDialogBuilder builder = new AlertDialogBuilder(mParent);
        builder.setTitle(R.string.ap_alert_keep_notable_app_title);
        builder.setMessage(R.string.ap_alert_keep_notable_app);
        builder.setTheme(0);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_close, 0, listener);
        return builder.create();
    }

    /**
     * create adlib supported apps list
     */
    private Dialog createAdlibHelpDialog(AlertDialogBuilder builder) {
        Logger.d("TutorialDialog", "create help dialog.");
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(mParent);
        final LayoutInflater inflater = LayoutInflater.from(mParent);
        // Stored so prepareDialog can later show or hide help sections inside this same view.
        mAdlibContainer = (ViewGroup) inflater.inflate(
                R.layout.ap_tutorial_adlib, null);
        dialogBuilder.setView(mAdlibContainer);
        dialogBuilder.setTheme(0);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.got_it, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return dialogBuilder.create();
    }

    /**
     * create the exposure help dialog
     * 
     * @return dialogCompat
     */
    private Dialog createExposureHelpDialog(AlertDialogBuilder builder) {
        Logger.d("TutorialDialog", "create help dialog.");
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(mParent);
        final LayoutInflater inflater = LayoutInflater.from(mParent);
        // Only the container is kept; each prepare replaces its content with a layout matching the
        // flags.
        mExpusureContainer = (ViewGroup)inflater.inflate(R.layout.ap_tutorial, null);
        dialogBuilder.setView(mExpusureContainer);
        dialogBuilder.setTheme(0);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.got_it, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return dialogBuilder.create();
    }

    /**
     * create the start tutorial dialog
     * 
     * @return alert dialog
     */
    private AlertDialogCompat createStartTutorialDialog(
            AlertDialogBuilder builder) {
        LayoutInflater inflater = LayoutInflater.from(mParent);
        View helpView = inflater.inflate(R.layout.ap_tutorial_start, null);
        builder.setView(helpView);
        builder.setTheme(0);
        // set not cancelable.
        builder.setCancelable(false);

        // Read once when the dialog is built; the button label and the click behaviour both use
        // this captured value.
        final boolean needShowTutorial = AppPrivacyManager.getInstance(mParent).isShowTutorial();

        int rid;
        // While the tutorial setting is on, the button shows the get-started label; otherwise it
        // shows the got-it label.
        if (needShowTutorial) {
            rid = R.string.ap_tutorial_get_start;
        } else {
            rid = R.string.got_it;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, "needShowTutorial : " + needShowTutorial);

        builder.setPositiveButton(rid, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the setting makes the next start dialog created show the got-it
                        // label; when the setting was already off, nothing is written.
                        if (needShowTutorial) {
                            AppPrivacyManager.getInstance(mParent).setShowTutorial(false);
                            Logger.d("TutorialDialog", "setShowTutorial to false");
                        }
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    public void prepareDialog(int id, Dialog dialog, int flags) {
        // Only the two help dialogs use flags; the start dialog and any other id are left as
        // built.
        if (id == DIALOG_EXPOSURE_HELP_TUTORIAL) {
            prepareExposureHelpDialog(flags);
        } else if (id == DIALOG_ADLIB_HELP_TUTORIAL) {
            prepareAdlibHelpDialog(flags);
        }
    }

    private void prepareAdlibHelpDialog(int flags) {
        // add system/partner app help for the case
        if (mAdlibContainer != null) {
            filterSystemAndPartnerAppHelp(mAdlibContainer, flags);
        }
    }

    private void prepareExposureHelpDialog(int flags) {
        // re-create the help content view
        View view = createExpusreView(flags);
        if (view != null && mExpusureContainer != null) {
            // remove old tutorial
            mExpusureContainer.removeAllViews();
            mExpusureContainer.addView(view);
        }
    }

    private View createExpusreView(int flags) {
        final LayoutInflater inflater = LayoutInflater.from(mParent);
        int layoutId = -1;
        boolean needContent = false;
        // choose which layout should be used.
        if ((flags & EXPOSURE_DIALOG_FLAG_HELP_RATED) == EXPOSURE_DIALOG_FLAG_HELP_RATED) {
            layoutId = R.layout.ap_tutorial_rated;
            needContent = true;
        } else if ((flags & EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) == EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) {
            layoutId = R.layout.ap_tutorial_notrated;
        } else if ((flags & EXPOSURE_DIALOG_FLAG_HELP_ABOVE) == EXPOSURE_DIALOG_FLAG_HELP_ABOVE
                || (flags & EXPOSURE_DIALOG_FLAG_HELP_WITHIN) == EXPOSURE_DIALOG_FLAG_HELP_WITHIN) {
            layoutId = R.layout.ap_tutorial_with_category;
        } else {
            // is uncategoried.
            layoutId = R.layout.ap_tutorial_cloud;
        }

        View helpView = null;
        if (layoutId != -1) {
            helpView = inflater.inflate(layoutId, null);
            // add system/partner app help for discoverd adlib apps.
            filterSystemAndPartnerAppHelp(helpView, flags);
            if (needContent) {
                // Only the rated layout gets its four risk lines filled, each built with
                // Html.fromHtml as a bold title, a dash and a summary, so that layout must contain
                // all four text views.
                setRatedContent(helpView);
            }
        }
        return helpView;
    }

    /**
     * Shows or hides the partner, system and how-to-do help sections by flags.
     */
    private void filterSystemAndPartnerAppHelp(View helpView, int flags) {
        // Each section is handled only when the layout contains it, and each section present is
        // set to visible or gone from its own bit.
        final View mcafeeApp = helpView
                .findViewById(R.id.trust_by_mcafee_app_help_container);
        if (mcafeeApp != null) {
            // check if is McAfee partner
            if ((flags & EXPOSURE_DIALOG_FLAG_HELP_TRUSTED_BY_MCAFEE) == EXPOSURE_DIALOG_FLAG_HELP_TRUSTED_BY_MCAFEE) {
                mcafeeApp.setVisibility(View.VISIBLE);
                // With both the partner bit and NOT_RATED set (for example flags 32 | 2 = 34), the
                // not-rated title, content and partner divider are hidden. The layout must then
                // contain those views, because their lookups are not null-checked.
                if ((flags & EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) == EXPOSURE_DIALOG_FLAG_HELP_NOT_RATED) {
                    helpView.findViewById(R.id.norated_help_title).setVisibility(
                            View.GONE);
                    helpView.findViewById(R.id.norated_help_content)
                            .setVisibility(View.GONE);
                    helpView.findViewById(R.id.norated_help_title).setVisibility(
                            View.GONE);
                    helpView.findViewById(R.id.trust_by_mcafee_app_help_divider)
                            .setVisibility(View.GONE);
                }
            } else {
                mcafeeApp.setVisibility(View.GONE);
            }
        }
        final View systemApp = helpView
                .findViewById(R.id.system_app_help_container);
        if (systemApp != null) {
            // check if is system app
            if ((flags & EXPOSURE_DIALOG_FLAG_HELP_SYSTEM) == EXPOSURE_DIALOG_FLAG_HELP_SYSTEM) {
                systemApp.setVisibility(View.VISIBLE);
            } else {
                systemApp.setVisibility(View.GONE);
            }
        }
        final View instructionApp = helpView
                .findViewById(R.id.how_to_do_help_container);
        if (instructionApp != null) {
            // check if the how-to-do help is requested
            if ((flags & EXPOSURE_DIALOG_FLAG_HELP_HOW_TO_DO) == EXPOSURE_DIALOG_FLAG_HELP_HOW_TO_DO) {
                instructionApp.setVisibility(View.VISIBLE);
            } else {
                instructionApp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * set the rated content.
     */
    private void setRatedContent(View parent) {
        // set the text for rated cases
        ((TextView) parent.findViewById(R.id.ap_tutorial_risk_high)).setText(Html.fromHtml(String
                .format("<font><b>%s</b></font><font> - %s</font>",
                        mParent.getString(R.string.ap_tutorial_risk_high_title),
                        mParent.getString(R.string.ap_tutorial_risk_high_summary))));
        ((TextView) parent.findViewById(R.id.ap_tutorial_risk_medium)).setText(Html.fromHtml(String
                .format("<font><b>%s</b></font><font> - %s</font>",
                        mParent.getString(R.string.ap_tutorial_risk_medium_title),
                        mParent.getString(R.string.ap_tutorial_risk_medium_summary))));
        ((TextView) parent.findViewById(R.id.ap_tutorial_risk_low)).setText(Html.fromHtml(String
                .format("<font><b>%s</b></font><font> - %s</font>",
                        mParent.getString(R.string.ap_tutorial_risk_low_title),
                        mParent.getString(R.string.ap_tutorial_risk_low_summary))));
        ((TextView) parent.findViewById(R.id.ap_tutorial_risk_none)).setText(Html.fromHtml(String
                .format("<font><b>%s</b></font><font> - %s</font>",
                        mParent.getString(R.string.none_string),
                        mParent.getString(R.string.ap_tutorial_risk_none_summary))));
    }
}
