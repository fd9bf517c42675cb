/*
 * Hosts one GridLayout, whose cells are filled with items created by a FragmentAdapter. Setting a
 * different adapter makes FragmentBinder destroy the old adapter's items and then instantiate
 * every item of the new one, each batch between startUpdate and finishUpdate. The objects that
 * instantiateItem returns are kept in the fragments list, which is the state shared by bind and
 * unbind. Column count and width-to-height ratio come from styled attributes at construction, with
 * defaults of 2 and 1.0. Saved instance state carries the adapter's own Parcelable next to the
 * superclass state.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;
import androidx.customview.view.AbsSavedState;

import com.zenrivio.framework.resources.R;

import java.util.ArrayList;
import java.util.List;

public class GridFragmentsView extends FrameLayout {

    /**
     * Kept in adapter position order, because unbind passes each object back to destroyItem with
     * its list index as the position.
     */
    private final List<Object> fragments = new ArrayList<>();

    private GridLayout gridLayout;

    private FragmentAdapter adapter;

    private FragmentBinder binder;

    public GridFragmentsView(Context context) {
        this(context, null);
    }

    public GridFragmentsView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridFragmentsView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public void setAdapter(final FragmentAdapter adapter) {
        FragmentAdapter oldAdapter = this.adapter;
        // Setting the same adapter again is ignored, so its items are not torn down and rebuilt.
        if (oldAdapter == adapter) {
            return;
        }
        this.adapter = adapter;
        swapAdapter(oldAdapter, adapter);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // With no adapter set, adapterState stays null and restore skips it.
        if (adapter != null) {
            ss.adapterState = adapter.saveState();
        }
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // State from any other source goes straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // The adapter must be set before restore runs, otherwise the saved adapter state is
        // dropped.
        if (adapter != null && ss.adapterState != null) {
            adapter.restoreState(ss.adapterState);
        }
    }

    /**
     * The old items are destroyed and the list is cleared before binding, so the list only ever
     * holds items of the current adapter.
     */
    private void swapAdapter(final FragmentAdapter oldAdapter, final FragmentAdapter newAdapter) {
        if (oldAdapter != null) {
            binder.unbind(gridLayout, oldAdapter, fragments);
        }
        fragments.clear();
        // A null adapter leaves the grid empty.
        if (newAdapter == null) {
            return;
        }
        binder.bind(gridLayout, newAdapter, fragments);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed as both the default style attribute and the default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridFragmentsView, defStyle, defStyle);
        int columnCount = a.getInteger(R.styleable.GridFragmentsView_gridColumn, 2);
        float widthHeightRatio = a.getFloat(R.styleable.GridFragmentsView_widthHeightRatio, 1.0f);
        a.recycle();
        gridLayout = new GridLayout(context);
        gridLayout.setWidthHeightRatio(widthHeightRatio);
        gridLayout.setColumnCount(columnCount);
        // The grid fills this frame in both directions.
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(gridLayout, layoutParams);
        binder = new FragmentBinder();
    }

    /**
     * Lays children out in rows of columnCount equal cells, each cell as tall as its width divided
     * by widthHeightRatio.
     */
    public static class GridLayout extends android.view.ViewGroup {

        private float widthHeightRatio = 1f;

        private int columnCount;

        public GridLayout(Context context) {
            super(context);
        }

        public GridLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public GridLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width;
            // Cell sizes are derived from the width, so any mode other than EXACTLY is rejected
            // with an exception.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                throw new IllegalArgumentException("GridLayout width must be match_parent or fixed.");
            }
            int columnCount = getColumnCount();
            int childCount = getChildCount();
            // Rounds up with integer division: 5 children in 2 columns give 4 / 2 + 1 = 3 rows,
            // and 0 children give -1 / 2 + 1 = 1 row.
            int rowCount = (childCount - 1) / columnCount + 1;


            int height;
            int childWidth = width / columnCount;
            // Example: width 600 with 2 columns gives cells 300 wide; a ratio of 1.5 makes them
            // 200 tall.
            int childHeight = (int) (childWidth / widthHeightRatio);
            int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
            int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
            int totalWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            for (int i = 0; i < childCount; i++) {
                // A single child, or the last of three, spans the full width
                if (childCount == 1 || childCount == 3 && i == childCount - 1) {
                    getChildAt(i).measure(totalWidthSpec, childHeightSpec);
                } else {
                    getChildAt(i).measure(childWidthSpec, childHeightSpec);
                }
            }
            // Example: 3 rows of 200 give a measured height of 600.
            height = rowCount * childHeight;
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int columnCount = getColumnCount();
            int childCount = getChildCount();
            int rowCount = (childCount - 1) / columnCount + 1;

            int width = getWidth();
            int height = getHeight();

            int childWidth = width / columnCount;
            // Cell height comes from the actual height here and not from the ratio, so a parent
            // that gives a height other than the measured one stretches or shrinks the rows.
            int childHeight = height / rowCount;

            for (int index = 0; index < childCount; index++) {
                int row = index / columnCount; // 行数
                int column = index % columnCount; // 列数

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Under right-to-left layout, from API 17 on, columns are mirrored; with 2
                    // columns, column 0 becomes column 1.
                    if (getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL) {
                        column = columnCount - 1 - column;
                    }
                }

                if (childCount == 1 || childCount == 3 && index == childCount - 1) {
                    android.view.View view = getChildAt(index);
                    // A full-width child starts at x = 0 and ignores its column; with three
                    // children in 2 columns, index 2 fills row 1.
                    view.layout(0, row * childHeight, width, row * childHeight + childHeight);
                } else {
                    android.view.View view = getChildAt(index);
                    view.layout(column * childWidth, row * childHeight, column * childWidth + childWidth, row * childHeight + childHeight);
                }
            }
        }

        public void setWidthHeightRatio(float widthHeightRatio) {
            this.widthHeightRatio = widthHeightRatio;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }
    }

    /**
     * Carries the adapter's Parcelable together with the superclass state.
     */
    public static class SavedState extends AbsSavedState {

        Parcelable adapterState;

        ClassLoader loader;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the superclass state; the Parcel constructor reads it back in the same
            // order.
            dest.writeParcelable(adapterState, flags);
        }

        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            if (loader == null) {
                // Falls back to this class's loader when the creator supplies none.
                loader = getClass().getClassLoader();
            }
            adapterState = in.readParcelable(loader);
            this.loader = loader;
        }

        /**
         * The compat creator hands the class loader through to the Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat
                .newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                });
    }

    public static class FragmentBinder {

        public void unbind(final GridLayout viewGroup, final FragmentAdapter data, final List<Object> fragments) {
            data.startUpdate(viewGroup);
            // Each stored object is destroyed with its list index as the adapter position.
            for (int i = 0; i < fragments.size(); i++) {
                data.destroyItem(viewGroup, i, fragments.get(i));
            }
            data.finishUpdate(viewGroup);
        }

        public void bind(final GridLayout viewGroup, final FragmentAdapter data, final List<Object> fragments) {
            data.startUpdate(viewGroup);
            // The count is read once after startUpdate, and one item is instantiated for each
            // position.
            final int count = data.getCount();

            for (int i = 0; i < count; i++) {
                // Each item gets fresh params that fill its cell and centre the content.
                ViewGroup.LayoutParams params = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                final Object item = data.instantiateItem(viewGroup, params, i);
                fragments.add(item);
            }
            data.finishUpdate(viewGroup);
        }
    }
}
