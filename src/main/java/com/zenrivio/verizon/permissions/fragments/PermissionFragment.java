/*
 * Renders a full-screen permission guide that lists the permissions passed in the fragment's
 * "permissions" argument array. onCreateView inflates the layout, bindViews caches its views and
 * reads the user name, and setupContent fills the two lookup maps and the fixed texts. All of
 * these must run before refreshUi, which onStart calls to rebuild one row per permission from
 * those maps and to show or hide the secondary button according to the host intent. The class is
 * abstract, and subclasses implement View.OnClickListener, which receives clicks on the learn-more
 * text.
 */
package com.zenrivio.verizon.permissions.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.utils.CustomTypefaceSpan;
import com.zenrivio.verizon.view.FontLoader;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.DataStorage;
import com.quavevex.suite.R;

import java.util.HashMap;

public abstract class PermissionFragment extends AbstractPermissionFragment implements View.OnClickListener {

    private final static String logTag = PermissionFragment.class.getSimpleName();

    protected TextView descriptionView;
    protected LinearLayout permissionsLayout;
    protected TextView statementView;
    protected Button primaryButton;
    protected Button secondaryButton;
    private TextView learnMoreView;
    private TextView permissionNeededLabel;

    /**
     * Map permission names to string resource ids for each row's label and description; refreshUi
     * looks rows up here, so every permission it shows needs an entry in both maps.
     */
    protected HashMap<String, Integer> permissionLabels = new HashMap();
    protected HashMap<String, Integer> permissionDescriptions = new HashMap();

    protected String userName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.consolidated_permission_guide, container, false);
        // bindViews must precede setupContent, which writes to learnMoreView,
        // permissionNeededLabel and statementView.
        bindViews(view);
        setupContent();
        return view;
    }

    private void bindViews(View view) {
        descriptionView = view.findViewById(R.id.consolidated_permission_description);
        permissionsLayout = view.findViewById(R.id.consolidated_permissions_layout);
        statementView = view.findViewById(R.id.consolidated_permission_statement);
        primaryButton = view.findViewById(R.id.primary_button);
        secondaryButton = view.findViewById(R.id.secondary_button);

        userName = DataStorage.getInstance(view.getContext()).getUserName();
        learnMoreView = view.findViewById(R.id.learn_more);
        permissionNeededLabel = view.findViewById(R.id.label_permission_needed);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding on every start makes the rows follow the current arguments and intent each
        // time the fragment becomes visible.
        refreshUi();
    }

    private void setupContent() {
        //setup labels for permissions
        permissionLabels.put(Manifest.permission.READ_PHONE_STATE, R.string.permission_phone);
        permissionLabels.put(Manifest.permission.READ_SMS, R.string.permission_SMS);
        permissionLabels.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_storage);
        permissionLabels.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location);
        permissionLabels.put(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, R.string.permission_accessibility);

        //setup descriptions for permissions
        permissionDescriptions.put(Manifest.permission.READ_PHONE_STATE, R.string.phone_permission_description);
        permissionDescriptions.put(Manifest.permission.READ_SMS, R.string.sms_permission_description);
        permissionDescriptions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.storage_permission_description);
        permissionDescriptions.put(Manifest.permission.ACCESS_FINE_LOCATION, R.string.location_permission_description);
        permissionDescriptions.put(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, R.string.accessibility_desc);

        //setup learn more
        String learnMoreMessage = getString(R.string.vz_consolidated_permission_needed_learn_more);
        learnMoreView.setText(Html.fromHtml(learnMoreMessage));
        // Clicks on the learn-more text go to this fragment's onClick, which subclasses provide.
        learnMoreView.setOnClickListener(this);
        // A transparent highlight hides the tap highlight on the link, and links render black
        // instead of in the theme colour.
        learnMoreView.setHighlightColor(Color.TRANSPARENT);
        learnMoreView.setLinkTextColor(Color.BLACK);

        //setup permission needed label
        String permissionNeededLabelString = getString(R.string.vz_secure_permission_guide_title);
        permissionNeededLabel.setText(Html.fromHtml(permissionNeededLabelString));

        //setup statement with the accept text in bold
        if (!SettingsStore.getInstance(getActivity()).isTermsAccepted()) {
            String acceptText = getString(R.string.accept);
            String fontName = getString(R.string.vsm_bold_font);
            Spanned spanned =
                    Html.fromHtml(getString(R.string.vz_consolidated_permission_statement, getString(R.string.app_name)));
            String statement = spanned.toString();
            // The offset is found in the plain string but applied to a SpannableString built from
            // the same Spanned, so both share character positions; the statement must contain the
            // accept text for the range to be valid. For example, accept text at index 12 with
            // length 6 styles characters 12 through 17.
            int boldTextStart = statement.indexOf(acceptText);
            Spannable spannableStatement = new SpannableString(spanned);
            spannableStatement.setSpan(new CustomTypefaceSpan(fontName,
                            FontLoader.getTypeface(getActivity(), fontName)),
                    boldTextStart,
                    boldTextStart + acceptText.length(),
                    0);
            statementView.setText(spannableStatement);
        }
    }

    @Override
    protected void refreshUi() {
        //create permission labels
        Logger.debug(logTag, "Updating permission UI");
        // Clearing first keeps repeated onStart calls from stacking duplicate rows.
        permissionsLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String[] permissions = getArguments().getStringArray("permissions");

        // if null, log error
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {

                // These three never get a row, and none of them has an entry in the lookup maps.
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)||
                    permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)||
                    permission.equals(Manifest.permission.READ_PHONE_NUMBERS)) {
                        continue;
                }

                Logger.debug(logTag, "Permission: " + permission + ", NOT granted, adding in UI");

                // Inflated without a parent, so addView gives the row the container's default
                // layout params.
                View permissionElement = inflater.inflate(R.layout.permission_entry, null);

                // add labels & descriptions
                TextView labelView = permissionElement.findViewById(R.id.permission_label);
                labelView.setText(permissionLabels.get(permission));
                // This local shadows the field of the same name and refers to the row's own
                // description view.
                TextView descriptionView = permissionElement.findViewById(R.id.permission_description);
                descriptionView.setText(permissionDescriptions.get(permission));

                permissionsLayout.addView(permissionElement);
            }
        } else {
            // An absent or empty array leaves the list empty and only logs an error.
            Logger.error(logTag, "PERMISSION_GUIDE_EXTRA_PERMISSIONS null");
        }

        //setup close button
        Intent intent = getActivity().getIntent();
        // Without an intent, the secondary button keeps its current visibility; the extra defaults
        // to false, so the button is shown unless a caller explicitly disables it.
        if (intent != null) {
            if (intent.getBooleanExtra("DISABLE_CLOSE_BUTTON", false)) {
                secondaryButton.setVisibility(View.GONE);
            } else {
                secondaryButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
