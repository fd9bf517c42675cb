/*
 * Presents restore choices for SMS (only on devices with telephony hardware) and contacts as list
 * rows, and drives a restore for the chosen type through dialogs and child activities. A row click
 * passes an in-progress check and an availability check. It then either shows a confirmation
 * dialog or, once that prompt has been seen, asks for a PIN, possibly after a permission request
 * first. A PIN result of 999 leads to an account picker for contacts, or straight to a restore.
 * RestoreManager reports back through the RestoreListener callbacks, which update each row's icon,
 * status text, progress bar and cancel button through runOnUiThread. Menu ids double as data-type
 * codes: 0 for SMS and 1 for contacts, mapped by toDataType and toMenuIndex.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.app.AlertDialogCompat.AlertDialogBuilder;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ContactAccount;
import com.ixsarix.activities.MenuEntry;
import com.ixsarix.activities.MenuEntryManager;
import com.ixsarix.activities.PopUpMenuActivity;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.backup.ContactAccounts;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.restore.BaseRestore;
import com.ixsarix.restore.RestoreManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.PermissionRequester;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Row views are built once in onViewCreated and found later through rowHolders, so listener
 * callbacks for a type with no row change nothing.
 */
public final class RestoreMenuFragment extends SubPaneFragment implements View.OnClickListener, RestoreListener {

    MenuEntryManager menuManager;
    RestoreManager restoreManager;
    /**
     * Entry ids from menuManager, in row order; each id is also the row view's id and, through
     * toDataType, the data type that a click refers to.
     */
    int[] menuItemIds;
    ConfigManager configManager;
    DataStorage storage;

    /**
     * Filled in parallel by restoreOrPickAccount, one slot per contact account, and read back in
     * onActivityResult to turn the picker's result into an account name and type. They are saved
     * with the instance state, so a picker result arriving after recreation can still be resolved.
     * accountIds[i] is always i + 1.
     */
    private int[] accountIds;
    private String[] accountNames;
    private String[] accountTypes;

    /**
     * One holder per data type that has a row; the capacity of 2 matches the SMS and contacts
     * rows.
     */
    Hashtable<DataTypes, RowViewHolder> rowHolders = new Hashtable<DataTypes, RowViewHolder>(2);

    /**
     * Intent extra keys for the PIN activity: one for the prompt text and one for the submit
     * button label.
     */
    private static String pinReasonExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
    private static String pinSubmitExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";

    private final String accountNamesKey = "BUNDLE_CONTACT_ACC_NAMES";
    private final String accountTypesKey = "BUNDLE_CONTACT_ACC_TYPES";
    private final String accountIdsKey = "BUNDLE_CONTACT_ACC_IDS";
    private final String pendingMenuIdKey = "BUNDLE_PENDING_MENU_ID";

    /**
     * Static, so the menu id waiting on the permission request is shared by every instance of this
     * fragment in the process. A value of -1 means nothing is waiting, and startRestore ignores
     * it.
     */
    private static int pendingActionId = -1;
    private final int pickAccountRequestCode = 2;
    private final int permissionRequestCode = 15;
    /**
     * Menu id of the last row acted on after the duplicate prompt; read when the PIN activity
     * returns under request code 11.
     */
    private int pendingMenuId = 0;

    /**
     * Contacts use menu id 1 and SMS uses menu id 0 (contactsTypeCode - 1), both in toDataType and
     * in the id checks in startRestore and createRestoreDialog.
     */
    private final int contactsTypeCode = 1;

