/*
 * Shows the security state of the current Wi-Fi network as a header, an icon, a title, a
 * description and a recommendations area. A WifiHelper obtained in onInitializeAttributes supplies
 * the current access point and risk level, and the fragment listens to it between onStart and
 * onStop. onResume and the helper callbacks go through refreshFragment or updateRiskState to one
 * of four show methods. Each show method posts its view changes through TaskRunner and uses the
 * view fields bound in onCreateView. Medium risk first shows the unsecured state with NONE, after
 * which a background OpenWifiScanner check may repaint it as WEP; clicks on the recommendations
 * open attack help at High risk and a help dialog otherwise.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.sa.resources.R;
import com.zenrivio.sdk.wifi.content.AccessPoint;
import com.zenrivio.sdk.wifi.impl.scanner.OpenWifiScanner;
import com.zenrivio.sdk.wifi.network.WifiConnection;
import com.zenrivio.sdk.wifi.impl.result.WifiAuthType;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.wifi.WifiHelper;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifi.ui.WifiAttackHelpOutActivity;
import com.ixsarix.utils.CommonPhoneUtils;

public class WiFiSecurityStateFragment extends BaseFragment implements View.OnClickListener,
        WifiHelper.Listener {
    private static final String LOG_TAG = "WiFiSecurityStateFragment";
    /**
     * Set in onInitializeAttributes; only onStart and onStop check it for null, and every other
     * method dereferences it directly.
     */
    private WifiHelper wifiSecurityManager;
    private View activityContainer, activityThreatType;
    private ViewGroup wifiHeader, recommendationsContainer;
    private ImageView threatIcon;
    private TextView activityTitle, activityDescription, recommendations;
    /**
     * One animation object shared by the activity and recommendation containers; it moves a view
     * 100 pixels down over 200 ms, the same delay the show methods wait before hiding that view.
     */
    private TranslateAnimation slideAnimation;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        wifiSecurityManager = WifiHelper.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base class returns no view, the view fields stay unbound, so the show methods
        // rely on this path having completed.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }
        wifiHeader = view.findViewById(R.id.sa_wifi_header);
        recommendationsContainer = view.findViewById(R.id.recommendations_container);
        activityContainer = view.findViewById(R.id.activity_container);
        threatIcon = view.findViewById(R.id.threat_icon);
        activityTitle = view.findViewById(R.id.activity_title);
        activityDescription = view.findViewById(R.id.activity_description);
        activityThreatType = view.findViewById(R.id.activity_threat_type);
        recommendations = view.findViewById(R.id.recommendations);
        recommendations.setOnClickListener(this);

        // The arguments are fromX, toX, fromY, toY in pixels, so only the vertical position
        // changes, from 0 to 100.
        slideAnimation = new TranslateAnimation(0.0f, 0.0f,
                0.0f, 100.0f);
        slideAnimation.setDuration(200L);
        recommendations.setOnClickListener(this);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wifiSecurityManager != null) {
            // The listener is added before the risk level is read, so a change after this read
            // still reaches the fragment through a callback.
            wifiSecurityManager.addListener(this);

            // a medium risk network may be WEP-encrypted, so check the current network directly
            if (wifiSecurityManager.getRiskLevel() == WifiRisk.RiskLevel.Medium) {
                checkWepRisk(wifiSecurityManager.getAccessPoint());
            }
        }
    }

    @Override
    public void onResume() {
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "onResume");
        }
        super.onResume();
        // Repaints from the helper's current state on each resume, because changes made while
        // stopped were not delivered.
        refreshFragment();
    }

    @Override
    public void onPause() {
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "onPause");
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (wifiSecurityManager != null) {
            // Mirrors the addListener in onStart, so callbacks arrive only while the fragment is
            // started.
            wifiSecurityManager.removeListener(this);
        }

        super.onStop();
    }

    @Override
    public void onNetworkChanged(AccessPoint wifiNetwork) {
        // The new access point passed in is ignored; the state is read again from the helper.
        updateRiskState();
    }

    @Override
    public void onRiskChanged(WifiConnection wifiEvent, WifiRisk wifiRisk, Object o) {
        // A WifiAuthType in the third argument is shown directly; any other value, including null,
        // falls back to the helper's level, which for Medium shows NONE and starts a WEP check.
        if (wifiRisk.getRiskLevel() == WifiRisk.RiskLevel.Medium && o != null &&
                (o instanceof WifiAuthType)) {
            // auth type is available
            showUnsecuredState((WifiAuthType) o);
        } else {
            updateRiskState();
        }
    }

    @Override
    public void onStatusChanged() {
        refreshFragment();
    }

    /**
     * A quick check to see if the WiFi is WEP-encrypted.
     */
    private void checkWepRisk(final AccessPoint network) {
        if (network == null) {
            return;
        }

        final Context context = getContext();
        // The context is captured before submitting, and the scan runs on the background executor
        // instead of the calling thread.
        BackgroundExecutor.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                OpenWifiScanner analyzer = new OpenWifiScanner(context);
                WifiRisk risk = analyzer.scanSync(network);
                // Only a WepWifi result changes the display; a null result or any other risk type
                // leaves the unsecured NONE state in place.
                if (risk != null && risk.getRiskType() == WifiRisk.RiskType.WepWifi) {
                    showUnsecuredState(WifiAuthType.WEP);
                }
            }
        });
    }

    private void updateRiskState() {
        WifiRisk.RiskLevel riskLevel = wifiSecurityManager.getRiskLevel();

        // For example, Medium paints the unsecured state with NONE right away and then may repaint
        // it with WEP once the scan returns; levels other than the three cases leave the views as
        // they were.
        switch (riskLevel) {
            case High:
                showAttackState();
                break;
            case Low:
                showSafeState();
                break;
            case Medium:
                showUnsecuredState(WifiAuthType.NONE);
                checkWepRisk(wifiSecurityManager.getAccessPoint());
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the operational state of the fragment on any update changes.
     */
    private void refreshFragment() {
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG)) {
            Logger.d(LOG_TAG, "refreshFragment");
        }
        // Disconnection is decided only by the helper having no access point, before any risk
        // level is consulted.
        if (!hasWifiConnection()) {
            showDisconnectedState();
        } else {
            updateRiskState();
        }
    }

    private void showSafeState() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // A null summary means no description could be built, so the disconnected state is
                // painted instead.
                String wifiSummary = getWifiSummary();
                if (wifiSummary == null) {
                    showDisconnectedState();
                    return;
                }

                activityDescription.setText(wifiSummary);
                wifiHeader.setBackgroundResource(R.drawable.sa_wifi_safe_bg);
                threatIcon.setImageResource(R.drawable.secure_wifi);
                activityTitle.setText(R.string.sa_wifi_safe);

                recommendationsContainer.setVisibility(View.VISIBLE);
                recommendationsContainer.invalidate();
                recommendationsContainer.requestFocus();

                recommendations.setVisibility(View.VISIBLE);
                recommendations.invalidate();
                // The recommendation text ends hidden in the safe state, while its container stays
                // visible.
                recommendations.setVisibility(View.GONE);
                recommendations.requestFocus();

                activityContainer.setVisibility(View.VISIBLE);
                activityContainer.requestFocus();

                activityThreatType.setVisibility(View.VISIBLE);
                activityThreatType.requestFocus();
            }
        });
    }

    private void showUnsecuredState(final WifiAuthType authType) {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have left its activity while the WEP check ran.
                if (!isAdded()) {
                    return;
                }
                String wifiSummary = getWifiSummary();
                if (wifiSummary == null) {
                    showDisconnectedState();
                    return;
                }

                activityDescription.setText(wifiSummary);
                wifiHeader.setBackgroundResource(R.drawable.sa_wifi_remind_bg);
                threatIcon.setImageResource(R.drawable.unsecure_wifi);
                activityTitle.setText(R.string.wifi_general_description_unsecured);

                recommendationsContainer.setVisibility(View.VISIBLE);
                recommendationsContainer.invalidate();
                recommendationsContainer.requestFocus();

                // The slide and the delayed hide use the same 200 ms, so the container disappears
                // as the slide ends.
                activityContainer.startAnimation(slideAnimation);
                activityContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityContainer.setVisibility(View.GONE);
                    }
                }, 200L);

                activityThreatType.setVisibility(View.GONE);

                recommendations.setVisibility(View.VISIBLE);
                recommendations.invalidate();
                recommendations.requestFocus();

                // The open network suggestion is a string resource rendered as HTML into the
                // recommendations view.
                CommonPhoneUtils.setHtmlText(getContext(), recommendations, getString(R.string.open_wifi_suggestion));
            }
        });
    }

    private void showAttackState() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                String wifiSummary = getWifiSummary();
                if (wifiSummary == null) {
                    showDisconnectedState();
                    return;
                }

                activityDescription.setText(wifiSummary);
                wifiHeader.setBackgroundResource(R.drawable.sa_wifi_risk_bg);
                threatIcon.setImageResource(R.drawable.attack_wifi_in_app);
                activityTitle.setText(R.string.sa_wifi_attack);

                // Same slide-then-hide sequence as the unsecured state.
                activityContainer.startAnimation(slideAnimation);
                activityContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityContainer.setVisibility(View.GONE);
                    }
                }, 200L);

                recommendationsContainer.setVisibility(View.VISIBLE);
                recommendationsContainer.invalidate();
                recommendationsContainer.requestFocus();

                activityThreatType.setVisibility(View.GONE);

                recommendations.setVisibility(View.VISIBLE);
                // The attack recommendation comes from WifiUtils instead of a string resource, and
                // is also rendered as HTML.
                String wifiDescription = WifiUtils.getAttackRecommendation(getContext());
                CommonPhoneUtils.setHtmlText(getContext(), recommendations, wifiDescription);
            }
        });
    }

    private void showDisconnectedState() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other states, this one doesn't check for a summary, so it can serve
                // as their fallback.
                wifiHeader.setBackgroundResource(R.drawable.sa_wifi_disable_bg);
                threatIcon.setImageResource(R.drawable.bg_screen_grain);
                activityTitle.setText(R.string.sa_wifi_disconnected);
                // The description is cleared so no earlier network summary stays visible.
                activityDescription.setText("");
                recommendations.setVisibility(View.GONE);

                // Here the recommendations container is the one that slides out and is hidden
                // after 200 ms.
                recommendationsContainer.startAnimation(slideAnimation);
                recommendationsContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recommendationsContainer.setVisibility(View.GONE);
                    }
                }, 200L);

                activityThreatType.setVisibility(View.GONE);
            }
        });
    }

    private String getWifiSummary() {
        AccessPoint currentNetwork = wifiSecurityManager.getAccessPoint();
        // getSSID is only called when a current network exists; otherwise null is passed on to
        // buildDescription.
        return WifiUtils.buildDescription(currentNetwork != null ? currentNetwork.getSSID() : null);
    }

    /**
     * A connection means only that the helper reports a current access point.
     */
    private boolean hasWifiConnection() {
        return wifiSecurityManager.getAccessPoint() != null;
    }

    @Override
    public void onClick(View view) {
        // The risk level is read when the click happens, not when the state was painted, so the
        // action follows the helper's latest level.
        if (view.getId() == R.id.recommendations &&
                WifiRisk.RiskLevel.High == wifiSecurityManager.getRiskLevel()) {
            // High risk: open the attack help screen.
            WifiAttackHelpOutActivity.startHelpActivity(getActivity());
        } else if (view.getId() == R.id.recommendations) {
            showContextualHelp();
        }
    }

    private void showContextualHelp() {
        // The layout is inflated with no parent, because the dialog supplies the container for it.
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View helpView = li.inflate(R.layout.sa_safe_wifi_contextual_help, null);

        AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(getContext());
        // The dialog can't be cancelled, so only the got-it button, which dismisses it, closes it;
        // an icon id of 0 is passed.
        builder.setIcon(0).setView(helpView).setCancelable(false).setPositiveButton(R.string.got_it, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialogCompat dlg = builder.create();

        dlg.show();
    }


}
