package com.zenrivio.ap.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppUIhelper;
import com.zenrivio.ap.managers.AppPrivacyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Base adapter of the app privacy lists: holds the apps of one list in the order of its sort
 * type and the checked state of each row.
 */
public abstract class AppListAdapter extends BaseAdapter {
    /** Told when rows are checked or unchecked. */
    public interface OnSelectChangeListener {
        void onSelectChange();
    }

    /** The views of one app row. */
    public static class ViewHolder {
        public View mRatingBar;
        public CheckBox mCheckBox;
        public ImageView mAppIcon;
        public TextView mAppName;
        public TextView mRatingText;
        public TextView mExtraInfoText;
        public ImageView mNotableWarning;
    }

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected ArrayList<AppData> mAppList = new ArrayList<AppData>();
    protected int mSortType = 2;
    private OnSelectChangeListener mSelectListener;

    public AppListAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    /** Loads the list; runs off the UI thread. */
    public void init() {
        initList();
    }

    /** Fills mAppList. */
    protected abstract void initList();

    /** Names apps that have none yet by their label. */
    protected void initAppName() {
        PackageManager pm = mContext.getPackageManager();
        for (AppData app : mAppList) {
            if (app.appName == null) {
                try {
                    app.appName = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(app.pkgName, 0)));
                } catch (PackageManager.NameNotFoundException e) {
                    app.appName = app.pkgName;
                }
            }
        }
    }

    /** Orders mAppList by mSortType: 1 risk low to high, 3 category, else risk high to low; then by name. */
    protected void sortAppList() {
        final int sortType = mSortType;
        Collections.sort(mAppList, new Comparator<AppData>() {
            @Override
            public int compare(AppData lhs, AppData rhs) {
                int c;
                if (sortType == 1) {
                    c = lhs.appRating - rhs.appRating;
                } else if (sortType == 3) {
                    c = String.valueOf(lhs.appCategory).compareTo(String.valueOf(rhs.appCategory));
                } else {
                    c = rhs.appRating - lhs.appRating;
                }
                return c != 0 ? c : lhs.compareName(rhs);
            }
        });
    }

    protected void resortAppList() {
        sortAppList();
    }

    /** Rating text and colour of a row. */
    protected void setupAppRating(ViewHolder holder, AppData appData) {
        AppUIhelper.RiskInfo info = new AppUIhelper.RiskInfo();
        info.hasCategory = appData.hasCategory;
        info.isSystemApp = appData.isSystemApp;
        info.isWhiteListApp = appData.isWhiteListApp;
        info.isNotable = appData.isNotable;
        info.isTrusted = appData.isTrusted;
        info.appRating = appData.appRating;
        info.appScore = appData.appScore;
        info.appCategory = appData.appCategory;
        info.notableDesc = appData.notableDesc;
        holder.mRatingText.setText(AppUIhelper.getRiskRatingText(mContext, appData.appRating));
        holder.mRatingText.setTextColor(AppUIhelper.getTextColor(mContext, info));
        String extra = AppUIhelper.getNotableStatusText(mContext, info);
        holder.mExtraInfoText.setText(extra);
        holder.mExtraInfoText.setVisibility(extra.length() > 0 ? View.VISIBLE : View.GONE);
        holder.mNotableWarning.setVisibility(AppUIhelper.isNotableUntrusted(info) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getCount() {
        return mAppList == null ? 0 : mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? mAppList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    public void registerOnSelectChangeListener(OnSelectChangeListener listener) {
        mSelectListener = listener;
    }

    protected void notifySelectChange() {
        if (mSelectListener != null) {
            mSelectListener.onSelectChange();
        }
    }

    public boolean isItemChecked(int position) {
        AppData app = (AppData) getItem(position);
        return app != null && app.isChecked();
    }

    public void setItemChecked(int position, boolean checked) {
        AppData app = (AppData) getItem(position);
        if (app != null) {
            app.setChecked(checked);
        }
    }

    public boolean haveItemChecked() {
        for (int i = 0; i < getCount(); i++) {
            if (isItemChecked(i)) {
                return true;
            }
        }
        return false;
    }

    public void setAllItemsChecked() {
        setAll(true);
    }

    public void setAllItemsUnChecked() {
        setAll(false);
    }

    private void setAll(boolean checked) {
        for (int i = 0; i < getCount(); i++) {
            setItemChecked(i, checked);
        }
        notifyDataSetChanged();
    }

    /** Puts the package names of the checked rows into the set. */
    public void saveCheckedArray(Set<String> checkedSet) {
        for (int i = 0; i < getCount(); i++) {
            if (isItemChecked(i)) {
                checkedSet.add(((AppData) getItem(i)).pkgName);
            }
        }
    }

    /** Checks again the rows whose package names are in the set. */
    public void restoreCheckedArray(Set<String> checkedSet) {
        for (int i = 0; i < getCount(); i++) {
            AppData app = (AppData) getItem(i);
            app.setChecked(checkedSet.contains(app.pkgName));
        }
    }

    /** Lets go of the list when its screen goes. */
    public void recycle() {
        mAppList = new ArrayList<AppData>();
    }

    /** The privacy manager's apps. */
    protected List<AppData> loadApps() {
        return AppPrivacyManager.getInstance(mContext).getAppList();
    }
}
