package com.renratro.android.app_assist.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.app_assist.activity.PrivacyAppDetailsActivity;
import com.renratro.android.app_assist.db.AppColumns;
import com.renratro.android.resources.R;

/**
 * The apps of one privacy category (6 communication to 13 other), from the catalog's cursors; a
 * tapped app opens its privacy details.
 */
public class AppListAdapter extends CursorAdapter
{
    private final Activity activity;
    private final int category;

    public AppListAdapter(Activity activity, Cursor[] cursors, boolean autoRequery, int category)
    {
        super(activity, cursors == null ? null : new MergeCursor(cursors), autoRequery);
        this.activity = activity;
        this.category = category;
    }

    public int getCategory()
    {
        return category;
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        final String packageName = cursor.getString(cursor.getColumnIndex(AppColumns.PACKAGE_NAME));
        ((TextView) view.findViewById(R.id.app_list_item_name)).setText(cursor.getString(cursor.getColumnIndex(AppColumns.APP_NAME)));
        ImageView icon = view.findViewById(R.id.app_list_item_icon);
        try
        {
            icon.setImageDrawable(context.getPackageManager().getApplicationIcon(packageName));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            icon.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent details = new Intent(activity, PrivacyAppDetailsActivity.class);
                details.putExtra("app_package_name_extra", packageName);
                activity.startActivityForResult(details, 0);
            }
        });
    }
}
