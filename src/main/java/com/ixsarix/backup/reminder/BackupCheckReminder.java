package com.ixsarix.backup.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.zenrivio.monitor.AccessibilityChecker;
import com.zenrivio.monitor.MonitorRegistry;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.schedule.ScheduleCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the backup reminder only while a home screen is in front, so it never interrupts another
 * app.
 */
public class BackupCheckReminder implements ScheduleReminder {
	private static final long serialVersionUID = 5360417168259328299L;
	
	@Override
	public void onFire(Context context, int id, ScheduleCallback task) {
		if (!isHomeScreenForeground(context)){
		    // Home screen is not in front: check again in one hour
		    task.onPostpone(3600000); 
		} else {
            BackupReminderManager.getInstance(context).handleReminder();
            
            // The task is marked complete only after the reminder is handled, so it is not
            // postponed again.
            task.onFinish();
		}
	}
	
    /**
     * Returns false when the top app is unknown or no home activity can be found. Either case
     * makes the reminder wait another hour.
     */
    private boolean isHomeScreenForeground(final Context context) {
        final MonitorRegistry.TopAppInfo taInfo = MonitorRegistry.getInstance(context).getTopAppInfo();
        boolean bSuc = true;
        
        if (taInfo == null || taInfo.packageName == null) {
            return false;
        }
        
        final List<String> pkgs = getHomeActivityNames(context);
        if (pkgs == null || pkgs.size() == 0) {
            return false;
        }
        
        // The list holds activity class names, so the top app is compared by activity name, not
        // package name.
        final String activity = AccessibilityChecker.getActivityName(context, taInfo, taInfo.packageName + ".topActivity");
        if (activity != null) {
            bSuc = pkgs.contains(activity);
        } else {
            bSuc = false;
        }

        return bSuc;
    }
    
    /**
     * Returns the activity names (and alias targets) of all installed home screens.
     */
    private List<String> getHomeActivityNames(final Context context) {
        final PackageManager pm = context.getPackageManager(); 
        if (pm == null) {
            return null;
        }
        final List<String> names = new ArrayList<String>();
        Intent i = new Intent(Intent.ACTION_MAIN);  
        i.addCategory(Intent.CATEGORY_HOME);  

        // MATCH_DEFAULT_ONLY restricts results to home activities that also declare
        // CATEGORY_DEFAULT.
        final List<ResolveInfo> apps = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps == null) {
            return null;
        }
        
        for (ResolveInfo info : apps) {
            if (info == null || info.activityInfo == null) {
                continue;
            }
            if (info.activityInfo.targetActivity == null) {
                names.add(info.activityInfo.name);
            } else {
                // For an alias, both the alias and its target are added so the top activity
                // matches under either name.
                names.add(info.activityInfo.name);
                names.add(info.activityInfo.targetActivity);
            }
        }
        return names;
    }
    
}
