package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.util.ListenerList;
import com.zenrivio.framework.resources.R;
import com.zenrivio.fragment.FragmentFactory;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.utils.Identifiable;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Defines some fundamental properties of {@code BaseFragment}, which is the
 * basis of the toolkit.
 *
 * <pre>
 * Inheritable fragment attributes are listed as follows:
 *     name       - The name of the fragment.
 *     layout     - The layout of the fragment.
 *     featureUri - The feature URI of the fragment.
 * </pre>
 */
public abstract class BaseFragment extends DialogicFragment implements DetachObservable, FragmentPermissions, HiddenChangeObservable,
        Identifiable {

    protected String mAttrName = "";
    protected int mAttrLayout = 0; // no layout
    protected String mAttrFeature = "";

    private boolean mHasInitializedAttributes = false;
    private FeatureUri mFeaturesUri = FeatureUri.DEFAULT;
    /**
     * Observers are held weakly, so the fragment never keeps an observer alive. An observer that
     * has been collected is skipped.
     */
    private final ListenerList<WeakReference> mDetachObserver = new ListenerList<WeakReference>(1);
    private final ListenerList<WeakReference> mHiddenChangedObserver = new ListenerList<WeakReference>(1);

    /**
     * Get the unique name of this fragment.
     * 
     * @return The fragment name.
     */
    @Override
    public String getName() {
        return mAttrName;
    }

    /**
     * Set an observer to be notified when the fragment is detached.
     * 
     * @param observer The detach observer.
     */
    @Override
    public void setOnDetachObserver(DetachObserver observer) {
        mDetachObserver.add(new WeakReference(observer));
    }

    /**
     * Set an observer to be notified when the fragment's hidden changed.
     * 
     * @param observer The hidden changed observer.
     */
    @Override
    public void setOnHiddenChangedObserver(HiddenChangedObserver observer) {
        mHiddenChangedObserver.add(new WeakReference(observer));
    }

    /**
     * Set visibility of view.
     * 
     * @param visibility Can be View.VISIBLE, View.INVISIBLE, View.GONE.
     */
    @Override
    public void setVisibility(int visibility) {
        View view = getView();
        if (view != null) {
            int viewVisibility = view.getVisibility();
            // onVisibilityChanged fires only on a real change, not on repeated calls with the same
            // value.
            if (visibility != viewVisibility) {
                view.setVisibility(visibility);
                onVisibilityChanged(visibility);
            }
        }
    }

    /**
     * Sub class can override this method for implemented underline visibility change detection
     *
     * @param visibility Can be View.VISIBLE, View.INVISIBLE, View.GONE.
     */
    protected void onVisibilityChanged(int visibility) {}

    /**
     * Re-create the feature URI when a feature attribute is set.
     *
     * @param context The context used to create the feature URI.
     */
    protected void checkFeatureUri(Context context) {

        // An empty feature attribute leaves the current URI in place.
        if (!TextUtils.isEmpty(mAttrFeature)) {
            mFeaturesUri = new FeatureUri(context, mAttrFeature);
        }
    }

    /**
     * Set the layout resource of the fragment.
     *
     * @param layoutId The layout resource ID.
     */
    public void setAttrLayout(int layoutId) {
        mAttrLayout = layoutId;
    }

    /**
     * Inflate attributes from XML node.
     *
     * @param context The context that is running the activity.
     * @param attrs AttributeSet used for retrieving params like layout,
     *            fragmentId from fragment attributes.
     * @param savedInstanceState if the fragment is being re-created from a
     *            previous saved state, this is the state.
     */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Attribute parsing is split out so that startFragment can run it for fragments created in
        // code, which have no XML.
        onInflate2(context, attrs, savedInstanceState);
    }

    /**
     * Inflate attributes from XML node.
     *
     * @param context The context that is running the activity.
     * @param attrs AttributeSet used for retrieving params like layout,
     *            fragmentId from fragment attributes.
     * @param savedInstanceState if the fragment is being re-created from a
     *            previous saved state, this is the state.
     */
    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        // Defaults from onInitializeAttributes are applied first, so XML attributes override them.
        makesureAttributesInitialized(context);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseFragment);
        final int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.BaseFragment_name) {
                mAttrName = a.getString(attr);
            } else if (attr == R.styleable.BaseFragment_layout) {
                mAttrLayout = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.BaseFragment_featureUri) {
                mAttrFeature = a.getString(attr);
            }
        }
        a.recycle();

        mFeaturesUri = new FeatureUri(context, mAttrFeature);
    }

    /**
     * Called when the fragment is attached to an activity.
     *
     * @param activity the activity whose state changed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This runs at most once, whichever of onInflate2 or onAttach comes first. Values read
        // from XML are therefore not reset here.
        makesureAttributesInitialized(activity);
    }

    /**
     * Inflate the view defined by layout attribute, if necessary.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     *            any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     *            UI should be attached to. The fragment should not add the
     *            view itself, but this can be used to generate the LayoutParams
     *            of the view.
     * @param savedInstanceState If non-null, this fragment is being
     *            re-constructed from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (mAttrLayout != 0) {
            // attachToRoot is false because the fragment framework adds the view to the container
            // itself.
            view = inflater.inflate(mAttrLayout, container, false);
        }
        else {
            // Without a layout, a GONE placeholder is returned so that callers always get a
            // non-null view.
            view = new View(getActivity().getApplicationContext());
            view.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Called when the fragment is detached from the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        for (WeakReference<DetachObserver> observerRef : mDetachObserver.snapshot()) {
            DetachObserver observer = observerRef.get();
            if (observer != null) {
                // A new FragmentRef is made for each observer, so observers must compare
                // getFragment() rather than the refs.
                observer.OnDetach(new FragmentRef(this));
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        for (WeakReference<HiddenChangedObserver> observerRef : mHiddenChangedObserver.snapshot()) {
            HiddenChangedObserver observer = observerRef.get();
            if (observer != null) {
                observer.onHiddenChanged(new FragmentRef(this));
            }
        }
        View view = this.getView();
        if (view != null) {
            int visibilty = view.getVisibility();
            // The hook is called only when the view's visibility already matches the new hidden
            // state. It receives the view's current visibility.
            if ((visibilty == View.VISIBLE) != hidden) {
                onVisibilityChanged(visibilty);
            }
        }
    }

    /**
     * Check if this fragment is visible by checking the feature flag.
     *
     * @return true if this fragment is visible; false otherwise.
     */
    protected boolean isFeatureVisible() {
        return mFeaturesUri.isVisible();
    }

    /**
     * Check if this fragment is enabled by checking the feature flag.
     *
     * @return true if this fragment is enabled; false otherwise.
     */
    protected boolean isFeatureEnable() {
        return mFeaturesUri.isEnabled();
    }

    /**
     * Check if current license is for a Premium user
     *
     * @return true if this license is for a Premium user.
     */
    protected boolean isFeaturePremium() {
        return mFeaturesUri.isPremium();
    }

    /**
     * Check if user is on paid license.
     *
     * @return true for paid users.
     */
    protected boolean isPaidUser(Context context) {
        LicenseManager config = new LicenseManager(context);
        return (config.getLicenseType() == 3)
                || (config.getLicenseType() == 4);
    }

    /**
     * Aggregated function for starting a fragment.
     *
     * @param fragmentManager The fragment manager used for the transaction.
     * @param fragClass The fragment class name.
     * @param fragContainerId The resource ID of fragment container view.
     * @param fragTag The fragment tag.
     * @param bundle The args to be passed to the target fragment.
     * @param fragStack The name of the back stack to add to, or null.
     * @return FragmentRef instance.
     * @throws Exception if an error occurs
     */
    protected final FragmentRef startFragment(FragmentManagerEx fragmentManager, String fragClass, int fragContainerId,
            String fragTag, Bundle bundle, String fragStack) throws Exception {
        // An existing fragment is matched by tag when one is given, otherwise by container id. It
        // is removed in the same transaction, so the new fragment replaces it.
        FragmentRef curFragRef = null;
        if (fragTag != null) {
            curFragRef = fragmentManager.findFragmentByTag(fragTag);
        } else {
            curFragRef = fragmentManager.findFragmentById(fragContainerId);
        }

        FragmentTransactionEx fragTrans = fragmentManager.beginTransaction();

        // if current fragment is with the same tag or same id as the new fragment, remove it first
        if (curFragRef != null) {
            fragTrans.remove(curFragRef.getFragment());
        }
        Activity context = getActivity();
        FragmentRef fragRef = FragmentFactory.instantiate(context, fragClass);
        if (bundle != null) {
            fragRef.setArguments(bundle);
        }
        // Initialize fragment params from attributes.
        Object frag = fragRef.getFragment();
        if (frag instanceof DetachObservable) {
            ((DetachObservable) frag).onInflate2(context, null, null);
        }
        fragTrans.add(fragContainerId, frag, fragTag);

        if (fragStack != null) {
            fragTrans.addToBackStack(fragStack);
        }
        // The commit is not executed immediately. ActionFragment runs executePendingTransactions
        // right after this call.
        fragTrans.commit();
        return fragRef;
    }

    // Implementations
    // ======================================================================

    private final void makesureAttributesInitialized(Context context) {
        if (!mHasInitializedAttributes) {
            onInitializeAttributes(context);
            mHasInitializedAttributes = true;
        }
    }

    protected void onInitializeAttributes(Context context) {
    }

    public String getTrigger() {
        return null;
    }

    @Override
    public String[] getPermissions() {
        return null;
    }

    public void rateTheApp() {
        // The background thread only posts back to the UI thread. The preference check and the
        // activity start both run there, with request code 9.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                BaseFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences prefs = getContext().getSharedPreferences("rate_the_app",
                                        Context.MODE_PRIVATE);
                                boolean doNotShow = prefs.getBoolean("dontshowagain", false);
                                if (!doNotShow) {
                                    BaseFragment.this.getActivity().startActivityForResult(
                                            QuaveVexIntents.APP_RATING.getIntentObj(BaseFragment.this.getContext()),
                                            9);
                                }
                            }
                        });
            }
        });
        executor.shutdown();
    }

}
