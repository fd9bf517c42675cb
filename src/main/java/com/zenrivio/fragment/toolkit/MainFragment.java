/*
 * Hosts a main screen that passes drawer queries to a child fragment, can start an AnimationFlow
 * whose class is named in the layout, and hides or shows a child fragment in answer to a
 * broadcast. Attributes are read during inflation and the flow starts once the activity exists,
 * after the view is built. A VisibilityReceiver is registered in onResume and unregistered in
 * onPause, so broadcasts are handled only while resumed. Each broadcast's extras are turned into a
 * call to applyFragmentVisibility, which changes both the child fragment and its FrameLayout
 * container.
 */
package com.zenrivio.fragment.toolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.drawer.DrawerController;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.framework.resources.R;
import com.zenrivio.widget.FrameLayout;

/**
 * MainFragment provides the main screen.
 *
 */
public class MainFragment extends GroupFragment implements DrawerController{

    /**
     * Implemented by the class named in the animation_flow attribute, which must have a public
     * no-argument constructor because it is built by reflection.
     */
    public interface AnimationFlow {
        void onFlowStart(Context context, FragmentManagerEx fm, View root);
        void onVisibilityChanged(boolean visible);
    }

    // optional animation flow created from the layout attribute
    private AnimationFlow animationFlow;

    /**
     * Defaults to true and can be overridden by the enable_animation_flow attribute; the value is
     * passed to onVisibilityChanged when the flow starts.
     */
    private boolean enableAnimationFlow = true;

