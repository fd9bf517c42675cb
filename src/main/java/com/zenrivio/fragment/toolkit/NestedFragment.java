package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.fragment.FragmentFactory;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.framework.resources.R;

/**
 * NestedFragment supports nested fragments that are declared in xml and
 * created or re-attached each time the layout is inflated.
 * <p>Nested fragments which implement the inflatable interface get their
 * onInflate2() method invoked on every inflation. Each declared fragment needs
 * an android:id or an android:tag.</p>
 *
 */
public class NestedFragment extends BaseFragment implements LayoutInflater.Factory2, HiddenChangeObservable.HiddenChangedObserver {
    private static final String TAG = "NestedFragment";
    private static final String TAG_FRAGMENT = "fragment";

    private FragmentManagerEx mFragmentManager;
    private FragmentTransactionEx mTransaction;
    private Bundle mSavedInstanceState;
    private DummyViewGroup mDummyView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // The clone keeps the factory off the activity's inflater.
        inflater = inflater.cloneInContext(getActivity());
        // Each fragment tag becomes a FrameLayout built from the same attributes. It keeps the
        // android:id that later transactions add children into.
        // Factory2, so that it comes before the activity's own view factory.
        inflater.setFactory2(new FragmentViewFactory());
        return inflater.inflate(mAttrLayout, container, false);
    }

    /**
     * Inflates the layout once more with this fragment as the factory, so that the
     * declared nested fragments are created or re-attached. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the members below are set, so it can't rely on them.
        onPreInflation(savedInstanceState);

        boolean success = false;
        try {
            mFragmentManager = getChildFragmentManagerEx();
            mTransaction = mFragmentManager.beginTransaction();
            // These members are only read by onCreateView(String, ...) and createFragment during
            // the inflate call below. The finally block clears them.
            mSavedInstanceState = savedInstanceState;
            mDummyView = new DummyViewGroup(getActivity());

            LayoutInflater inflater = getActivity().getLayoutInflater().cloneInContext(getActivity());
            inflater.setFactory2(this);
            // Second pass over the same layout. The dummy parent discards every view, so its only
            // effect is one onCreateView call per tag.
            inflater.inflate(mAttrLayout, mDummyView, false);

            // Re-attaching existing fragments adds nothing, so the commit is skipped when only
            // re-attaching.
            if (!mTransaction.isEmpty())
                mTransaction.commit();
            success = true;

        } catch (Exception e) {
            // success stays false, for example when a tag lacks both android:id and android:tag.
            // onPostInflation still runs.
            Logger.error(TAG, "onActivityCreated()", e);
        } finally {
            mTransaction = null;
            mFragmentManager = null;
            mSavedInstanceState = null;
            mDummyView = null;
        }

        onPostInflation(success);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Every tag returns the dummy group. It ignores addView and setLayoutParams, so this pass
        // builds no real views.
        if (!TAG_FRAGMENT.equals(name))
            return mDummyView;

        String params = attrs.getAttributeValue(null, "class");
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Fragment);
        // The class attribute wins over android:name.
        if (params == null) {
            params = a.getString(R.styleable.Fragment_android_name);
        }
        int containerId = a.getResourceId(R.styleable.Fragment_android_id, -1);
        String tag = a.getString(R.styleable.Fragment_android_tag);
        a.recycle();

        // An id or tag is required so the fragment can be found again on the next inflation
        // instead of being added twice.
        if (tag == null && (-1 == containerId))
            throw new IllegalArgumentException(attrs.getPositionDescription()
                    + ": Must specify unique android:id or android:tag");

        onFragmentInfalted(createFragment(params, context, attrs, containerId, tag));
        return mDummyView;
    }
    
    @Override
    public void onHiddenChanged(FragmentRef fragment) {
        // Events for this fragment's own id are ignored. For other children, the placeholder
        // container with the child's id is shown or hidden.
        if (null != fragment && null != fragment.getFragment() && fragment.getId() != getId()) {
            View view = getView();
            if (null != view) {
                View childView = view.findViewById(fragment.getId());
                if (null != childView) {
                    childView.setVisibility(fragment.isHidden() ? View.GONE : View.VISIBLE);
                }
            }
        }
    }
    
    protected void onFragmentInfalted(FragmentRef fragment) {
        if (fragment.getFragment() instanceof HiddenChangeObservable) {
            ((HiddenChangeObservable) fragment.getFragment())
                    .setOnHiddenChangedObserver(this);
        }
    }
    
    private FragmentRef createFragment(String params, Context context, AttributeSet attrs, int containerId, String tag){
        FragmentRef fragment = null;

        // When both are given, the tag is used for the lookup.
        if (null != tag) {
            fragment = mFragmentManager.findFragmentByTag(tag);
        } else {
            fragment = mFragmentManager.findFragmentById(containerId);    
        }

        if (fragment == null) {
            fragment = FragmentFactory.create(context, params);
            Object o = fragment.getFragment();
            if (o instanceof DetachObservable)
                ((DetachObservable) o).onInflate2((Activity) context, attrs, null);
            else if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "Inflating an non-CapabilityInflatable fragment - " + params);
            }
            // Without an android:id, the child is added to the container with this fragment's own
            // id.
            int id = (-1 == containerId) ? getId() : containerId;
            mTransaction.add(id, o, tag);
        } else {
            Object o = fragment.getFragment();
            if (o instanceof DetachObservable)
                ((DetachObservable) o).onInflate2((Activity) context, attrs, mSavedInstanceState);
            else if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "Re-inflating a non-CapabilityInflatable fragment - " + params);
            }
        }
        
        return fragment;
    }

    /**
     * Do anything that should happen before fragment inflation.
     * @param savedInstanceState The saved state
     */
    protected void onPreInflation(Bundle savedInstanceState) {
    }
    
    /**
     * Do anything that should happen after fragment inflation.
     * @param success <b>true</b> if success; otherwise <b>false</b>
     */
    protected void onPostInflation(boolean success) {
    }
    
    /**
     * This viewgroup is used to fake something that inflator 
     * will interact with during fragment inflation.
     */
    private static final class DummyViewGroup extends ViewGroup {
        
        public DummyViewGroup(Context context) {
            super(context);
        }

        /**
         * The addView overrides do nothing, so inflated children are dropped.
         */
        @Override
        public void addView(View child) {
        }
        
        @Override
        public void addView(View child, int index, LayoutParams params) {
        }
        
        @Override
        public void addView(View child, LayoutParams params) {
        }
        
        @Override
        public void setLayoutParams(LayoutParams params) {
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }

    private static final class FragmentViewFactory implements LayoutInflater.Factory2 {

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            return onCreateView(name, context, attrs);
        }
        
        /**
         * Replaces each fragment tag with a plain FrameLayout placeholder.
         */
        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            if ("fragment".equals(name))
                return new FrameLayout(context, attrs);
            return null;
        }
    }
}
