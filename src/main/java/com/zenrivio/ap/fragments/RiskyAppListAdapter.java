package com.zenrivio.ap.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppIconLoader;
import com.zenrivio.ap.resources.R;

/**
 * The risky apps: rated medium or high risk, or notable, and not kept by the user; each row has
 * a check box for Remove and Keep.
 */
public class RiskyAppListAdapter extends AppListAdapter {

    public RiskyAppListAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    protected void initList() {
        mAppList.clear();
        for (AppData app : loadApps()) {
            if (!app.isTrusted && !app.isWhiteListApp && (app.appRating > 2 || app.isNotable)) {
                mAppList.add(app);
            }
        }
        initAppName();
        sortAppList();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ap_app_list_item, parent, false);
            holder = new ViewHolder();
            holder.mRatingBar = convertView.findViewById(R.id.app_rating_bar);
            holder.mCheckBox = convertView.findViewById(R.id.checkbox);
            holder.mAppIcon = convertView.findViewById(R.id.icon);
            holder.mAppName = convertView.findViewById(R.id.name);
            holder.mRatingText = convertView.findViewById(R.id.app_rating_text);
            holder.mExtraInfoText = convertView.findViewById(R.id.app_info_extra);
            holder.mNotableWarning = convertView.findViewById(R.id.ic_notable_warning);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppData app = (AppData) getItem(position);
        AppIconLoader.loadIcon(mContext, holder.mAppIcon, app.pkgName);
        holder.mAppName.setText(app.appName);
        setupAppRating(holder, app);
        holder.mCheckBox.setOnCheckedChangeListener(null);
        holder.mCheckBox.setChecked(app.isChecked());
        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemChecked(position, ((CheckBox) v).isChecked());
                notifySelectChange();
            }
        });
        return convertView;
    }
}
