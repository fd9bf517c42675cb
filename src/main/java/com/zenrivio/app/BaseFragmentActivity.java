package com.zenrivio.app;

import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.FragmentPermissions;
import com.zenrivio.framework.resources.R;

import java.util.List;

/**
 * An activity of named toolkit fragments: its main pane (the fragment of id mainPane), fragments
 * found and opened by their name, a back stack that Back pops, and the sub fragments (those laid
 * out in the view subPane) switched by name: beside the main pane on a large screen (dual pane),
 * in its place on a phone.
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
                        if (!isDualPane()) {
                            mSubFragment = null;
                        }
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

    /** Whether Back goes back within this screen (pops its back stack). */
    protected boolean canNavigateBack() {
        return hasBackStack();
    }

    /** Back pops the back stack first. */
    @Override
    public boolean onCustomBackPressed() {
        if (canNavigateBack() && getSupportFragmentManager().popBackStackImmediate()) {
            if (!mClearingBackStack) {
                onBackStackPopped(mainFragment != null ? new FragmentRef(mainFragment) : null);
            }
            return true;
        }
        return super.onCustomBackPressed();
    }

    private FragmentRef mSubFragment;

    /** The sub pane beside the main pane (a screen of 600dp or more). */
    protected boolean isDualPane() {
        return findViewById(R.id.subPane) != null
                && getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private boolean isSubFragment(Fragment f) {
        View subPane = findViewById(R.id.subPane);
        return subPane != null && f.getView() != null && f.getView().getParent() == subPane;
    }

    /** The sub fragment of that name, or null. */
    protected FragmentRef findSubFragment(String name) {
        FragmentRef ref = getFragmentRef(name);
        return ref != null && isSubFragment((Fragment) ref.getFragment()) ? ref : null;
    }

    protected boolean hasSubFragment() {
        return mSubFragment != null;
    }

    /** Sub fragments stay hidden until one is switched to. */
    @Override
    protected void onStart() {
        super.onStart();
        getFragmentManagerEx();
        if (mSubFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (isSubFragment(f)) {
                    ft.hide(f);
                }
            }
            ft.commitNow();
        }
    }

    /** Shows the named sub fragment alone in the sub pane; on a phone in place of the main pane, undone by Back. */
    protected void switchToSubFragment(String name) {
        FragmentRef ref = findSubFragment(name);
        if (ref == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (isSubFragment(f) && f != ref.getFragment()) {
                ft.hide(f);
            }
        }
        ft.show((Fragment) ref.getFragment());
        if (!isDualPane()) {
            if (mainFragment != null) {
                ft.hide(mainFragment);
            }
            ft.addToBackStack(name);
        }
        ft.commit();
        fm.executePendingTransactions();
        mSubFragment = ref;
        onSubFragmentSwitched(ref);
    }

    /** Hides the sub fragment shown. */
    protected void clearSubFragment() {
        if (mSubFragment != null) {
            getSupportFragmentManager().beginTransaction().hide((Fragment) mSubFragment.getFragment()).commit();
            mSubFragment = null;
        }
    }

    /** Called after a switch, with the sub fragment now shown. */
    protected void onSubFragmentSwitched(FragmentRef sub) {
    }
}
