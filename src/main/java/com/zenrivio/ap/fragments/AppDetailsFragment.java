/*
 * Shows one installed app's privacy reputation and lets the user keep (trust) it, uninstall it or
 * dismiss the screen. The app arrives as serialized AppData in the arguments or in saved state.
 * onResume either closes the screen when the package is gone or calls updateUI. updateUI draws the
 * cached data, then loads risky ad libraries, trust and reputation on a background thread and
 * posts the results back to the UI thread. ReputationRefresher turns an AppReputation into a new
 * AppData and redraws through updateAppInfo, which rebuilds mCurrentUIParams and fills the
 * caption, descriptions, ad libraries and buttons. Reputation changes and removals arrive through
 * the listener registered in onAttach(Activity).
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.AppPrivacy.callback.PrivacyReputationListener;
import com.zenrivio.AppPrivacy.manager.AppPrivacyManager;
import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDeleteReporter;
import com.zenrivio.ap.data.AppIconLoader;
import com.zenrivio.ap.data.AppUIhelper;
import com.zenrivio.ap.data.ShareAppTrigger;
import com.zenrivio.ap.managers.AppPrivacySettings;
import com.zenrivio.ap.managers.AppTrustManager;
import com.zenrivio.ap.resources.R;
import com.zenrivio.cloudscan.mc20.AdLibrary;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.riskrating.RiskLevel;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements View.OnClickListener so one onClick routes every button and link in the view, and
 * PrivacyReputationListener so AppPrivacyManager can push reputation changes and removals for the
 * shown package.
 */
public class AppDetailsFragment extends SubPaneFragment implements View.OnClickListener, PrivacyReputationListener {
    /**
     * Argument key under which the caller passes the serialized AppData; it is read only when the
     * view is created without saved state.
     */
    public static final String AP_APP_DATA = "App_Data";
    private static final String SAVED_PKG_NAME = "mfe:ap:details:pkgname";
    private static final String SAVED_APP_DATA = "mfe:ap:details:appdata";
    private static final String SAVED_OUTPARAMS_NAME = "mfe:ap:details:outparams";
    private static final String TAG = "AppDetailsFragment";
    /**
     * True from the start of updateUI until the background risky-library lookup posts its result;
     * setupAppRating uses it to show or hide the caption progress bar.
     */
    private boolean mIsLoading = false;
    private Button mBtnKeep = null;
    private Button mBtnRemove = null;
    private Button mBtnOk = null;
    /**
     * Package shown on this screen. Every lookup, trust change, uninstall and reputation match
     * uses this value rather than mAppData.pkgName.
     */
    private String mPkg = null;
    private AppData mAppData = null;
    /**
     * Risky ad libraries drawn by showAdLibs; filled either by the background lookup in updateUI
     * or from a refreshed reputation.
     */
    private List<AdLibrary> mRiskyLib = null;
    /**
     * Set when a removal is noticed while the fragment is not resumed, so the next onResume closes
     * the screen instead of redrawing.
     */
    private boolean mAppRemoved = false;
    private DescrpitonListParser mDescriptionListParser = new DescrpitonListParser();
    protected View mContentPane;
    protected View mLoadingPane;
    protected View mButtonPane;
    private AppDeleteReporter mDelReporter;
    private TutorialDialogFactory mDialogFactory;
    /**
     * Display parameters last built by updateReputation. They are saved across recreation and read
     * by onPrepareDialog for the exposure help page.
     */
    private AppUIhelper.OutParams mCurrentUIParams;
    /**
     * Upper bound on description rows shown; showDescription stops adding rows once this many are
     * in.
     */
    private static final int MAX_DESCRIPTION_COUNT = 4;

    protected static final int MENU_ID_DETAIL = Menu.FIRST;
    /**
     * Menu.FIRST is 1, so this order value is 1000, which sorts the details item after items that
     * use small order values.
     */
    protected static final int MENU_ORDER_DETAIL = Menu.FIRST + 999;
    /**
     * Maps an upper-cased description group name to its icon drawable. A group that is not in the
     * map gets no icon (id -1) in the parsed item.
     */
    private static Map<String, Integer> mMapOfDescriptionsGroupToIcons = new HashMap<String, Integer>();

    static {
        mMapOfDescriptionsGroupToIcons.put("ACCOUNTS", R.drawable.ap_group_account);
        mMapOfDescriptionsGroupToIcons.put("BOOKMARKS", R.drawable.ap_group_bookmarks);
        mMapOfDescriptionsGroupToIcons.put("CALENDAR", R.drawable.ap_group_calendar);
        mMapOfDescriptionsGroupToIcons.put("CONTACTS", R.drawable.ap_group_contacts);
        mMapOfDescriptionsGroupToIcons.put("DEVICE", R.drawable.ap_group_device);
        mMapOfDescriptionsGroupToIcons.put("APPS", R.drawable.ap_group_apps);
        mMapOfDescriptionsGroupToIcons.put("LOCATION", R.drawable.ap_group_location);
        mMapOfDescriptionsGroupToIcons.put("MESSAGING", R.drawable.ap_group_messaging);
        mMapOfDescriptionsGroupToIcons.put("STORAGE", R.drawable.ap_group_storage);
        mMapOfDescriptionsGroupToIcons.put("AUDIO", R.drawable.ap_group_audio);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.ap_app_detatils;
        mAttrFeature = context.getString(R.string.feature_aa);

        mAppRemoved = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPkg != null) {
            outState.putSerializable(SAVED_APP_DATA, mAppData);
            outState.putString(SAVED_PKG_NAME, mPkg);
        }

        if (mDelReporter != null) {
            mDelReporter.saveState(outState);
        }

