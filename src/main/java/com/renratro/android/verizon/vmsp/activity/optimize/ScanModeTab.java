package com.renratro.android.verizon.vmsp.activity.optimize;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.renratro.android.mts.apps.AppInfo;
import com.renratro.android.mts.apps.AppManager;
import com.renratro.android.mts.apps.AppUsageFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One results page: the scanned apps the user installed, the heaviest first, each with its share
 * of the page's finding.
 */
public class ScanModeTab extends ListFragment
{
    static ScanModeTab newInstance(ScanMode mode)
    {
        ScanModeTab tab = new ScanModeTab();
        Bundle args = new Bundle();
        args.putString("mode", mode.name());
        tab.setArguments(args);
        return tab;
    }

    ScanMode getMode()
    {
        return ScanMode.valueOf(requireArguments().getString("mode"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        ScanMode mode = getMode();
        List<AppInfo> apps = AppManager.getInstance().getApps(AppUsageFilter.INSTALLED_APPS);
        Collections.sort(apps, mode.comparator);
        List<String> rows = new ArrayList<String>();
        for (AppInfo app : apps)
        {
            rows.add(app.appName + "  " + (int) mode.comparator.getValue(app) + "%");
        }
        setListAdapter(new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
