package com.zenrivio.app;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.FragmentPermissions;
import com.zenrivio.framework.resources.R;

import java.util.List;

/**
 * An activity of named toolkit fragments: its main pane (the fragment of id mainPane), fragments
 * found and opened by their name, and a back stack that Back pops.
 */
public class BaseFragmentActivity extends BaseActivity {
    /** The main pane's fragment, once attached. */
    protected FragmentEx mainFragment;

    private FragmentManagerEx mFragmentManagerEx;
    private boolean mClearingBackStack = false;

    public FragmentManagerEx getFragmentManagerEx() {
        if (mFragmentManagerEx == null) {
            mFragmentManagerEx = new FragmentManagerEx(getSupportFragmentManager());
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        mClearingBackStack = false;
                    }
                }
            });
        }
        return mFragmentManagerEx;
    }

    @Override
    public void onAttachFragment(FragmentRef ref) {
        super.onAttachFragment(ref);
        if (ref.getId() == R.id.mainPane && ref.getFragment() instanceof FragmentEx) {
            mainFragment = (FragmentEx) ref.getFragment();
        }
    }

    /** The fragment of this screen (at any depth) of that name, or null. */
    public FragmentRef getFragmentRef(String name) {
        Fragment f = findByName(getSupportFragmentManager(), name);
        return f != null ? new FragmentRef(f) : null;
    }

    private static Fragment findByName(FragmentManager fm, String name) {
        List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof FragmentPermissions && TextUtils.equals(name, ((FragmentPermissions) f).getName())) {
                return f;
            }
        }
        for (Fragment f : fragments) {
            if (f.isAdded()) {
                Fragment child = findByName(f.getChildFragmentManager(), name);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Opens the named fragment: an action fragment takes its action. */
    public void openFragment(String name) {
        FragmentRef ref = getFragmentRef(name);
        if (ref != null && ref.getFragment() instanceof ActionFragment) {
            ((ActionFragment) ref.getFragment()).takeAction();
        }
    }

    /** Shows the fragment named "default" again. */
    protected void showDefaultFragment() {
        FragmentRef ref = getFragmentRef("default");
        if (ref != null && ref.getFragment() instanceof FragmentEx && ref.isHidden()) {
            ((FragmentEx) ref.getFragment()).setHidden(false);
        }
    }

    /** Whether the "default" fragment takes its action on a fresh start. */
    protected boolean shouldTakeDefaultAction() {
        return true;
    }

    protected boolean hasBackStack() {
        return getFragmentManagerEx().getBackStackEntryCount() > 0;
    }

    /** While set, the pops under way are a clearing of the stack and report nothing. */
    protected void setClearingBackStack(boolean clearing) {
        mClearingBackStack = clearing;
    }

    /** Called after Back popped the back stack, with the main pane. */
    protected void onBackStackPopped(FragmentRef ref) {
    }

    /** Back pops the back stack first. */
    @Override
    public boolean onCustomBackPressed() {
        if (hasBackStack() && getSupportFragmentManager().popBackStackImmediate()) {
            if (!mClearingBackStack) {
                onBackStackPopped(mainFragment != null ? new FragmentRef(mainFragment) : null);
            }
            return true;
        }
        return super.onCustomBackPressed();
    }
}