        if (mCurrentUIParams != null) {
            outState.putParcelable(SAVED_OUTPARAMS_NAME, mCurrentUIParams);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            mPkg = savedInstanceState.getString(SAVED_PKG_NAME);
            mAppData = (AppData) savedInstanceState.getSerializable(SAVED_APP_DATA);

        if (null == mPkg) {
            mPkg = "";
        }

        mCurrentUIParams = (AppUIhelper.OutParams) savedInstanceState.getParcelable(SAVED_OUTPARAMS_NAME);
    }

    super.onActivityCreated(savedInstanceState);
}

    /**
     * Looks up mPkg in the package manager. The result is true only when the lookup succeeds; a
     * missing package or any other failure is logged and yields false.
     */
    private boolean isAppExisted(String packageName) {
        boolean blnResult = false;
        PackageManager mPm = getActivity().getPackageManager();

        try {
            PackageInfo info = mPm.getPackageInfo(mPkg, 0);
            blnResult = true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "isAppExist false", e);
        } catch (Exception ex) {
            Logger.d(TAG, "isAppExist failed", ex);
        }

        return blnResult;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.app_name);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle icicle) {
        setHasOptionsMenu(true);

        super.onViewCreated(view, icicle);
        mContentPane = view.findViewById(R.id.desc);
        mLoadingPane = view.findViewById(R.id.loading_container);
        mButtonPane = view.findViewById(R.id.button_panel);

        // Creates the delete reporter before any state restore, because onViewStateRestored hands
        // the saved bundle to it.
        createDelActionReport(getActivity().getApplicationContext());

        // A fresh screen takes its data from the arguments; a recreated one already got mPkg and
        // mAppData in onActivityCreated, so the arguments are skipped here.
        if (icicle == null) {
            mAppData = (AppData) getArguments().getSerializable(AP_APP_DATA);
            mPkg = mAppData != null ? mAppData.pkgName : null;
        }

        // The screen view is reported only when an activity is attached to supply the application
        // context.
        Context context = getActivity() != null ? getActivity().getApplicationContext() : null;
        if (context != null) {
            reportScreenPrivacyDetailsReport(context);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_ID_DETAIL, MENU_ORDER_DETAIL, R.string.ap_details_menu_details).setIcon(
                                                                                                     R.drawable.ap_ic_menu_details);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int ID = item.getItemId();
        if (ID == MENU_ID_DETAIL) {
            showAppDetails();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the caption area from scratch on every call: old children are removed and one of
     * two layouts is inflated, depending on whether the parameters mark the app high risk. It
     * returns early when there is no app data, context or parent view.
     */
    private void setupAppRating(Context context, View parentView, AppUIhelper.OutParams param) {
        if (mAppData == null || context == null || parentView == null) {
            return;
        }

        ViewGroup parentCaptionLayout = parentView.findViewById(R.id.app_caption_container);

        parentCaptionLayout.removeAllViews();
        if (!param.highRisk) {
            LayoutInflater.from(context).inflate(R.layout.ap_app_detatils_capttion_not_notable, parentCaptionLayout,
                                                 true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.ap_app_detatils_capttion_notable, parentCaptionLayout, true);
        }

        // The progress bar is INVISIBLE rather than GONE while idle, so it keeps its space and the
        // caption does not shift when loading ends.
        if (mIsLoading) {
            parentCaptionLayout.findViewById(R.id.app_progress_bar).setVisibility(View.VISIBLE);
        } else {
            parentCaptionLayout.findViewById(R.id.app_progress_bar).setVisibility(View.INVISIBLE);
        }

        // Risk
        if (!param.noRisk) {
            parentCaptionLayout.findViewById(R.id.app_risk).setVisibility(View.VISIBLE);
            parentCaptionLayout.findViewById(R.id.app_risk_not_rated).setVisibility(View.GONE);

            View viewRisk = parentCaptionLayout.findViewById(R.id.app_risk_level_desc);
            if (viewRisk != null && viewRisk instanceof TextView) {
                TextView tvRisk = (TextView) viewRisk;
                tvRisk.setVisibility(View.VISIBLE);
                tvRisk.setText(param.riskDescription);
                tvRisk.setOnClickListener(this);
            }
        } else {
            parentCaptionLayout.findViewById(R.id.app_risk).setVisibility(View.GONE);
            if (TextUtils.isEmpty(param.riskDescription)) {
                parentCaptionLayout.findViewById(R.id.app_risk_not_rated).setVisibility(View.GONE);
            } else {
                parentCaptionLayout.findViewById(R.id.app_risk_not_rated).setVisibility(View.VISIBLE);
                View viewRisk = parentCaptionLayout.findViewById(R.id.app_risk_not_rated_level_desc);
                if (viewRisk != null && viewRisk instanceof TextView) {
                    TextView tvRisk = (TextView) viewRisk;
                    tvRisk.setVisibility(View.VISIBLE);
                    tvRisk.setText(param.riskDescription);
                    tvRisk.setOnClickListener(this);
                }
            }
        }

        // Background level
        RelativeLayout caption = parentView.findViewById(R.id.app_caption);
        // The caption background drawable is switched by level: the Reminding ordinal for
        // high-risk apps and the Safe ordinal otherwise. The drawable must be one that reacts to
        // setLevel for this to change its look.
        if (caption != null && caption.getBackground() != null) {
            caption.getBackground().setLevel(param.highRisk ? RiskLevel.Reminding.ordinal() : RiskLevel.Safe.ordinal());
        }

        // Notable
        if (TextUtils.isEmpty(param.notableText)) {
            parentCaptionLayout.findViewById(R.id.app_additional_info_conatiner).setVisibility(View.GONE);
        } else {
            // Notable item
            TextView tvNotableText = parentCaptionLayout.findViewById(R.id.app_additional_info);
            tvNotableText.setText(param.notableText);
            Drawable icon = context.getResources().getDrawable(R.drawable.ic_preference_category_help);
            // The help icon and click handler are added to the notable text only when no risk
            // description is shown. When a risk description exists, that text already opens the
            // pop-up, so the icon is cleared instead.
            if (TextUtils.isEmpty(param.riskDescription)) {
                tvNotableText.setOnClickListener(this);
                CommonPhoneUtils.setCompoundDrawables(tvNotableText, null, null, icon, null);
            } else {
                CommonPhoneUtils.setCompoundDrawables(tvNotableText, null, null, null, null);
            }
        }


        TextView categoryText = parentView
                                                     .findViewById(R.id.app_category_risk_level_desc);
        LinearLayout categoryLayout = parentView.findViewById(R.id.app_category_risk);
        // The category row is taken from mAppData rather than from the parameters.
        // ReputationRefresher sets appCategory to the unknown-category string when hasCategory is
        // false, but that row is hidden in that case anyway.
        if (mAppData.hasCategory) {
            categoryLayout.setVisibility(View.VISIBLE);
            categoryText.setText(mAppData.appCategory);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system app details page for mAppData.pkgName. On Gingerbread and later it uses the
     * public settings action with a package URI; older releases get an explicit settings component
     * with the package passed in two extras.
     */
    private void showAppDetails() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mAppData.pkgName, null);
            intent.setData(uri);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", mAppData.pkgName);
            intent.putExtra("com.android.settings.ApplicationPkgName", mAppData.pkgName);
            startActivity(intent);
        }
    }

    /**
     * Draws the cached app data at once, then refreshes in the background. The worker reads risky
     * libraries, then trust and the stored reputation, and posts each result to the UI thread. The
     * second post goes through ReputationRefresher, which may replace mAppData. Finally it asks
     * AppPrivacyManager for a reputation update, which can come back through
     * onPrivacyReputationChanged.
     */
    protected void updateUI() {
        final Activity activity = getActivity();
        // Set before the first draw so the caption shows the progress bar until the library lookup
        // returns.
        mIsLoading = true;
        HideloadingData();
        updateAppInfo(getView());

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // update list
                if (null != activity) {
                    // Runs on the background thread. The results are handed to the UI thread
                    // because views and the fields they read are touched only there.
                    final List<AdLibrary> lib = AppPrivacyManager.getInstance(activity).getRiskyLibs(mPkg);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsLoading = false;
                            mRiskyLib = lib;
                            updateAppInfo(getView());
                        }
                    });

                    // update trusting
                    final ReputationRefresher refresher = new ReputationRefresher();
                    refresher.isTrusted = AppTrustManager.getInstance(activity)
                                                                                              .isTrusted(mPkg);
                    refresher.reputation = AppPrivacyManager.getInstance(activity).getReputation(mPkg);
                    activity.runOnUiThread(refresher);
                }

                AppPrivacyManager.getInstance(activity).requestReputationUpdate(mPkg);
            }
        }, 1);
    }

    /**
     * Shows only the loading pane, hiding the content and button panes.
     */
    protected void showLoadingData() {
        mContentPane.setVisibility(View.GONE);
        mButtonPane.setVisibility(View.GONE);
        mLoadingPane.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the loading pane out and shows the content and buttons.
     */
    protected void HideloadingData() {
        mLoadingPane.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        mLoadingPane.setVisibility(View.GONE);
        mContentPane.setVisibility(View.VISIBLE);
        mButtonPane.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws everything for mPkg. The reputation parts come first, so they are refreshed even if
     * the name view is missing and the method returns early. The version row is hidden when the
     * package lookup fails or gives no version name.
     */
    protected void updateAppInfo(View view) {
        if (null == view) {
            return;
        }

        // Update the reputation
        updateReputation(view, mAppData);

        Context context = getActivity();
        PackageManager pm = context.getPackageManager();

        TextView tvText = view.findViewById(R.id.app_name);
        if (tvText == null) {
            return;
        }

        // AppIconLoader supplies the label and icon by package name, not from mAppData, so they
        // reflect the installed package.
        tvText.setText(AppIconLoader.getAppLabel(pm, mPkg).toString());

        ImageView iconView = view.findViewById(R.id.app_icon);
        iconView.setImageDrawable(AppIconLoader.getAppIcon(context, pm, mPkg));

        // Set version info
        TextView tvVersion = view.findViewById(R.id.app_version);
        String version = null;

        try {
            PackageInfo info = pm.getPackageInfo(mPkg, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d(TAG, "onViewCreated()", e);
        } catch (Exception ex) {
            Logger.d(TAG, "onViewCreated() failed", ex);
        }

        if (version != null) {
            tvVersion.setVisibility(View.VISIBLE);
            tvVersion.setText(context.getString(R.string.ap_details_version) + " " + version);
        } else {
            tvVersion.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the display-relevant fields of the app data into a RiskInfo and lets
     * AppUIhelper.buildOutParams derive the display parameters. Those parameters are kept in
     * mCurrentUIParams and drive the caption, descriptions and buttons; the ad library list comes
     * from mRiskyLib. Nothing happens when the view or the data is null.
     */
    private void updateReputation(View view, AppData data) {
        if (view != null && data != null) {
            Context context = getActivity();
            PackageManager pm = context.getPackageManager();

            // update risk info
            AppUIhelper.RiskInfo risk = new AppUIhelper.RiskInfo();
            risk.hasCategory = data.hasCategory;
            risk.isSystemApp = data.isSystemApp;
            risk.isWhiteListApp = data.isWhiteListApp;
            risk.isNotable = data.isNotable;
            risk.isTrusted = data.isTrusted;
            risk.appCategory = data.appCategory;
            risk.appRating = data.appRating;
            risk.notableDesc = data.notableDesc;
            mCurrentUIParams = AppUIhelper.buildOutParams(context, risk);

            // Set the rating
            setupAppRating(context, view, mCurrentUIParams);

            // Set the description
            showDescription(context, view, mCurrentUIParams);

            // Set adlib
            showAdLibs(context, view, mRiskyLib);

            // Set buttons
            showButtons(context, view, mCurrentUIParams, pm);
        }
    }

    /**
     * statusCategory is a bit set chosen by AppUIhelper: bit 1 shows OK, bit 2 shows Keep, bit 4
     * shows Remove together with the note image. For example, 7 shows all three buttons, and 0
     * hides them all along with the spacer.
     */
    private void showButtons(Context context, View view, AppUIhelper.OutParams params, PackageManager pm) {
        int buttonCount = 0;
        int statusCategory = params.statusCategory;

        mBtnOk = view.findViewById(R.id.btn_ok);
        mBtnKeep = view.findViewById(R.id.btn_keep);
        mBtnRemove = view.findViewById(R.id.btn_remove);

        // Bit 1: OK button
        if ((statusCategory & 1) == 1) {
            mBtnOk.setVisibility(View.VISIBLE);
            mBtnOk.setOnClickListener(this);
            buttonCount++;
        } else {
            mBtnOk.setVisibility(View.GONE);
        }

        // Bit 2: keep button
        if ((statusCategory & 2) == 2) {
            mBtnKeep.setVisibility(View.VISIBLE);
            mBtnKeep.setOnClickListener(this);
            buttonCount++;
        } else {
            mBtnKeep.setVisibility(View.GONE);
        }

        // Bit 4: remove button
        LinearLayout mImageLayout = view.findViewById(R.id.note_image_layout);
        if ((statusCategory & 4) == 4) {
            mBtnRemove.setVisibility(View.VISIBLE);
            mBtnRemove.setOnClickListener(this);
            mImageLayout.setVisibility(View.VISIBLE);
            buttonCount++;
        } else {
            mImageLayout.setVisibility(View.GONE);
            mBtnRemove.setVisibility(View.GONE);
        }

        // The spacer is shown only when two or more buttons are visible. For example, a status
        // category of 6 shows keep and remove plus the spacer, and a category of 1 shows OK alone.
        if (buttonCount > 1) {
            view.findViewById(R.id.padding12).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.padding12).setVisibility(View.GONE);
        }
    }

    /**
     * Parses mAppData.descList into display items. The parser sorts that list in place by
     * descending rating, so the rows shown are the highest rated. When the list yields no items, a
     * default explanatory row is shown only for apps without a risk rating; otherwise the whole
     * description block is hidden.
     */
    private void showDescription(Context context, View view, AppUIhelper.OutParams params) {
        List<AppDescrpitionItem> list = mDescriptionListParser.parseRepuForDesciptionList(mAppData.descList);

        LinearLayout descRiskLayout = view.findViewById(R.id.reputation_descrpiton_layout);
        LinearLayout detailsDescLayout = descRiskLayout
                                                                       .findViewById(R.id.reputation_desc_details);
        if (detailsDescLayout == null) {
            return;
        }

        // Old rows are cleared first because this runs on every redraw and would otherwise add
        // duplicate rows.
        if (detailsDescLayout.getChildCount() > 0) {
            detailsDescLayout.removeAllViews();
        }

        if (list != null && list.size() > 0) {
            int nCount = 0;
            for (AppDescrpitionItem desc : list) {
                setItemViewForDesc(desc, detailsDescLayout);

                nCount++;
                // nCount is compared after the item has been added, and the loop stops once the
                // count reaches MAX_DESCRIPTION_COUNT.
                if (nCount >= MAX_DESCRIPTION_COUNT) {
                    break;
                }
            }

            descRiskLayout.setVisibility(View.VISIBLE);

        } else {
            if (params.noRisk) {
                descRiskLayout.setVisibility(View.VISIBLE);
                setDefaultViewforDesc(detailsDescLayout, params);
            } else {
                descRiskLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the default description row. The text depends on whether a risk description exists.
     * Every URL span in the text is swapped for MyURLSpan at the same range, so tapping a link
     * opens the system app details page instead of the URL. The rebuilt text keeps only these link
     * spans, because clearSpans drops every other span copied from the resource.
     */
    void setDefaultViewforDesc(ViewGroup detailsDescLayout, AppUIhelper.OutParams params) {
        if (detailsDescLayout == null) {
            return;
        }

        LayoutInflater inflater = getLayoutInflater(null);
        View view = inflater.inflate(R.layout.ap_app_details_desc_default, detailsDescLayout, false);
        TextView descTV = view.findViewById(R.id.reputation_desc_default);

        if (TextUtils.isEmpty(params.riskDescription)) {
            descTV.setText(R.string.ap_details_desc_default_need_not_rate);
        } else {
            descTV.setText(R.string.ap_details_desc_default);
        }

        // Replace the links so that they open the system app details
        descTV.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = descTV.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) text;
            URLSpan[] sp1 = sp.getSpans(0, end, URLSpan.class);

            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.clearSpans();

            for (URLSpan urlSpan : sp1) {
                MyURLSpan myUrlSpan = new MyURLSpan(urlSpan.getURL());
                ssb.setSpan(myUrlSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            descTV.setText(ssb);
        }

        detailsDescLayout.addView(view);
    }

    /**
     * Inflates one description row with its text and text color. The group icon is placed at the
     * start side only when the item has one (icon id not -1), and that drawable's level is set to
     * the item's color level.
     */
    void setItemViewForDesc(AppDescrpitionItem descrpitonItem, ViewGroup detailsDescLayout) {
        LayoutInflater inflater = getLayoutInflater(null);
        View view = inflater.inflate(R.layout.ap_app_details_desc_item, detailsDescLayout, false);
        TextView descTV = view.findViewById(R.id.reputation_desc_item);
        descTV.setText(descrpitonItem.mDescrp);

        // Set icon
        if (descrpitonItem.mIconId != -1) {
            Drawable icon = getResources().getDrawable(descrpitonItem.mIconId);
            CommonPhoneUtils.setCompoundDrawables(descTV, icon, null, null, null);

            // From Jelly Bean MR1 the relative drawables are read, so index 0 is the start
            // drawable, which is the one set just above.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                descTV.getCompoundDrawablesRelative()[0].setLevel(descrpitonItem.mColorLevel);
            } else {
                descTV.getCompoundDrawables()[0].setLevel(descrpitonItem.mColorLevel);
            }
        }

        // Set color
        descTV.setTextColor(descrpitonItem.mColorCode);

        // Add to layout
        detailsDescLayout.addView(view);
    }

    /**
     * Hides the ad library block when there is no list or the list is empty. Otherwise each
     * library gets one inflated row: its name and up to four of its descriptions, each prefixed by
     * the point string. Descriptions past the fourth are not shown, and unused description views
     * are hidden.
     */
    private void showAdLibs(Context context, View view, List<AdLibrary> adLibs) {
        if (adLibs == null || view == null || adLibs.size() <= 0) {
            if (view != null) {
                LinearLayout mAdLibLayout = view.findViewById(R.id.reputation_ad_layout);
                if (mAdLibLayout == null) {
                    return;
                }

                mAdLibLayout.setVisibility(View.GONE);
            }

            return;
        }

        LinearLayout mAdLibLayout = view.findViewById(R.id.reputation_ad_layout);
        mAdLibLayout.setVisibility(View.VISIBLE);

        LinearLayout contentView = view.findViewById(R.id.reputation_ad_layout_content);
        contentView.removeAllViews();

        TextView adLibTitle = view.findViewById(R.id.adlib_title);
        adLibTitle.setText(context.getString(R.string.ap_details_adlib_title));
        adLibTitle.setVisibility(View.VISIBLE);
        // The title is clickable and opens the ad library help tutorial through onClick.
        adLibTitle.setOnClickListener(this);

        String pointStr = context.getString(R.string.ap_details_desc_point);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        for (AdLibrary lib : adLibs) {
            // Inflated without a parent, so the row's own layout parameters are not applied until
            // it is added to contentView.
            View itemView = layoutInflater.inflate(R.layout.ap_app_details_adlib, null);

            TextView adNameTV = itemView.findViewById(R.id.adlib_name);
            adNameTV.setText(pointStr + "  " + lib.name);

            // When a library has no description collection, the four description views keep
            // whatever visibility the row layout gives them.
            if (lib.descriptions != null) {
                Iterator<String> desclList = lib.descriptions.iterator();

                TextView adDescTV = itemView.findViewById(R.id.adlib_desc1);
                if (desclList.hasNext()) {
                    adDescTV.setText(pointStr + "  " + desclList.next());
                    adDescTV.setVisibility(View.VISIBLE);
                } else {
                    adDescTV.setVisibility(View.GONE);
                }

                adDescTV = itemView.findViewById(R.id.adlib_desc2);
                if (desclList.hasNext()) {
                    adDescTV.setText(pointStr + "  " + desclList.next());
                    adDescTV.setVisibility(View.VISIBLE);
                } else {
                    adDescTV.setVisibility(View.GONE);
                }

                adDescTV = itemView.findViewById(R.id.adlib_desc3);
                if (desclList.hasNext()) {
                    adDescTV.setText(pointStr + "  " + desclList.next());
                    adDescTV.setVisibility(View.VISIBLE);
                } else {
                    adDescTV.setVisibility(View.GONE);
                }

                adDescTV = itemView.findViewById(R.id.adlib_desc4);
                if (desclList.hasNext()) {
                    adDescTV.setText(pointStr + "  " + desclList.next());
                    adDescTV.setVisibility(View.VISIBLE);
                } else {
                    adDescTV.setVisibility(View.GONE);
                }
            }

            contentView.addView(itemView);
        }
    }

    /**
     * Runs on the UI thread and turns a reputation into a new AppData for mPkg, then redraws. The
     * caller fills isTrusted and reputation before posting it.
     */
    private class ReputationRefresher implements Runnable {
        public boolean isTrusted;
        public AppReputation reputation;

        @Override
        public void run() {
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }

            // A missing reputation leads to a check on whether the app is still installed. If it
            // is gone, the screen finishes when resumed; otherwise the flag defers the close to
            // onResume. An installed app with no reputation keeps its current display.
            if (null == reputation) {
                if (!isAppExisted(mPkg)) {
                    if (isResumed()) {
                        mHandleReputationRemoved.run();
                    } else {
                        mAppRemoved = true;
                    }
                }

                return;
            }

            // A reputation for another package, or a cleared package, is ignored so stale results
            // cannot overwrite the screen.
            if (!TextUtils.equals(reputation.pkgName, mPkg) || null == mPkg) {
                return;
            }

            AppData data = new AppData();

            data.pkgName = reputation.pkgName;
            data.appName = null;
            data.appCategoryRating = reputation.categoryRating;
            data.appRating = reputation.rating;

            data.notableDesc = reputation.notableDesc;
            // Flags arrive as ints; only 1 counts as set. For example, notableFlag 1 with
            // systemFlag 1 ends as not notable, because system and whitelisted apps are never
            // marked notable.
            data.isNotable = reputation.notableFlag == 1;
            data.isTrusted = data.isNotable ? isTrusted : false;
            data.hasCategory = reputation.hasCategory();
            data.isSystemApp = reputation.systemFlag == 1;
            data.isWhiteListApp = reputation.whiteListFlag == 1;
            data.descList = reputation.descList;

            if (data.isSystemApp || data.isWhiteListApp) {
                data.isNotable = false;
            }

            data.appCategory = reputation.category;
            if (!data.hasCategory) {
                data.appCategory = activity.getString(R.string.ap_category_unknown);
            }

            // The trust flag written last is the one read from AppTrustManager, whatever the
            // notable state.
            data.isTrusted = isTrusted;
            mAppData = data;
            // The risky libraries from the reputation replace any list loaded by updateUI.
            mRiskyLib = reputation.riskyLibs;

            // Update the risk
            updateAppInfo(getView());
        }
    }

    /**
     * Reports the uninstall request, records the package as user-clicked in AppTrustManager, then
     * starts the system uninstall with request code 3. onActivityResult matches that code to pass
     * the outcome to the delete reporter.
     */
    private void removeApp() {
        if (mDelReporter != null) {
            mDelReporter.onUninstallRequested(getActivity(), mPkg);
        }

        Logger.d("shareap", "addUserClickedApp");
        AppTrustManager.getInstance(getActivity()).addUserClickedApp(mPkg);

        Uri packageURI = Uri.fromParts("package", mPkg, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivityForResult(uninstallIntent, 3);
    }

    /**
     * Marks only mPkg as trusted, passing it to AppTrustManager as a one-element list.
     */
    private void keepApp() {
        ArrayList<String> PkgList = new ArrayList<String>();
        PkgList.add(mPkg);
        AppTrustManager.getInstance(getActivity()).trustApps(PkgList);
    }

    @Override
    public void onClick(View v) {
        int nId = v.getId();
        if (nId == R.id.btn_remove || nId == R.id.btn_remove_gray) {
            reportEventUninstall(getActivity(), mAppData);
            removeApp();
        } else if (nId == R.id.btn_keep) {
            reportEventTrust(getActivity(), mAppData);
            // When the trust alert is enabled, keeping goes through the alert dialog. That dialog
            // turns the alert off, trusts the app and closes the screen.
            if (AppPrivacySettings.getInstance(getActivity()).isTrustAlertEnabled()) {
                showDialog(TutorialDialogFactory.DIALOG_ALERT);
            } else {
                keepApp();
                finish();
            }
        } else if (nId == R.id.btn_ok) {
            finish();
        } else if (nId == R.id.app_risk_level_desc || nId == R.id.app_risk_not_rated_level_desc || nId == R.id.app_additional_info) {
            showDataExposure();
        } else if (nId == R.id.adlib_title) {
            showDialog(TutorialDialogFactory.DIALOG_ADLIB_HELP_TUTORIAL);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int tutorialPage = 0;
        // Only the exposure help dialog gets a computed page value; every other id passes 0.
        // riskCategory picks a base value and notableState ORs in one extra bit. For example,
        // riskCategory 4 with notableState 3 gives 72 | 0x20 = 104. This reads mCurrentUIParams, so
        // that dialog must not be shown before updateReputation has built it at least once.
        if (id == TutorialDialogFactory.DIALOG_EXPOSURE_HELP_TUTORIAL) {
            // Tutorial page flags depend on the risk category and the notable state
            if (mCurrentUIParams.riskCategory == 4)
                tutorialPage = 72;
            else if (mCurrentUIParams.riskCategory == 3)
                tutorialPage = 65;
            else if (mCurrentUIParams.riskCategory == 1)
                tutorialPage = 2;
            else if (mCurrentUIParams.riskCategory == 5)
                tutorialPage = 68;
            else
                tutorialPage = 192;

            if (mCurrentUIParams.notableState == 3)
                tutorialPage |= 0x20;
            else if (mCurrentUIParams.notableState == 1)
                tutorialPage |= 0x10;
        }

        // mDialogFactory is non-null here because onCreateDialog creates it before any dialog can
        // be prepared.
        mDialogFactory.prepareDialog(id, dialog, tutorialPage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);

        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (mDialogFactory == null) {
            mDialogFactory = TutorialDialogFactory.create(getActivity());
        }

        if (id == TutorialDialogFactory.DIALOG_ALERT) {
            return mDialogFactory.createTustAlertDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPrivacySettings.getInstance(activity).setTrustAlertEnabled(false);
                    keepApp(); // keep app
                    dialog.dismiss(); // close dialog
                    finish(); // close screen
                }
            });
        }

        // The exposure and adlib help ids are tutorial dialogs, and any other id yields no dialog.
        if (id == TutorialDialogFactory.DIALOG_EXPOSURE_HELP_TUTORIAL
                || id == TutorialDialogFactory.DIALOG_ADLIB_HELP_TUTORIAL) {
            return mDialogFactory.createTutorialDialog(id);
        }

        return null;
    }

    @Override
    public void onPrivacyReputationChanged(List<AppReputation> reputionList) {
        // Update UI
        Logger.d(TAG, "onPrivacyReputationChanged");

        // The package is captured once so the filter and the later UI-thread check compare against
        // the same value.
        final String pkg = mPkg;
        if (pkg == null || reputionList == null) {
            return;
        }

        if (reputionList.size() <= 0) {
            return;
        }

        for (AppReputation reputation : reputionList) {
            if (pkg.compareTo(reputation.pkgName) != 0) {
                continue;
            }

            final Activity activity = getActivity();
            if (null == activity) {
                continue;
            }

            final ReputationRefresher uiRefresher = new ReputationRefresher();
            uiRefresher.isTrusted = AppTrustManager.getInstance(activity).isTrusted(pkg);
            uiRefresher.reputation = reputation;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "onPrivacyReputationChanged:" + reputation.toString());
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.equals(pkg, mPkg) && isVisible()) {
                        uiRefresher.run();
                    }
                }
            });
        }
    }

    @Override
    public void onPrivacyReputationRemoved(List<String> appList) {
        final String pkg = mPkg;
        if (pkg == null || appList == null) {
            return;
        }

        if (appList.size() <= 0) {
            return;
        }

        for (String name : appList) {
            if (pkg.compareTo(name) != 0) {
                continue;
            }

            final Activity activity = getActivity();
            if (null == activity) {
                continue;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.equals(pkg, mPkg)) {
                        if (isResumed()) {
                            mHandleReputationRemoved.run();
                        } else {
                            mAppRemoved = true;
                        }

                        final Activity activity = getActivity();
						if (null != activity) {
							Logger.d("shareap", "before check trigger");
							ShareAppTrigger trigger = new ShareAppTrigger(activity.getApplicationContext());
							trigger.handleTrigger();
						}
                    }
                }
            });
        }
    }

    /**
     * Shared by both removal paths so they close the screen the same way.
     */
    private final Runnable mHandleReputationRemoved = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            finish();
                                                        }
                                                    };

    /**
     * Link span whose click opens the system app details page, ignoring the URL it carries.
     */
    private class MyURLSpan extends URLSpan {
        MyURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            showAppDetails();
        }
    }

    /**
     * One display row: text, icon resource (-1 for none), text color value and drawable level.
     */
    private static class AppDescrpitionItem {
        String mDescrp;
        int mIconId;
        int mColorCode;
        int mColorLevel;
    };

    private interface IDescriptionListParser {
        List<AppDescrpitionItem> parseRepuForDesciptionList(AppReputation reputation);

        List<AppDescrpitionItem> parseRepuForDesciptionList(List<ReputationDesc> list);
    }

    /**
     * Both overloads sort the given description list in place by descending rating, then turn each
     * non-null entry into a row with its text, its group icon and black text. Null entries are
     * skipped, and the color stays 0 when no activity is attached. The first overload reads the
     * list from a reputation, and both return an empty list when there is nothing to parse.
     */
    private class DescrpitonListParser implements IDescriptionListParser {
        @Override
        public List<AppDescrpitionItem> parseRepuForDesciptionList(AppReputation reputation) {
            List<AppDescrpitionItem> list = new ArrayList<AppDescrpitionItem>();

            if (reputation != null && reputation.descList != null) {
                Collections.sort(reputation.descList, new Comparator<ReputationDesc>() {
                    @Override
                    public int compare(ReputationDesc object1, ReputationDesc object2) {
                        // Subtracting first from second orders higher ratings first: ratings 3 and
                        // 1 give 1 - 3 = -2, so the 3 comes before the 1.
                        return object2.rating - object1.rating;
                    }
                });

                for (ReputationDesc reputationDesc : reputation.descList) {
                    AppDescrpitionItem item = new AppDescrpitionItem();
                    if (reputationDesc != null) {
                        item.mDescrp = reputationDesc.desc;
                        int iconID = -1;
                        if (reputationDesc.group != null) {
                            // The group is upper-cased with Locale.US so that, for example,
                            // "location" finds the LOCATION icon regardless of the device locale.
                            Integer descIcon = mMapOfDescriptionsGroupToIcons
                                                                             .get(reputationDesc.group
                                                                                                            .toUpperCase(Locale.US));
                            if (descIcon != null) {
                                iconID = descIcon.intValue();
                            }
                        }

                        item.mIconId = iconID;
                        item.mColorLevel = 0;
                        int colorID = R.color.text_black;

                        Activity activity = getActivity();
                        if (activity != null) {
                            item.mColorCode = activity.getResources().getColor(colorID);
                        }

                        list.add(item);
                    }
                }
            }

            return list;
        }

        @Override
        public List<AppDescrpitionItem> parseRepuForDesciptionList(List<ReputationDesc> descList) {
            List<AppDescrpitionItem> list = new ArrayList<AppDescrpitionItem>();

            if (descList == null) {
                return list;
            }

			Collections.sort(descList, new Comparator<ReputationDesc>() {
				@Override
                                                    public int compare(ReputationDesc object1,
						ReputationDesc object2) {
					// Same descending rating order as the reputation overload: ratings 2 and 5
					// give 5 - 2 = 3, so the 5 comes first.
					return object2.rating - object1.rating;
				}
			});

			for (ReputationDesc reputationDesc : descList) {
				AppDescrpitionItem item = new AppDescrpitionItem();
				if (reputationDesc != null) {
					item.mDescrp = reputationDesc.desc;
					int iconID = -1;
					if (reputationDesc.group != null) {
						Integer descIcon = mMapOfDescriptionsGroupToIcons
								.get(reputationDesc.group.toUpperCase(Locale.US));
						if (descIcon != null) {
							iconID = descIcon.intValue();
						}
					}

					item.mIconId = iconID;
					item.mColorLevel = 0;
					int colorID = R.color.text_black;

					final Activity activity = getActivity();
					if (activity != null) {
						item.mColorCode = activity.getResources().getColor(colorID);
					}

					list.add(item);
				}
			}

            return list;
        }
    }

    /**
     * Starts a pop-up activity by action string with a title, a description and a button label.
     * The description is passed as styled text from getText, and the flag extra tells the receiver
     * it is a CharSequence.
     */
    private void showDataExposure() {
        Intent intent = new Intent("mcafee.vzw.intent.action.pop_up");

        intent.putExtra("pop_up_title", getString(R.string.ap_tutorial_riskyapp_cando_title));
        intent.putExtra("pop_up_description", getText(R.string.privacy_tutorial_initial_desc));
        intent.putExtra("pop_up_button_text", getString(R.string.got_it));
        intent.putExtra("pop_up_des_is_char_Seq", true);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == 3) {
            if (mDelReporter != null) {
                mDelReporter.onUninstallResult(getActivity());
            }
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (mDelReporter != null) {
            mDelReporter.restoreState(savedInstanceState);
        }

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppPrivacyManager.getInstance(activity).registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppPrivacyManager.getInstance(getActivity()).unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        if (mAppRemoved) {
            closeScreen();
            mAppRemoved = false;
        } else if (!isAppExisted(mPkg)) {
            Logger.d(TAG, "package removed, close the fragment");
            closeScreen();
            mAppRemoved = true;
        } else {
            updateUI();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
    }

    /**
     * Closes by popping the back stack of the extended fragment manager, and does nothing when
     * that manager is absent.
     */
    private void closeScreen() {
        FragmentManagerEx mFragmentManager = getFragmentManagerEx();
        if (mFragmentManager != null) {
            mFragmentManager.popBackStack();
        }
    }

	/**
	 * Creates the reporter only once, so a state already restored into it is not replaced.
	 */
	private void createDelActionReport(Context context) {
		if (mDelReporter == null)
			mDelReporter = new AppDeleteReporter();
	}

	private void reportScreenPrivacyDetailsReport(Context context) {
		ReportFactory.reportScreen(context, "Privacy - Data Exposure - Details",
				"Privacy", null, true, null);

		Logger.d("REPORT", "reportScreenPrivacyDetailsReport");
	}

	/**
	 * Sends a trust event with the app's name, version and package, only when reporting is
	 * enabled. A failed package lookup skips the whole report. The rating label maps 1 to Good, 2
	 * to Low, 3 to Medium, 4 to High and 0 to Not Rated; any other rating sends no label.
	 */
	private void reportEventTrust(Activity activity, AppData appData) {
		if (activity == null || appData == null) {
			return;
		}

		ReportSession reportSession = new ReportSessionImpl(
				activity.getApplicationContext());
		if (!reportSession.isEnabled()) {
			return;
		}

		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appData.pkgName, 0);
			String version = pi.versionName;
			String appName = pi.applicationInfo.loadLabel(pm).toString();

			Report event_privacy_uninstall = ReportFactory.createReport("event");

			event_privacy_uninstall.putField("event", "privacy_data_exposure_trust");

			event_privacy_uninstall.putField("feature", "Privacy");

			event_privacy_uninstall.putField("category", "Data Exposure");

			event_privacy_uninstall.putField("action", "Trust Application");

			event_privacy_uninstall.putField("screen",
					"Privacy - Data Exposure - Details");
			String strLabel = null;
			// For example, appRating 3 puts the label Medium on the event.
			if (appData.appRating == 1) {
				strLabel = "Good";
			} else if (appData.appRating == 4) {
				strLabel = "High";
			} else if (appData.appRating == 3) {
				strLabel = "Medium";
			} else if (appData.appRating == 2) {
				strLabel = "Low";
			} else if (appData.appRating == 0) {
				strLabel = "Not Rated";
			}

			if (strLabel != null) {
				event_privacy_uninstall.putField("label", strLabel);
			}

			event_privacy_uninstall.putField("interactive", "true");
			event_privacy_uninstall.putField("userInitiated", "true");
			if (appData.isNotable) {
				event_privacy_uninstall.putField("Event.Label.1", "Yes");
			} else {
				event_privacy_uninstall.putField("Event.Label.1", "No");
			}

			event_privacy_uninstall.putField("Product_ThirdPartyApp_AppName", appName);
			event_privacy_uninstall.putField("Product_ThirdPartyApp_AppVersion", version);
			event_privacy_uninstall.putField("Product_ThirdPartyApp_AppPackage", appData.pkgName);

			reportSession.send(event_privacy_uninstall);

			Logger.d("REPORT", "reportEventTrust");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d(TAG, "reportEventTrust()", e);
		} catch (Exception ex) {
			Logger.d(TAG, "reportEventTrust() failed", ex);
		}
	}

	/**
	 * Same report as the trust event but for an uninstall. It adds a desired field and uses the
	 * uninstall event and action names. It is sent before the uninstall starts, while the package
	 * can still be looked up.
	 */
	private void reportEventUninstall(Activity activity, AppData appData) {
		if (activity == null || appData == null) {
			return;
		}

		ReportSession reportSession = new ReportSessionImpl(
				activity.getApplicationContext());
		if (!reportSession.isEnabled()) {
			return;
		}

		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appData.pkgName, 0);
			String version = pi.versionName;
			String appName = pi.applicationInfo.loadLabel(pm).toString();

			Report event_privacy_uninstall = ReportFactory.createReport("event");

			event_privacy_uninstall.putField("event", "privacy_data_exposure_uninstall");

			event_privacy_uninstall.putField("feature", "Privacy");

			event_privacy_uninstall.putField("category", "Data Exposure");

			event_privacy_uninstall.putField("action", "Uninstall Application");

			event_privacy_uninstall.putField("screen",
					"Privacy - Data Exposure - Details");
			String strLabel = null;
			// Same rating-to-label mapping as the trust event; for example, appRating 4 gives
			// High, and a rating of 5 sends no label.
			if (appData.appRating == 1) {
				strLabel = "Good";
			} else if (appData.appRating == 4) {
				strLabel = "High";
			} else if (appData.appRating == 3) {
				strLabel = "Medium";
			} else if (appData.appRating == 2) {
				strLabel = "Low";
			} else if (appData.appRating == 0) {
				strLabel = "Not Rated";
			}

			if (strLabel != null) {
				event_privacy_uninstall.putField("label", strLabel);
			}

			event_privacy_uninstall.putField("interactive", "true");
			event_privacy_uninstall.putField("userInitiated", "true");
			event_privacy_uninstall.putField("desired", "true");
			if (appData.isNotable) {
				event_privacy_uninstall.putField("Event.Label.1", "Yes");
			} else {
				event_privacy_uninstall.putField("Event.Label.1", "No");
			}

			event_privacy_uninstall.putField("Product_ThirdPartyApp_AppName", appName);
			event_privacy_uninstall.putField("Product_ThirdPartyApp_AppVersion", version);
			event_privacy_uninstall.putField("Product_ThirdPartyApp_AppPackage", appData.pkgName);

			reportSession.send(event_privacy_uninstall);

			Logger.d("REPORT", "reportEventUninstall");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.d(TAG, "reportEventUninstall()", e);
		} catch (Exception ex) {
			Logger.d(TAG, "reportEventUninstall() failed", ex);
		}
	}
}
