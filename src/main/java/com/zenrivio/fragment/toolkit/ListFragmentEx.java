/*
 * Manages a ListView together with optional progress, list-container and empty views taken from
 * the layout, in the style of the platform ListFragment. ensureList binds these views from the
 * root on first use and is called from onViewCreated and from every accessor. It styles the list,
 * sends item clicks to onListItemClick, and shows progress until an adapter is supplied.
 * setListShown switches between the progress and list containers, with or without fades.
 * onDestroyView drops every view reference so the next view is bound afresh, while the adapter and
 * empty text are kept.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.framework.resources.R;

public class ListFragmentEx extends BaseFragment {

    public void setListAdapter(ListAdapter listAdapter) {
        // Read before the field is overwritten. The list is shown automatically only for the first
        // adapter, and only while it is hidden; it fades in only when the view is attached to a
        // window.
        boolean hadData = mListAdapter != null;
        mListAdapter = listAdapter;
        // Before the list is bound, the adapter is only stored; ensureList applies it later.
        if (mListView != null) {
            mListView.setDrawSelectorOnTop(true);
            mListView.setSelector(android.R.color.transparent);
            mListView.setAdapter(listAdapter);
            if (!mIsListShown && !hadData) {
                // The list was hidden, and previously didn't have an
                // adapter.  It is now time to show it.
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public void setSelection(int position) {
        // Each accessor binds the views first, so it throws IllegalStateException when the
        // fragment has no view.
        ensureList();
        mListView.setSelection(position);
    }

    public int getSelectedItemPosition() {
        ensureList();
        return mListView.getSelectedItemPosition();
    }

    public long getSelectedItemId() {
        ensureList();
        return mListView.getSelectedItemId();
    }

    public ListView getListView() {
        ensureList();
        return mListView;
    }

    public void setEmptyText(CharSequence text) {
        ensureList();
        // Requires a layout that contains internalEmpty.
        if (mDefaultEmptyTextView == null) {
            throw new IllegalStateException("mDefaultEmptyTextView is null.");
        }

        mDefaultEmptyTextView.setText(text);

        // Only the first call installs the text view as the empty view. The text is remembered so
        // that ensureList can apply it again to a recreated view.
        if (mEmptyDesc == null) {
            mListView.setEmptyView(mDefaultEmptyTextView);
        }

        mEmptyDesc = text;
    }

    public void setListShown(boolean shown) {
        // The public form always animates.
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Detach from list view.
     */
    @Override
    public void onDestroyView() {
        // Cancel the pending focus request
        TaskRunner.remove(mFocusRequestor);

        // Drop the view references
        mListView = null;
        // Cleared so the next bind starts hidden, and setListShown compares against a fresh state.
        mIsListShown = false;
        mListCntr = null;
        mProgressCntr = null;
        mEmptyCntr = null;
        mEmptyCntr = null;
        mDefaultEmptyTextView = null;

        super.onDestroyView();
    }

    /**
     * Get the ListAdapter associated with this fragment's ListView.
     *
     * @return adapter of ListView
     */
    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Called when an item in the list is clicked.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Forwards clicks to onListItemClick; the cast holds because this listener is set only on
     * mListView.
     */
    private final AdapterView.OnItemClickListener mClickObserver = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterview, View v, int position, long id) {
            onListItemClick((ListView) adapterview, v, position, id);
        }
    };

    private void setListShown(boolean shown, boolean animate) {
        ensureList();

        // Throws when the layout has no progress container, for example when the root view is
        // itself a ListView.
        if (mProgressCntr == null) {
            throw new IllegalStateException("mProgressCntr is null");
        }
        // Returns early when nothing changes, so animations are not replayed.
        if (mIsListShown == shown) {
            return;
        }

        mIsListShown = shown;

        if (shown) {
            if (animate) {
                mProgressCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mListCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                mProgressCntr.clearAnimation();
                mListCntr.clearAnimation();
            }
            mProgressCntr.setVisibility(View.GONE);
            mListCntr.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mListCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            } else {
                mProgressCntr.clearAnimation();
                mListCntr.clearAnimation();
            }
            mProgressCntr.setVisibility(View.VISIBLE);
            mListCntr.setVisibility(View.GONE);
        }
    }

    private void ensureList() {
        if (mListView != null) {
            return;
        }

        View root = getView();
        if (root == null) {
            throw new IllegalStateException("root view is null");
        }

        // A root that is itself a ListView is used directly, with no progress, list or empty
        // containers.
        if (root instanceof ListView) {
            mListView = (ListView) root;
        } else {
            mDefaultEmptyTextView = root.findViewById(R.id.internalEmpty);
            // The framework empty view is looked up only when the layout has no internalEmpty text
            // view; that text view stays hidden until setEmptyText is called.
            if (mDefaultEmptyTextView == null) {
                mEmptyCntr = root.findViewById(android.R.id.empty);
            } else {
                mDefaultEmptyTextView.setVisibility(View.GONE);
            }

            mProgressCntr = root.findViewById(R.id.progressContainer);
            mListCntr = root.findViewById(R.id.listContainer);

            View rawListView = root.findViewById(android.R.id.list);
            if (!(rawListView instanceof ListView)) {
                throw new RuntimeException(
                        "android.R.id.list is not a ListView.");
            }

            mListView = (ListView) rawListView;
            mListView.setDrawSelectorOnTop(true);
            mListView.setSelector(android.R.color.transparent);
            // Each bind styles the list the same way: a transparent selector drawn on top and a
            // 1-pixel divider in the home screen divider color.
            ColorDrawable drawable = new ColorDrawable(getContext().getResources().getColor(R.color.home_screen_divider_color));
            mListView.setDivider(drawable);
            mListView.setDividerHeight(1);

            if (mListView == null) {
                throw new RuntimeException(
                        "View for android.R.id.list is null");
            }

            // An empty view from the layout takes priority; otherwise empty text saved by an
            // earlier setEmptyText is applied again.
            if (mEmptyCntr != null) {
                mListView.setEmptyView(mEmptyCntr);
            } else if (mEmptyDesc != null) {
                mDefaultEmptyTextView.setText(mEmptyDesc);
                mListView.setEmptyView(mDefaultEmptyTextView);
            }
        }

        // Marked as shown first, so the call to setListShown(false, false) below really switches
        // to progress instead of returning early.
        mIsListShown = true;

        // Set up the handler to receive item click events.
        mListView.setOnItemClickListener(mClickObserver);

        if (mListAdapter != null) {
            ListAdapter adapter = mListAdapter;
            // The stored adapter is cleared before being passed back in, so setListAdapter applies
            // it to the new ListView. Because mIsListShown is already true, that call does not
            // change visibility.
            mListAdapter = null;
            setListAdapter(adapter);
        } else {
            // We are starting without an adapter, so assume we won't
            // have our data right away and start with the progress indicator.
            if (mProgressCntr != null) {
                // Progress is shown only when the layout has a progress container, because
                // setListShown throws without one.
                setListShown(false, false);
            }
        }

        // Post the focus request for the list view.
        TaskRunner.post(mFocusRequestor);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Set after the parent's defaults, so list_content is the layout unless a subclass
        // overrides it later.
        mAttrLayout = R.layout.list_content;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    /**
     * Posted through TaskRunner, so the list is offered focus after the current call returns;
     * onDestroyView removes it if it is still pending.
     */
    private final Runnable mFocusRequestor = new Runnable() {
        @Override
        public void run() {
            mListView.focusableViewAvailable(mListView);
        }
    };

    /**
     * Empty view from the layout; when set, ensureList uses it instead of the default text view.
     */
    View mEmptyCntr;

    TextView mDefaultEmptyTextView;
    /**
     * Survives onDestroyView, so the empty text carries over to a recreated view.
     */
    CharSequence mEmptyDesc;

    boolean mIsListShown;
    View mProgressCntr;
    View mListCntr;
    ListView mListView;
    /**
     * Survives onDestroyView and is applied again by ensureList when a new view is bound.
     */
    ListAdapter mListAdapter;
}
