package com.renratro.android.verizon.vmsp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renratro.android.verizon.vms.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The folders of one directory in the scan folder picker. It records each folder's type in the
 * picker's map: 1 when it holds further folders (a tap opens it), 0 when it holds none (a tap
 * picks it).
 */
public class FolderListAdapter extends ArrayAdapter<String>
{
    public FolderListAdapter(Context context, List<String> folderNames, Map<String, Integer> folderTypes, String path)
    {
        super(context, R.layout.legacy_folder_list_item, R.id.folder_name, folderNames);

        for (String name : folderNames)
        {
            folderTypes.put(name, hasSubfolders(new File(path, name)) ? 1 : 0);
        }
    }

    private static boolean hasSubfolders(File folder)
    {
        File[] children = folder.listFiles();

        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    return true;
                }
            }
        }
        return false;
    }
}