    // child fragment that controls the drawer, if any
    private DrawerController attachedFragment;
    
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Only DrawerController children are kept, and a later one replaces an earlier one.
        if(fragment instanceof DrawerController){
            attachedFragment = (DrawerController)fragment;
        }
    }

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainFragment);
        String cls = a.getString(R.styleable.MainFragment_animation_flow);
        enableAnimationFlow =
                a.getBoolean(R.styleable.MainFragment_enable_animation_flow, enableAnimationFlow);
        a.recycle();

        // Any failure, including an absent attribute or a class that is not an AnimationFlow,
        // leaves animationFlow null; it is logged only at debug level, and no flow runs.
        try {
            animationFlow = (AnimationFlow) Class.forName(cls).getConstructor().newInstance();
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "exception when get the animation flow", e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Runs here rather than in onInflate2 because onFlowStart needs the activity, the child
        // fragment manager and the built view.
        startAnimationFlow();
    }

    @Override
    public void onDetach() {
        // Cleared before detaching so drawer calls made after detach fall back to the no-child
        // behaviour.
        attachedFragment = null;
        super.onDetach();
    }
    
    /* (non-Javadoc)
     * @see com.zenrivio.app.drawer.DrawerController#isDrawerOpen()
     */
    @Override
    public boolean isDrawerOpen() {
        // Reports false when no DrawerController child is attached.
        return null != attachedFragment && attachedFragment.isDrawerOpen();
    }

    /* (non-Javadoc)
     * @see com.zenrivio.app.drawer.DrawerController#closeDrawer()
     */
    @Override
    public void closeDrawer() {
        if (null != attachedFragment) {
            attachedFragment.closeDrawer();
        }
    }
    
    private void startAnimationFlow() {
        if (animationFlow != null) {
            animationFlow.onFlowStart(getActivity(), getChildFragmentManagerEx(), getView());
            // The order matters: the flow is set up first and only then given its initial
            // visibility.
            animationFlow.onVisibilityChanged(enableAnimationFlow);
        }
    }

    class VisibilityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra counts as false, so it hides the fragment.
            boolean showAds = intent.getBooleanExtra(EXTRA_DATA_ADS_VISIBLE, false);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "showThisFragment " + showAds);
            }
            // Each missing id extra becomes -1; a background of -1 is skipped in the show path.
            int frameLayoutId = intent.getIntExtra(FRAME_LAYOUT_ID, -1);
            int adsFragmentId = intent.getIntExtra(FRAGMENT_ID, -1);
            int frameLayoutBackGroundResId = intent.getIntExtra(FRAME_LAYOUT_DRAWABLE_ID, -1);
            int[] margins = intent.getIntArrayExtra(FRAME_LAYOUT_MARGINS);

            applyFragmentVisibility(showAds, adsFragmentId, frameLayoutId,
                    frameLayoutBackGroundResId, margins);
        }
    }

    private void applyFragmentVisibility(boolean showFragment, int fragmentId, int frameLayoutId,
            int backgroundResource, int[] frameLayoutMargins) {
        // Hiding acts only when the fragment is found and added; otherwise nothing changes.
        if (!showFragment) {
            Fragment fragment = getChildFragmentManager().findFragmentById(fragmentId);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "fragment not null " + Boolean.toString(fragment != null));
            }
            if (fragment != null && fragment.isAdded()) {
                getChildFragmentManager().beginTransaction().hide(fragment).commit();

                FrameLayout frameLayout = getView().findViewById(frameLayoutId);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "frameLayout not null " + Boolean.toString(frameLayout != null));
                }
                if (frameLayout != null) {
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);

                    // A 0 by 0 size with zero margins collapses the container so it takes no space
                    // while hidden.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    params.setMargins(0, 0, 0, 0);
                    frameLayout.setLayoutParams(params);
                }
            }
        } else {
            try {
                Fragment fragment = getChildFragmentManager().findFragmentById(fragmentId);
                if (fragment != null) {
                    FrameLayout frameLayout = getView().findViewById(frameLayoutId);
                    if (frameLayout != null) {
                        // Showing restores full width and content height, replacing any earlier
                        // parameters, including a collapsed size.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (backgroundResource != -1) {
                            frameLayout.setBackgroundResource(backgroundResource);
                        }
                        if (frameLayoutMargins != null) {
                            // The array is read as left, top, right, bottom and must hold at least
                            // four values; for example {8, 0, 8, 16} gives 8 on each side, no top
                            // margin and 16 at the bottom.
                            params.setMargins(frameLayoutMargins[0], frameLayoutMargins[1],
                                    frameLayoutMargins[2], frameLayoutMargins[3]);
                        }
                        frameLayout.setLayoutParams(params);
                    }
                    getChildFragmentManager().beginTransaction().show(fragment).commit();
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private VisibilityReceiver visibilityReceiver;

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume, and onPause unregisters that same instance.
        visibilityReceiver = new VisibilityReceiver();
        IntentFilter intentFilter = new IntentFilter(REMOVE_VIEW_ADS_ACTION);

        // LocalBroadcastManager is only used when it can be obtained; otherwise the context is used
        boolean localBroadcastFound = false;
        // The same SDK and availability check is repeated in onPause, so the receiver is
        // unregistered from whichever manager or context it was registered with.
        if(Build.VERSION.SDK_INT>=22) {
            try {
                LocalBroadcastManager.getInstance(getContext());
                localBroadcastFound = true;
            } catch (Exception e) {
                // do nothing
            }
        }

        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "localBroadcastFound "+ localBroadcastFound);
        }

        if(localBroadcastFound) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(visibilityReceiver, intentFilter);
        } else {
            getContext().registerReceiver(visibilityReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        boolean localBroadcastFound = false;
        if(Build.VERSION.SDK_INT>=22) {
            try {
                LocalBroadcastManager.getInstance(getContext());
                localBroadcastFound = true;
            } catch (Exception e) {
                // do nothing
            }
        }

        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "localBroadcastFound "+ localBroadcastFound);
        }

        if(localBroadcastFound) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(visibilityReceiver);
        } else {
            getContext().unregisterReceiver(visibilityReceiver);
        }
    }

    /**
     * Intent extra keys and the action that senders of the visibility broadcast must use.
     */
    public static final String EXTRA_DATA_ADS_VISIBLE = "ads visible";
    public static final String FRAME_LAYOUT_ID = "frame_layout_id";
    public static final String FRAGMENT_ID = "fragment_id";
    public static final String FRAME_LAYOUT_DRAWABLE_ID = "framelayout_drawable_id";
    public static final String FRAME_LAYOUT_MARGINS = "framelayout_margins";
    public static final String REMOVE_VIEW_ADS_ACTION = "com.zenrivio.action.RemoveViewAds";
    private static final String TAG = "MainFragment";
}