    @Override
    protected void onInitializeAttributes(Context aContext) {
        super.onInitializeAttributes(aContext);

        mAttrFeature = aContext.getString(R.string.feature_restore);
        mAttrLayout = R.layout.restore_list_layout;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Logger.debug("RestoreMenuFragment", "Easy Tracker Added for click event of Restore");
        TextView txtView = view.findViewById(R.id.pageTitle);
        if (txtView != null) {
            txtView.setText(getString(R.string.ws_restore_fragment_title));
        }
        txtView = view.findViewById(R.id.pageSummary);
        if (txtView != null) {
            txtView.setText(getString(R.string.ws_restore_detail_page_content));
        }
        configManager = ConfigManager.getInstance(getActivity());
        storage = DataStorage.getInstance(getActivity());
        final String strSubPaneTitle = storage.getAppName();
        getActivity().setTitle(strSubPaneTitle);
        menuManager = new MenuEntryManager(configManager);
        // The SMS entry is added only on devices with telephony hardware; the contacts entry is
        // always added.
        if (CommonPhoneUtils.hasTelephonyHardware(getActivity())) {
            menuManager.addEntry(new MenuEntry(getActivity(), WSFeatureConfig.ERestore_Sms, 0,
                    R.drawable.ws_sms, R.drawable.ws_sms_disabled, R.string.ws_menu_restore_sms, -1));
        }
        menuManager.addEntry(new MenuEntry(getActivity(), WSFeatureConfig.ERestore_Contacts, contactsTypeCode,
                R.drawable.ws_contacts, R.drawable.ws_contacts_disabled, R.string.ws_menu_restore_contacts, -1));
        menuItemIds = menuManager.getEntryIds(getActivity());

        // restoreManager must exist before addMenuRows, because each new row calls
        // onRestoreUpdated, which reads restore status and progress from it.
        restoreManager = RestoreManager.getInstance(getActivity(), this);
        restoreManager.initialize();
        this.setHasOptionsMenu(true);
        addMenuRows();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // pendingMenuId falls back to its current value when absent. The account arrays are
            // read only when the saved flag is set, and onSaveInstanceState always sets it.
            pendingMenuId = savedInstanceState.getInt(pendingMenuIdKey, pendingMenuId);
            boolean shouldShowMenu = savedInstanceState.getBoolean(
                    QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE.toString(), false);
            if (shouldShowMenu) {
                accountNames = savedInstanceState.getStringArray(accountNamesKey);
                accountTypes = savedInstanceState.getStringArray(accountTypesKey);
                accountIds = savedInstanceState.getIntArray(accountIdsKey);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle aOutState) {
        super.onSaveInstanceState(aOutState);
        // Always true, so every saved state carries the account arrays, which are still null if
        // the picker was never opened.
        aOutState.putBoolean(QuaveVexIntents.SHOW_MENU_SAVE_INSTANCE.toString(), true);
        aOutState.putStringArray(accountNamesKey, accountNames);
        aOutState.putStringArray(accountTypesKey, accountTypes);
        aOutState.putIntArray(accountIdsKey, accountIds);
        aOutState.putInt(pendingMenuIdKey, pendingMenuId);
    }

    @Override
    public void onClick(View aView) {
        // A row that is already restoring ignores further clicks; ids that map to no data type
        // skip this check.
        DataTypes dataType = toDataType(aView.getId());
        if (dataType != null) {
            BaseRestore restore = restoreManager.getRestore(dataType);
            if (restore != null && restore.isInProgress()) {
                Logger.debug("RestoreMenuFragment", "There is an restore task already running");
                return;
            }
        }

        // When the entry reports itself unavailable, the user is sent to the post-registration
        // screen instead of restoring.
        boolean locked = menuManager.getEntry(aView.getId()).isAvailable(getActivity());
        if (!locked) {
            Intent intent = CommonPhoneUtils.getPostRegistrationIntent(getActivity().getApplicationContext());
            startActivity(intent);
        } else {
            // Check for if the duplicate prompt is already shown, if true don't show prompt, else show prompt.
            if (DataStorage.getInstance(getActivity()).isDuplicatePromptShown()) {
                // The confirmation was already seen, so the flow goes straight to the PIN step.
                // When storage requires an unmetered network and none is available, the id is
                // parked in pendingActionId and the permission requester runs; its result under
                // code 15 calls startRestore.
                pendingMenuId = aView.getId();
                if (!storage.requiresUnmeteredNetwork() || new NetworkChecker(getActivity()).isAvailable(NetworkManager.Constraint.UnMetered)) {
                    startRestore(pendingMenuId);
                } else {
                    pendingActionId = aView.getId();
                    PermissionRequester.request(this, permissionRequestCode);
                }
            } else {
                // The first time through, showDialog leads to onCreateDialog and
                // createRestoreDialog, whose OK button continues the restore.
                showDialog(aView.getId());
            }
        }
    }

    /**
     * Launches the PIN activity under request code 11, with the duplicate warning as its reason;
     * onActivityResult goes on only for result 999. Ids other than 0 and 1, such as -1, do
     * nothing.
     */
    private void startRestore(final int menuId) {
        if ((menuId == (contactsTypeCode - 1)) || (menuId == contactsTypeCode)) {
            Logger.debug("RestoreMenuFragment", "Starting to Restore");
            DataTypes dataType = toDataType(menuId);
            // Fills the duplicate prompt with the data type's display name.
            String strMessage = StringFormatter.format(getString(R.string.ws_restore_duplicate_prompt), new String[]{dataType.toString(getActivity())});
            Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(getActivity());
            intent.putExtra(pinReasonExtra, strMessage);
            intent.putExtra(pinSubmitExtra, getString(R.string.ws_btn_continue_free));
            startActivityForResult(intent, 11);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return createRestoreDialog(id);
    }

    /**
     * Builds a non-cancelable confirmation for ids 0 and 1 and returns null for any other id. OK
     * runs restoreOrPickAccount, and Cancel dismisses the dialog under the same id.
     */
    private Dialog createRestoreDialog(final int menuId) {
        final DataTypes dataType = toDataType(menuId);
        Dialog dialog = null;
        if ((menuId == (contactsTypeCode - 1)) || (menuId == contactsTypeCode)) {
            String strMessage = StringFormatter.format(getString(R.string.ws_restore_duplicate_prompt), new String[]{dataType.toString(getActivity())});
            dialog = new AlertDialogBuilder(getActivity()).setTitle(R.string.ws_note)
                    .setCancelable(false).setMessage(strMessage)
                    .setPositiveButton(R.string.ok_string, contactsTypeCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            restoreOrPickAccount(menuId, dataType);
                        }
                    })
                    .setNegativeButton(R.string.ws_cancel, contactsTypeCode, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dismissDialog(menuId);
                        }
                    }).create();
        }
        return dialog;
    }

    private String getAccountTypeLabel(final String accountType) {
        // Uses the second dot-separated segment, capitalized, as the label
        String label = null;
        // For example, "com.example.sync" gives "Example" and "com.x" gives "X"; a type with fewer
        // than two segments gives null.
        String[] strArray = accountType.split("\\.");
        if (strArray.length > 1) {
            label = strArray[1];
            if (label.length() > 1) {
                label = label.substring(0, 1).toUpperCase() + label.substring(1);
            } else {
                label = label.toUpperCase();
            }
        }

        return label;
    }

    private void restoreOrPickAccount(final int menuId, final DataTypes dataType) {
        // For contacts on SDK level above 4, opens PopUpMenuActivity listing every contact account
        // and waits for pickAccountRequestCode. Otherwise, including every SMS restore, it
        // restores at once with a null account name and type.
        if (menuId == contactsTypeCode && CommonPhoneUtils.getSdkVersion(getActivity()) > 4) {
            Intent intentContactAccount = QuaveVexIntents.SHOW_POP_UP_MENU.getIntentObj(getActivity());
            intentContactAccount.putExtra("header", getString(R.string.ws_contact2_select_account_title));
            Vector<ContactAccount> ca = ContactAccounts.getAccounts(getActivity());

            // The arrays are replaced on every call, so the picker's result is resolved against
            // the list shown last.
            accountIds = new int[ca.size()];
            accountNames = new String[ca.size()];
            accountTypes = new String[ca.size()];
            String[] subText = new String[ca.size()];

            int i = 0;
            for (ContactAccount contactAccount : ca) {
                // Ids are 1-based. onActivityResult reads the picker's result code as one of these
                // ids and skips result 0 (RESULT_CANCELED).
                accountIds[i] = i + 1;
                accountNames[i] = contactAccount.getName();
                accountTypes[i] = contactAccount.getType();

                // Sub text uses fixed labels for the Google and Exchange types, a label built from
                // the type for other types beginning with "com.", and the raw type string
                // otherwise.
                if (contactAccount.getType().equalsIgnoreCase("com.google")) {
                    subText[i] = getString(R.string.ws_contact2_google_account_type);
                } else if (contactAccount.getType().equalsIgnoreCase("com.android.exchange")) {
                    subText[i] = getString(R.string.ws_contact2_exchange_account_type);
                } else if (contactAccount.getType().startsWith("com.")) {
                    subText[i] = getAccountTypeLabel(contactAccount.getType()) + " " + getString(R.string.ws_contact2_suffix);
                } else {
                    subText[i] = contactAccount.getType();
                }

                i++;
            }

            intentContactAccount.putExtra("ids", accountIds);
            intentContactAccount.putExtra("main_text", accountNames);
            intentContactAccount.putExtra("sub_text", subText);
            intentContactAccount.setClass(getActivity(), PopUpMenuActivity.class);
            startActivityForResult(intentContactAccount, pickAccountRequestCode);
        } else {
            restoreManager.restore(dataType, null, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK (-1) ends handling here for every request code; the rest of the method reacts
        // only to other result codes.
        if (resultCode == Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case pickAccountRequestCode:
                if (resultCode != Activity.RESULT_CANCELED) {
                    int idx = 0;

                    // The result code is a 1-based account id, so idx is resultCode - 1. For
                    // example, result 2 reads accountIds[1] = 2, giving idx 1.
                    idx = accountIds[resultCode - 1] - 1;
                    String name = accountNames[idx];
                    String type = accountTypes[idx];

                    // The localized phone-account label is replaced by the ContactAccounts phone
                    // name and type before restoring.
                    if (name.equalsIgnoreCase(getActivity().getString(R.string.ws_contact2_phone_account_name))) {
                        name = ContactAccounts.PHONE_ACCOUNT_NAME;
                        type = ContactAccounts.PHONE_ACCOUNT_TYPE;
                    }

                    if (Logger.isLoggable("RestoreMenuFragment", Log.DEBUG)) {
                        Logger.debug("RestoreMenuFragment", "Contact Account selected for restore. Name - " + name);
                        Logger.debug("RestoreMenuFragment", "Contact Account selected for restore. Type - " + type);
                    }
                    restoreManager.restore(DataTypes.CONTACTS, name, type);
                }
                break;
            case 11:
                // On 999 the restore resumes from pendingMenuId, which is kept across recreation
                // by the saved instance state.
                if (resultCode == 999) {
                    DataTypes dataInstance = toDataType(pendingMenuId);
                    if (dataInstance != null) {
                        restoreOrPickAccount(pendingMenuId, dataInstance);
                    }
                }
                break;
            case permissionRequestCode:
                if (Logger.isLoggable("RestoreMenuFragment", Log.DEBUG)) {
                    Logger.debug("RestoreMenuFragment", "saved action id is. " + pendingActionId);
                }
                // Runs whatever the result code is, so the PIN step follows the permission
                // request. Resetting to -1 stops a later result from reusing the id.
                startRestore(pendingActionId);
                pendingActionId = -1;
                break;
        }
    }

    /**
     * The inverse of toDataType: SMS maps to 0 and CONTACTS to 1, and any other type gives 0.
     */
    private int toMenuIndex(DataTypes dataType) {
        int id = 0;
        switch (dataType) {
            case SMS:
                id = 0;
                break;
            case CONTACTS:
                id = contactsTypeCode;
                break;
        }
        return id;
    }

    /**
     * Ids other than 0 and 1 give null.
     */
    private DataTypes toDataType(int menuIndex) {
        DataTypes dataType = null;
        switch (menuIndex) {
            case 0:
                dataType = DataTypes.SMS;
                break;

            case contactsTypeCode:
                dataType = DataTypes.CONTACTS;
                break;
        }
        return dataType;
    }

    /**
     * Adds no rows when the layout has no content_list. Each row uses this fragment as its click
     * listener, so onClick receives the row, whose id is its menu id.
     */
    private void addMenuRows() {
        LinearLayout content = this.getView().findViewById(R.id.content_list);
        if (content == null) {
            return;
        }
        for (int i = 0; i < menuItemIds.length; i++) {
            View row = createMenuRow(i, content);
            row.setOnClickListener(this);
            content.addView(row);
        }
    }

    /**
     * Inflates one row for position i and caches its child views in a RowViewHolder set as the
     * row's tag. Rows whose entry maps to a data type are registered in rowHolders and drawn from
     * restore state; any other row shows only its label.
     */
    public View createMenuRow(int i, ViewGroup parent) {
        MenuEntry menuEntry = menuManager.getEntry(menuItemIds[i]);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.main_menu_list_row, parent, false);
        final RowViewHolder rowHolder = new RowViewHolder();
        rowHolder.premiumLabel = (ImageView) row.findViewById(R.id.premium_label);
        rowHolder.menuRightIcon = (ImageView) row.findViewById(R.id.MenuRightIcon);
        rowHolder.icon = (ImageView) row.findViewById(R.id.icon);
        rowHolder.label = (TextView) row.findViewById(R.id.label);
        rowHolder.subLabel = (TextView) row.findViewById(R.id.subLabel);
        rowHolder.progressLayout = (LinearLayout) row.findViewById(R.id.ProgressLayout);
        rowHolder.progressBar = (ProgressBar) row.findViewById(R.id.MenuProgressBar);
        rowHolder.cancelButton = (ImageButton) row.findViewById(R.id.CancelButton);
        rowHolder.menuRightIcon.setVisibility(View.GONE);

        // The button's own id is set to the menu id below, so this handler recovers the data type
        // from view.getId(). It hides the progress views at once rather than waiting for a
        // callback.
        rowHolder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int id = view.getId();
                rowHolder.progressBar.setVisibility(View.GONE);
                rowHolder.progressLayout.setVisibility(View.GONE);
                restoreManager.cancel(toDataType(id));
            }
        });
        row.setTag(rowHolder);

        DataTypes type = toDataType(menuEntry.id);
        if (type != null) {
            rowHolder.cancelButton.setId(menuItemIds[i]);
            rowHolders.put(type, rowHolder);
            // Fills the icon, label, status and progress from the current restore state straight
            // away.
            onRestoreUpdated(type); // Update UI
        } else {
            rowHolder.label.setText(menuEntry.getLabel());
            rowHolder.label.setPadding(rowHolder.icon.getPaddingLeft(), 10, 0, 10);
            rowHolder.menuRightIcon.setVisibility(View.GONE);
            rowHolder.icon.setVisibility(View.GONE);
            rowHolder.subLabel.setVisibility(View.GONE);
            rowHolder.progressBar.setVisibility(View.GONE);
            rowHolder.progressLayout.setVisibility(View.GONE);
            rowHolder.cancelButton.setVisibility(View.GONE);
        }
        row.setId(menuItemIds[i]);

        if (row != null)
        {
            // Background position code: 3 when the list has a single row, 1 for the first of
            // several, 2 for the last, and 0 for those between. For example, with two rows, row 0
            // gets 1 and row 1 gets 2.
            ViewBackgrounds.setBackground(row, R.drawable.bg_entry,
                    (i == 0) ? ((1 == menuItemIds.length) ? 3
                            : 1)
                            : ((i == menuItemIds.length - 1) ? 2
                            : 0));

        }

        // The premium badge is shown only when freemium feature 1 is on, the license type is
        // neither 3 nor 4, the entry requires premium, and isFeaturePremium is false. License type
        // 2 also adds the expired sub text.
        if (ConfigManager.getInstance(getActivity()).hasFreemiumFeature(1)) {
            final LicenseManager licenseManager = new LicenseManager(getActivity());
            if (licenseManager.getLicenseType() == 3 || licenseManager.getLicenseType() == 4
                    || !menuEntry.requiresPremium(getActivity())
                    || isFeaturePremium()) {
                rowHolder.premiumLabel.setVisibility(View.GONE);
            } else {
                if (licenseManager.getLicenseType() == 2) {
                    // The mask drops the alpha byte so that %06X writes six hex digits; for
                    // example, a color of 0xFF808080 becomes "#808080".
                    String strColor = String.format("<font color=\"#%06X\">%s</font>",
                            0xFFFFFF & getActivity().getResources().getColor(R.color.subtext_disabled_feature),
                            getActivity().getString(R.string.feature_expired_subtext));
                    rowHolder.subLabel.setText(Html.fromHtml(strColor));
                    rowHolder.subLabel.setVisibility(View.VISIBLE);
                }
                rowHolder.premiumLabel.setVisibility(View.VISIBLE);
            }
        } else {
            rowHolder.premiumLabel.setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public void onRestoreUpdated(final DataTypes dataType) {
        if (dataType == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rowHolders == null) {
                    return;
                }
                final RowViewHolder rowHolder = rowHolders.get(dataType);

                if (rowHolder != null) {
                    int index = toMenuIndex(dataType);
                    MenuEntry menuEntry = menuManager.getEntry(index);

                    rowHolder.icon.setImageResource(menuEntry.iconResId);
                    rowHolder.label.setText(menuEntry.getLabel());
                    // An empty status hides the sub label. Any other status, null included, is
                    // shown after a 200 ms delay, and progress is updated both now and again in
                    // that delayed step.
                    if (restoreManager.getStatus(dataType) != null && restoreManager.getStatus(dataType).equalsIgnoreCase("")) {
                        rowHolder.subLabel.setVisibility(View.GONE);
                    } else {
                        rowHolder.subLabel.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                rowHolder.subLabel.setText(restoreManager.getStatus(dataType));
                                rowHolder.subLabel.setVisibility(View.VISIBLE);
                                updateRowProgress(rowHolder, dataType);
                                rowHolder.subLabel.getRootView().invalidate();
                            }
                        }, 200);
                    }
                    updateRowProgress(rowHolder, dataType);
                }
            }
        });
    }

    /**
     * The progress bar, cancel button and progress layout are shown together while isRestoring is
     * true and hidden together otherwise.
     */
    private void updateRowProgress(RowViewHolder rowHolder, DataTypes dataType) {
        if (!restoreManager.isRestoring(dataType)) {
            rowHolder.progressBar.setVisibility(View.GONE);
            rowHolder.cancelButton.setVisibility(View.GONE);
            rowHolder.progressLayout.setVisibility(View.GONE);
        } else {
            rowHolder.progressBar.setVisibility(View.VISIBLE);
            rowHolder.cancelButton.setVisibility(View.VISIBLE);
            rowHolder.progressLayout.setVisibility(View.VISIBLE);
        }

        rowHolder.progressBar.invalidate();
        rowHolder.cancelButton.invalidate();

    }

    @Override
    public void onRestoreProgress(final DataTypes dataType, final int progress, final int max) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (rowHolders == null) {
                    return;
                }

                final RowViewHolder rowHolder = rowHolders.get(dataType);
                if (rowHolder != null) {
                    rowHolder.progressBar.setMax(max);
                    rowHolder.progressBar.setProgress(progress);
                    // Re-showing the status label delayed keeps the row visibly refreshed
                    if (restoreManager.getStatus(dataType) != null && restoreManager.getStatus(dataType).equalsIgnoreCase("")) {
                        rowHolder.subLabel.setVisibility(View.GONE);
                    } else {
                        rowHolder.subLabel.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                rowHolder.subLabel.setText(restoreManager.getStatus(dataType));
                                rowHolder.subLabel.setVisibility(View.VISIBLE);
                            }
                        }, 200);
                    }
                }
            }
        });
    }

    @Override
    public void onMenuItemUpdated(int menuItemId) {
        // Menu ids with no data type become null, which onRestoreUpdated drops.
        onRestoreUpdated(toDataType(menuItemId));
    }

    @Override
    public void onActionProgress(int actionId, int progress, int max) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the refresh item with id 1, which onOptionsItemSelected handles.
        menu.add(0, 1, 0, R.string.refresh_string);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 1:
                // Refreshes the statistics for every row with a data type and redraws it; only
                // item 1 returns true.
                for (int menuId : menuItemIds) {
                    DataTypes dataType = toDataType(menuId);
                    if (dataType != null) {
                        restoreManager.refreshStats(dataType);
                        onRestoreUpdated(dataType);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public String[] getPermissions() {
        // Returns null when detached. READ_CONTACTS is listed when at least one entry exists, and
        // READ_SMS when telephony exists and there are at least two entries; entries are counted,
        // not checked by type.
        if (getActivity() == null) {
            return null;
        } else {
            Set<String> permissionsSet = new HashSet<String>();
            int[] menus = menuManager.getEntryIds(getActivity());
            if (menus.length >= 1) {
                permissionsSet.add(Manifest.permission.READ_CONTACTS);

                if (CommonPhoneUtils.hasTelephonyHardware(getActivity()) && (menus.length >= 2)) {
                    permissionsSet.add(Manifest.permission.READ_SMS);
                }
            }
            return permissionsSet.toArray(new String[0]);
        }
    }

    @Override
    public String getTrigger() {
        return "Restore";
    }

    /**
     * Holds one row's child views, found once in createMenuRow, so callbacks can update that row
     * directly.
     */
    private class RowViewHolder {
        LinearLayout progressLayout;
        ImageView icon;
        ImageView menuRightIcon;
        ImageView premiumLabel;
        TextView label;
        TextView subLabel;
        ProgressBar progressBar;
        ImageButton cancelButton;
    }
}
